/* Stand-in for the host API (issue watchers): only what the plug-in calls. */
package com.atlassian.jira.issue.watchers;

import java.util.Collection;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;

public interface WatcherManager {
    boolean isWatching(ApplicationUser user, Issue issue);

    void startWatching(ApplicationUser user, Issue issue);

    void startWatching(ApplicationUser user, Collection<Issue> issues, Context taskContext);
}
