/*
 * Deletes stored GitHub app properties identified by a numeric app id. doDefault looks the app up
 * and, if found, fills the shared confirmation properties and returns INPUT. If the app is
 * missing, doDefault reports an error naming any integration that still refers to that app id.
 * doExecute deletes through GithubAppManager and redirects to the repository list, or back to
 * doDefault when the app no longer exists, which then shows the missing-app error.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.exceptions.external.NoSuchGithubAppException;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.githubapp.GithubAppManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.B3StringUtils;

import java.util.function.Predicate;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class DeleteGithubAppPropertiesAction extends DeleteIntegrationAction
{

	// Bound from the entryId request parameter, and 0 when none is given.
	private long appId;

	private final GithubAppManager githubAppManager;

	public DeleteGithubAppPropertiesAction(final PluginLicenseManager licenseManager,
	                                       final MultipleGitRepositoryManager manager,
	                                       final GitPluginPermissionManager gitPluginPermissionManager,
	                                       final GitRepositoryPermissionManager gitRepositoryPermissionManager,
	                                       final BuildProperties buildProperties,
	                                       final PluginAccessor pluginAccessor,
	                                       final GithubAppManager githubAppManager)
	{
		super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties,
				pluginAccessor);

		this.githubAppManager = githubAppManager;
	}

	@Override
	public String getEntryId()
	{
		return Long.toString(appId);
	}

	@Override
	public void setEntryId(String entryId)
	{
		// Long.parseLong throws NumberFormatException for non-numeric input.
		this.appId = Long.parseLong(entryId);
	}

	public String doDefault()
	{
		if (!hasPermissions())
			return "permissionviolation";

		final GithubAppProperties githubApp = githubAppManager.getGithubAppPropertiesByAppId(appId);
		if (null == githubApp)
		{
			// Searches the aggregated managers whose GitHub app id equals appId. It takes the
			// first match's name with a trailing space appended, or an empty string when nothing
			// matches.
			final String fullDisplayName = getMultipleRepoManager().getAggregatedGitManager(GitManager::getGithubAppId,
					Predicate.isEqual(appId)).map(agm -> agm.getFullDisplayName() + " ").findFirst().orElse("");

			addErrorMessage(getText("git.errors.ghapp.does.not.exist", String.valueOf(appId), fullDisplayName));
			return ERROR;
		}

		// Hosted is passed as false and root as null, and the inside-home flag is fixed to TRUE
		// without checking any path.
		initActionProperties(githubApp.getType(),
				B3StringUtils.getFullDisplayName(githubApp.getOrganizationName(), githubApp.getAppName()),
				false,
				null,
				githubApp.getAppHtmlUrl(),
				Boolean.TRUE);

		return INPUT;
	}

	@RequiresXsrfCheck
	public String doExecute()
	{
		if (!hasPermissions())
			return "permissionviolation";

		try
		{
			// Unlike DeleteGitRepositoryAction.doExecute, there is no repositories-loading check
			// before deleting.
			githubAppManager.deleteGithubAppPropertiesByAppId(appId);
			return getRedirect("GIJViewGitRepositories.jspa");
		} catch (NoSuchGithubAppException ex)
		{
			log.debug("An integration by given ghapp isn't found. Let's show 'no found' error.");
			// Re-enters the default command with the same id, so doDefault repeats the lookup and
			// renders the not-found message.
			return getRedirect("GIJDeleteGithubAppProperties!default.jspa?entryId=" + getEntryId());
		}
	}
}
