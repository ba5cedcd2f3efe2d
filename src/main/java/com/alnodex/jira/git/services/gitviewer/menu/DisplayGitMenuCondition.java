package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.services.gitviewer.GitViewerFilter;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Map;

/**
 * Custom {@link Condition} implementation for displaying
 * 'All Repositories' and 'View all git repositories' menu items.
 * Checks whether to display menu items based on permission manager
 */
public class DisplayGitMenuCondition implements Condition {

    private final GitPluginPermissionManager permissionManager;

    protected final GlobalSettingsManager globalSettingsManager;

    public DisplayGitMenuCondition(final GitPluginPermissionManager permissionManager, final GlobalSettingsManager globalSettingsManager) {
        this.permissionManager = permissionManager;
        this.globalSettingsManager = globalSettingsManager;
    }

    public void init(final Map<String, String> params) {

    }

    /**
     * Admin access alone shows the items, whatever the browser setting or secure mode. User and
     * project come straight from the context and may be null.
     */
    public boolean shouldDisplay(final Map<String, Object> context) {

        final ApplicationUser user = (ApplicationUser)context.get("user");
        final Project project = (Project)context.get("project");

        // in secure mode access is checked by project instead of by accessible repositories
        final boolean isSecureMode = Boolean.TRUE.equals(globalSettingsManager.getSecureMode());

        // Because && binds tighter than ||, this reads as admin || (browserEnabled && (secure ?
        // projectCheck : anyAccessibleRepo)). In non-secure mode, the repository list is cached
        // per request by MenuUtils.
        try {
            return permissionManager.hasAdminAccess(user)
                || Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser()) && (
                    isSecureMode
                        ? (
                            permissionManager.isViewDevToolExists() &&
                                permissionManager.hasReadAccessByProject(project, user)
                        )
                        : MenuUtils.getAccessedRepositoriesForUserCached(user, permissionManager, context).stream()
                            .anyMatch(GitViewerFilter.INSTANCE)
                );
        } catch (GitManagersAreNotLoadedException ex) {
            // in this case GB cannot determine whether there are accessible repositories.
            return false;
        }
    }

}
