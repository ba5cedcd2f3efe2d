/*
 * Web-fragment Condition that decides whether the Git project view link is shown. The map overload
 * shows it only when four checks all pass, in short-circuit order: the plugin is licensed, the
 * user is on the new projects view, the user can read the project's repositories, and commits are
 * enabled globally or for the project. The static overload is also called by GitProjectTabPanel,
 * which uses it inversely to hide the legacy tab.
 */
package com.alnodex.jira.git.services.projecttabpanels;

import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Map;

public class GitProjectViewCondition implements Condition {
    private final FeatureManager featureManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final PluginLicenseManager licenseManager;

    public GitProjectViewCondition(FeatureManager featureManager,
                                   GlobalSettingsManager globalSettingsManager,
                                   ProjectSettingsManager projectSettingsManager,
                                   GitPluginPermissionManager gitPluginPermissionManager, PluginLicenseManager licenseManager) {
        this.featureManager = featureManager;
        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.licenseManager = licenseManager;
    }

    @Override
    public void init(Map<String, String> map) {

    }

    /**
     * Returns true when the feature flag named below is not enabled for the user; the negation is
     * what turns the disabled-feature flag into "new view on".
     */
    public static boolean shouldDisplay(ApplicationUser user, FeatureManager featureManager) {
        // The New Projects view is enabled if the ProjectCentricNavigation.Disabled feature is disabled for the user.
        return !featureManager.isEnabledForUser(user, "com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Both values are read from the context under the keys "user" and "project" and cast
        // directly; either may be null and is passed on as is to the feature and permission
        // checks.
        ApplicationUser userObj = (ApplicationUser) context.get("user");

        Project projectObj = (Project) context.get("project");

        return LicensingUtils.isLicensed(licenseManager)
                && shouldDisplay(userObj, featureManager)
                && gitPluginPermissionManager.hasReadAccessByProject(projectObj, userObj)
                && (globalSettingsManager.getShowCommitsIssueTab()
                    || (projectObj != null &&
                    this.projectSettingsManager.getSettingsOfProject(projectObj.getId()).getShowCommitsIssueTab()));
    }
}
