/*
 * Shows the recent-repositories menu item only when the repository browser setting is TRUE, the
 * context holds a user, and the user's cached history has at least two repositories that
 * GitViewerFilter accepts. A history with just one accepted repository hides the item.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerFilter;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class DisplayRecentRepositoriesCondition implements Condition {

    private final UserRepoHistoryManager userRepoHistoryManager;
    private final GlobalSettingsManager globalSettingsManager;

    public DisplayRecentRepositoriesCondition(final UserRepoHistoryManager userRepoHistoryManager,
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
        final ApplicationUser user = (ApplicationUser) context.get("user");
        // With no user in the context, the history is not read and the item is hidden.
        if (user == null) {
            return false;
        }
        try {
            // Collects at most two matches, because the only question is whether the count reaches
            // two. unordered() allows any two matches instead of the first two, since which ones
            // does not matter. For example, a history of A, B and C, all accepted, gives a list of
            // two and true; if only A is accepted, the size is 1 and the result is false.
            final Collection<SingleGitManager> history = userRepoHistoryManager.getRepoHistoryStreamCached(user, context)
                    .filter(GitViewerFilter.INSTANCE)
                    .unordered()
                    .limit(2)
                    .collect(Collectors.toList());
            return history.size() >= 2;
        } catch (GitManagersAreNotLoadedException ex) {
            // in this case GB cannot determine whether there are recent repositories.
            return false;
        }
    }


}
