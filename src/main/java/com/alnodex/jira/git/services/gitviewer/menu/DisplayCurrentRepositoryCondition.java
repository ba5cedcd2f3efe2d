/*
 * Web-fragment condition for the current-repository menu item. It shows the item only when the
 * repository browser setting is TRUE, the context holds a user, and that user's cached history
 * stream has at least one repository GitViewerFilter accepts. It uses the same filter as
 * CurrentRepositoryLinkFactory but reads the history through the cached stream method.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.services.gitviewer.GitViewerFilter;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.util.Map;

public class DisplayCurrentRepositoryCondition implements Condition {

    private final UserRepoHistoryManager userRepoHistoryManager;
    private final GlobalSettingsManager globalSettingsManager;

    public DisplayCurrentRepositoryCondition(final UserRepoHistoryManager userRepoHistoryManager,
                                             final GlobalSettingsManager globalSettingsManager) {

        this.userRepoHistoryManager = userRepoHistoryManager;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public void init(final Map<String, String> params) {

    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {

        // do not create menu item when Browser is disabled
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser())) {
            return false;
        }
        // do not create menu item for unauthorized user
        final ApplicationUser user = (ApplicationUser) context.get("user");
        if (user == null) {
            return false;
        }
        try {
            // anyMatch stops at the first accepted repository, so the rest of the history stream
            // is not read.
            return userRepoHistoryManager.getRepoHistoryStreamCached(user, context).anyMatch(GitViewerFilter.INSTANCE);
        } catch (GitManagersAreNotLoadedException ex) {
            // in this case GB cannot determine whether there is current repository.
            return false;
        }
    }

}
