/*
 * Exposes an admin-only PUT endpoint that takes a branch-created event as JSON, validates it and
 * publishes it through the injected EventPublisher. The checks run in a fixed order: admin access,
 * then repositoryId, then branchName, then whether the repository id has a git manager. The event
 * is published only after all of them pass, and the caller gets an empty default response.
 */
package com.alnodex.jira.git.rest.script;

import com.atlassian.event.api.EventPublisher;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.services.automation.BranchCreatedEvent;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/automation")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AutomationResource {

	private final EventPublisher eventPublisher;

	private final GitPluginPermissionManager gitPluginPermissionManager;

	private final MultipleGitRepositoryManager multipleManager;

	public AutomationResource(
			final EventPublisher eventPublisher,
			final GitPluginPermissionManager gitPluginPermissionManager,
			final MultipleGitRepositoryManager multipleManager) {
		this.eventPublisher = eventPublisher;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
		this.multipleManager = multipleManager;
	}

	@Path("branch-created")
	@PUT
	public Response triggerBranchCreated(final BranchCreatedEvent event) {
		// The permission check comes before any look at the body, so a caller without admin access
		// is refused even when the request is malformed.
		if (!this.gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}

		// A missing body and a body without repositoryId both report repositoryId as missing, so
		// branchName is examined only once a body exists.
		if ((event == null) || (event.getRepositoryId() == null)) {
			throw new MissingRequiredParameterException("repositoryId");
		}

		if (event.getBranchName() == null) {
			throw new MissingRequiredParameterException("branchName");
		}

		final Integer repoId = event.getRepositoryId();

		// An unknown id is rejected before publishing, so listeners only receive events whose
		// repository had a manager at the time of the check.
		if (this.multipleManager.getGitManager(repoId) == null) {
			throw new NoSuchRepoException(repoId);
		}

		this.eventPublisher.publish(event);

		return Response.ok(new DefaultRestResponse()).build();
	}
}
