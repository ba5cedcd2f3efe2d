/*
 * Serves GET /pat for the calling user. It looks up the current user through the permission
 * manager and loads that user's tokens keyed by repository id. Only the ids are sent back, inside
 * a PatList marked successful.
 */
package com.alnodex.jira.git.rest.repository;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/pat")
public class PatResource {
	private final GitPluginPermissionManager permissionManager;
	private final UserPatsManager userPatsManager;

	public PatResource(GitPluginPermissionManager permissionManager, UserPatsManager userPatsManager) {
		this.permissionManager = permissionManager;
		this.userPatsManager = userPatsManager;
	}

	@GET
	@Produces("application/json")
	public Response getRepositoriesWithSetupPat() {
		ApplicationUser user = permissionManager.getCurrentUser();
		Map<Integer, UserPatView> pats = userPatsManager.getPats(user);

		PatList res = new PatList();
		// Only the map keys leave the server, and the UserPatView values are not sent; keySet is a
		// view backed by the map, not a copy.
		res.setRepoIds(pats.keySet());
		res.setSuccess(true);

		return Response.ok(res).build();
	}
}
