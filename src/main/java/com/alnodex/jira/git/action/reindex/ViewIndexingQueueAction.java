/*
 * Backs the indexing queue view with no logic of its own. It accepts only GET and hands its
 * collaborators straight to GitActionSupport. It declares no commands, fields or getters, so any
 * behaviour or value the view uses comes from that base class.
 */
package com.alnodex.jira.git.action.reindex;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;

@SupportedMethods(RequestMethod.GET)
public class ViewIndexingQueueAction extends GitActionSupport
{

	public ViewIndexingQueueAction(final PluginLicenseManager licenseManager,
								   final MultipleGitRepositoryManager manager,
								   final GitPluginPermissionManager gitPluginPermissionManager,
								   final GitRepositoryPermissionManager gitRepositoryPermissionManager,
								   final BuildProperties buildProperties,
								   final PluginAccessor pluginAccessor)
	{
		// No queue or indexer service is injected here; only the base-class collaborators are
		// passed on.
		super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties,
				pluginAccessor);
	}
}
