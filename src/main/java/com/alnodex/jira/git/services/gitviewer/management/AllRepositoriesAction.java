/*
 * Jira web action behind the all-repositories page, accepting only GET requests. It passes
 * license, permission, build and plugin services to its base class and adds only a loading flag
 * taken from the repository manager.
 */
package com.alnodex.jira.git.services.gitviewer.management;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.BaseGitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

/**
 * Jira Action for the all repositories page.
 */
@SupportedMethods({RequestMethod.GET})
public class AllRepositoriesAction extends BaseGitActionSupport {

	private final MultipleGitRepositoryManager multiManager;

	public AllRepositoriesAction(
		PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager,
		BuildProperties buildProperties, PluginAccessor pluginAccessor,
		MultipleGitRepositoryManager multiManager) {
		super(licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
		this.multiManager = multiManager;
	}

	// The flag is fetched from the manager on each call, so the page sees the current loading
	// state rather than one fixed at construction.
	public boolean getAreRepositoriesLoading() {
		return multiManager.areRepositoriesLoading();
	}
}
