/*
 * Shows the favourite-repositories menu item when the repository browser setting is TRUE, the
 * context holds a user, and FavouritesRepoManager reports that this user has favourites. If the
 * git managers are not loaded yet, the item is hidden and the exception is not passed on.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.util.Map;

public class DisplayFavouriteRepositoriesCondition implements Condition {

    private final FavouritesRepoManager favouritesRepoManager;
    private final GlobalSettingsManager globalSettingsManager;

    public DisplayFavouriteRepositoriesCondition(final FavouritesRepoManager favouritesRepoManager,
                                                 final GlobalSettingsManager globalSettingsManager) {

        this.favouritesRepoManager = favouritesRepoManager;
        this.globalSettingsManager = globalSettingsManager;
    }

    public void init(Map<String, String> params) {

    }

    public boolean shouldDisplay(Map<String, Object> context) {

        // do not create menu item when Browser is disabled
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser())) {
            return false;
        }
        final ApplicationUser user = (ApplicationUser) context.get("user");
        try {
            // The null check short-circuits, so hasFavouriteRepositories is never called with a
            // null user. Unlike the current-repository and recent-repository conditions, no
            // GitViewerFilter is applied here.
            return user != null && favouritesRepoManager.hasFavouriteRepositories(user);
        } catch (GitManagersAreNotLoadedException ex) {
            // in this case GB cannot determine whether there are favourite repositories.
            return false;
        }
    }

}
