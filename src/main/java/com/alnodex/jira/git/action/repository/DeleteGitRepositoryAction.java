/*
 * Deletes one Git repository or integration in two steps. doDefault loads the manager for the id
 * bound through entryId, fills the shared confirmation properties and returns INPUT. doExecute,
 * guarded by an XSRF check, then removes the repository, with its files if requested, and
 * redirects to the repository list. Both steps refuse to run without permissions or while
 * repositories are still loading.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.JiraUtils;

import java.util.List;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class DeleteGitRepositoryAction extends DeleteIntegrationAction
{

	// Set only through setEntryId, so it stays 0 when no entryId parameter is bound.
	private int repoId;

	private final JiraUtils jiraUtils;

	public DeleteGitRepositoryAction(final PluginLicenseManager licenseManager,
	                                 final MultipleGitRepositoryManager manager,
	                                 final GitPluginPermissionManager gitPluginPermissionManager,
	                                 final GitRepositoryPermissionManager gitRepositoryPermissionManager,
	                                 final JiraUtils jiraUtils,
	                                 final BuildProperties buildProperties,
	                                 final PluginAccessor pluginAccessor)
	{
		super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties,
				pluginAccessor);
		this.jiraUtils = jiraUtils;

	}

	@Override
	public String getEntryId()
	{
		return Integer.toString(repoId);
	}

	@Override
	public void setEntryId(String entryId)
	{
		// Non-numeric input throws NumberFormatException.
		this.repoId = Integer.parseInt(entryId);
	}

	public String doDefault()
	{
		if (!hasPermissions())
			return "permissionviolation";

		// Unlike doExecute, this returns ERROR without adding a message.
		if (getAreRepositoriesLoading())
			return ERROR;

		GitManager gitManager = getMultipleRepoManager().getGitManager(repoId);
		if (null == gitManager)
		{
			addErrorMessage(getText("git.errors.repository.does.not.exist"));
			return ERROR;
		}

		// Captures what the confirmation view shows; the last argument comes from
		// calcIsRepoInsideJiraHome.
		initActionProperties(gitManager.getIntegrationType(),
				gitManager.getFullDisplayName(),
				gitManager.isHosted(),
				gitManager.getAbsoluteRoot(),
				gitManager.getGithubAppHtmlUrl(),
				calcIsRepoInsideJiraHome(gitManager));

		return INPUT;
	}

	@RequiresXsrfCheck
	public String doExecute()
	{
		if (!hasPermissions())
			return "permissionviolation";

		if (getAreRepositoriesLoading())
		{
			addErrorMessage(getText("git.repositories.are.loading.title"));
			return ERROR;
		}

		// deleteFiles holds whatever the form bound through setDeleteFiles, and false when the
		// parameter is absent.
		multipleRepoManager.removeRepository(repoId, getDeleteFiles());
		return getRedirect("GIJViewGitRepositories.jspa");
	}

	// For an integration (a non-null type) with at least one sub-repository, tests the first
	// sub-repository's root instead of the integration's own. An empty list, or a manager with no
	// integration type, falls back to the given manager's root.
	private boolean calcIsRepoInsideJiraHome(GitManager gitManager)
	{
		GitManager theGitManager = gitManager;
		if (gitManager.getIntegrationType() != null)
		{
			List<SingleGitManager> subRepos = gitManager.getRepositories();
			if (!subRepos.isEmpty())
			{
				theGitManager = subRepos.get(0);
			}
		}
		return jiraUtils.isPathInsideJiraHome(theGitManager.getAbsoluteRoot());
	}
}
