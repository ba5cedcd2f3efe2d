/*
 * Shows the all-git-repositories menu item only when the repository browser setting is TRUE and
 * the shared check in DisplayGitMenuCondition also passes.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Map;

/**
 * Checks whether to display 'All git repositories' menu item based on permission manager
 */
public class DisplayAllGitRepositoriesCondition extends DisplayGitMenuCondition {

    public DisplayAllGitRepositoriesCondition(final GitPluginPermissionManager permissionManager, final GlobalSettingsManager globalSettingsManager) {
        super(permissionManager, globalSettingsManager);
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // The browser check runs first, so the permission and repository lookups in super are
        // skipped when the browser is off. It also means admins do not see the item while the
        // browser is disabled, although super alone would return true for them.
        return Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser()) && super.shouldDisplay(context);
    }
}
