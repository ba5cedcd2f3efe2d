/*
 * Shared base for the delete-confirmation actions. Subclasses map their own id type onto the
 * entryId parameter and call initActionProperties from doDefault; the view then reads the stored
 * values through the getters here. deleteFiles is set from the submitted form and read by
 * subclasses when deleting. The other fields keep their defaults until initActionProperties runs.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public abstract class DeleteIntegrationAction extends GitActionSupport
{

	// Defaults to false, so files are kept unless the request binds true.
	private boolean deleteFiles;

	private IntegrationType integrationType;

	private String displayName;
	// A Boolean object, so it stays null until initialised, unlike the primitive flags.
	private Boolean isHosted;
	private String root;
	private String githubAppUrl;

	private boolean repoInsideJiraHome;

	protected DeleteIntegrationAction(final PluginLicenseManager licenseManager,
	                                  final MultipleGitRepositoryManager manager,
	                                  final GitPluginPermissionManager gitPluginPermissionManager,
	                                  final GitRepositoryPermissionManager gitRepositoryPermissionManager,
	                                  final BuildProperties buildProperties,
	                                  final PluginAccessor pluginAccessor)
	{
		super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties,
				pluginAccessor);
	}

	// Subclasses convert this string to their own numeric key, so the bound parameter has to be
	// parseable.
	public abstract String getEntryId();

	public abstract void setEntryId(String entryId);

	public IntegrationType getIntegrationType()
	{
		return integrationType;
	}

	public void setIntegrationType(IntegrationType integrationType)
	{
		this.integrationType = integrationType;
	}

	public boolean isGitHubAppIntegration()
	{
		// Decided by IntegrationType.isGitHubApp on the stored type, which is still null before
		// initActionProperties runs.
		return IntegrationType.isGitHubApp(integrationType);
	}

	public String getGithubAppUrl()
	{
		return githubAppUrl;
	}

	public boolean getDeleteFiles()
	{
		return deleteFiles;
	}

	public void setDeleteFiles(boolean deleteFiles)
	{
		this.deleteFiles = deleteFiles;
	}

	public boolean isRepoInsideJiraHome()
	{
		return repoInsideJiraHome;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public Boolean getIsHosted()
	{
		return isHosted;
	}

	public String getRoot()
	{
		return root;
	}

	// repoInsideJiraHome is unboxed into a primitive field, so passing null throws
	// NullPointerException; both shown callers pass a non-null value.
	protected void initActionProperties(final IntegrationType integrationType, final String displayName,
	                                    final Boolean isHosted, final String root,
	                                    final String githubAppUrl, final Boolean repoInsideJiraHome)
	{
		this.integrationType = integrationType;
		this.displayName = displayName;
		this.isHosted = isHosted;
		this.root = root;
		this.githubAppUrl = githubAppUrl;
		this.repoInsideJiraHome = repoInsideJiraHome;
	}
}
