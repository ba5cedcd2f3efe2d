/*
 * Shows the view-all-git-repositories admin item based only on the permission manager's
 * admin-access answer for the context user. Unlike the other menu conditions, it does not check
 * whether the repository browser is enabled.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Map;

/**
 * Check whether to display 'System/View all Git Repositories' menu item
 */
public class DisplayViewGitRepositoriesCondition implements Condition {
    private final GitPluginPermissionManager permissionManager;

    public DisplayViewGitRepositoriesCondition(final GitPluginPermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public void init(final Map<String, String> params) {

    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // The user, or null when the context has no "user" entry, is passed to hasAdminAccess
        // unchanged.
        final ApplicationUser user = (ApplicationUser)context.get("user");
        return permissionManager.hasAdminAccess(user);
    }
}
