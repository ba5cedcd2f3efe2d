/*
 * Renders the Git commits tab on a Jira project page. showPanel decides visibility from three
 * gates in order: the project view mode reported by GitProjectViewCondition, read access from
 * GitPluginPermissionManager, and the show-commits setting taken globally or per project. getHtml
 * checks the plugin licence first. An unlicensed install gets an error view listing the translated
 * licence status. Otherwise it passes the project, the descriptor and the item key to
 * GitProjectRevisionsDataProvider, and that provider's result becomes the parameters of the "view"
 * template.
 */
package com.alnodex.jira.git.services.projecttabpanels;

import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitProjectTabPanel
		extends AbstractProjectTabPanel
		implements ProjectTabPanel {
	private static final Logger log = LoggerFactory.getLogger(GitProjectTabPanel.class);

    /**
     * Identifier passed to the data provider and template as the "item" value of the context map.
     */
    private static final String ITEM = "git-project-tab";
    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;

    private VersionManager versionManager;
    private GitPluginPermissionManager gitPluginPermissionManager;
    private PluginLicenseManager licenseManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final GitProjectRevisionsDataProvider dataProvider;

    private final FeatureManager featureManager;

    public GitProjectTabPanel(JiraAuthenticationContext jiraAuthenticationContext,
                              VersionManager versionManager, GlobalSettingsManager globalSettingsManager,
                              ProjectSettingsManager projectSettingsManager, PluginLicenseManager licenseManager,
                              GitPluginPermissionManager gitPluginPermissionManager, GitJiraUsersUtil gitJiraUsersUtil,
                              GitProjectRevisionsDataProvider dataProvider,
                              FeatureManager featureManager) {
        super(jiraAuthenticationContext);
        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
        this.versionManager = versionManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.licenseManager = licenseManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.dataProvider = dataProvider;
        this.featureManager = featureManager;
    }

	@Override
	public String getHtml(final BrowseContext browser) {
		log.debug(">getHtml({})", browser);

        // showPanel does not check the licence, so when the plugin is unlicensed the tab can still
        // appear and render this error view in place of the commits.
        if (!LicensingUtils.isLicensed(licenseManager)) {
            Map<String, Object> params = new HashMap<>();
            // The licence status is used as an i18n key and translated through the descriptor's
            // I18nBean before it is shown as the single message.
            String error = descriptor.getI18nBean().getText(LicensingUtils.getStatus(licenseManager));
            params.put("msgs", Collections.singletonList(error));
            return descriptor.getHtml("error-msg-view", params);
        }

        // Guava's ImmutableMap.of throws on null values, so this path needs the browse context to
        // supply a non-null project.
        java.util.Map<String, Object> context = ImmutableMap.of(
				"project", browser.getProject(),
				"descriptor", descriptor,
                "item", ITEM
		);

        // The empty map is the third argument to getData, so the data provider receives no extra
        // request parameters from this panel.
        Map<String, Object> startingParams = dataProvider.getData(gitJiraUsersUtil.getUserFromBrowseContext(browser),
                context, Collections.emptyMap());

        return descriptor.getHtml("view", startingParams);
	}

	@Override
    public boolean showPanel(BrowseContext context) {
        ApplicationUser user = gitJiraUsersUtil.getUserFromBrowseContext(context);

        // This panel is hidden exactly when the static GitProjectViewCondition.shouldDisplay
        // returns true, that is when the navigation-disabled feature is off for the user.
        // GitProjectViewCondition requires that same method to return true, so for a given user at
        // most one of the two can be shown.
        if (GitProjectViewCondition.shouldDisplay(user, featureManager)) {
            return false;
        }

        if (!gitPluginPermissionManager.hasReadAccessByProject(context.getProject(), user)) {
            return false;
        }

	    // The global flag short-circuits: when it is true, the per-project settings are never
	    // loaded.
	    return globalSettingsManager.getShowCommitsIssueTab()
	            || this.projectSettingsManager.getSettingsOfProject(context.getProject().getId()).getShowCommitsIssueTab();
    }

	public void setVersionManager(VersionManager versionManager) {
		this.versionManager = versionManager;
	}

	public VersionManager getVersionManager() {
		return this.versionManager;
	}
}
