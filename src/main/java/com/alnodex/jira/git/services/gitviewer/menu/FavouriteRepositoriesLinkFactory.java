/*
 * Supplies the favourite-repositories menu links. The base RepositoriesLinkFactory builds menu
 * items from whatever collection getRepositories returns, and this subclass returns the user's
 * favourites from FavouritesRepoManager.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.UrlManager;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Factory for creating last favourite repository menu items. Menu item should be used only for Git browser.
 */
public class FavouriteRepositoriesLinkFactory extends RepositoriesLinkFactory {

    /**
     * Holds the user's favourite repositories; it is the only source of repositories for these
     * links.
     */
    private final FavouritesRepoManager favouritesRepoManager;

    public FavouriteRepositoriesLinkFactory(final UrlManager urlManager,
                                            final GlobalSettingsManager globalSettingsManager,
                                            final GitPluginPermissionManager permissionManager,
                                            final FavouritesRepoManager favouritesRepoManager,
                                            final UserFrontendSettingsManager userFrontendSettingsManager) {

        super(urlManager, globalSettingsManager, permissionManager, userFrontendSettingsManager);
        this.favouritesRepoManager = favouritesRepoManager;
    }

    @Nonnull
    @Override
    protected Collection<SingleGitManager> getRepositories(@Nonnull final ApplicationUser user, final Map<String, Object> context) {
        // Unlike the current-repository and recent-repository factories, this applies no
        // browser-enabled check, no GitViewerFilter and no item limit. Every favourite the manager
        // returns is passed on in the manager's order, and the context is not used.
        return favouritesRepoManager.getFavouriteRepositories(user);
    }
}
