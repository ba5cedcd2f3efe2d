/*
 * Builds recipient lists for commit notifications. Repository watchers from RepositoryWatchManager
 * are combined with the users the issue's notification scheme would notify for an issue-updated
 * event. Merged lists are de-duplicated by username, and issue-only lists can exclude the acting
 * user according to their own-changes preference.
 */
package com.alnodex.jira.git.services.notifications;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class WatchersProvider {
    private final RepositoryWatchManager repositoryWatchManager;
    private final NotificationSchemeManager notificationSchemeManager;
    private final UserPreferencesManager preferencesManager;

    public WatchersProvider(
        RepositoryWatchManager repositoryWatchManager,
        NotificationSchemeManager notificationSchemeManager,
        UserPreferencesManager preferencesManager
    ) {
        this.repositoryWatchManager = repositoryWatchManager;
        this.notificationSchemeManager = notificationSchemeManager;
        this.preferencesManager = preferencesManager;
    }

    /**
     * With a null issue only the repository watchers are returned. Fetching them still prunes
     * orphaned watch entries.
     */
    public Collection<ApplicationUser> getRepoSubscribers(Issue issue, SingleGitManager singleGitManager) {
        final Collection<ApplicationUser> repoWatchers = getRepositoryWatchers(singleGitManager);

        if (issue == null) {
            return repoWatchers;
        }

        final List<ApplicationUser> issueWatchers = getIssueSubsribers(issue);
        return getUniqueWatchers(repoWatchers, issueWatchers);
    }

    /**
     * Returns an empty list for a null issue. Otherwise returns the scheme recipients, minus the
     * current user unless their preference allows their own changes.
     */
    public Collection<ApplicationUser> getIssueSubscribers(Issue issue, ApplicationUser currentUser) {
        if (issue == null) {
            return Collections.emptyList();
        }

        final List<ApplicationUser> issueWatchers = getIssueSubsribers(issue);
        return getFilterNonOwnListeners(issueWatchers, currentUser);
    }

    private List<ApplicationUser> getIssueSubsribers(Issue issue) {
        final List<ApplicationUser> result = new ArrayList<>();
        // A synthetic issue-updated event with no parameters and a null user. Here it is only used
        // to ask the notification scheme for recipients.
        final IssueEvent issueEvent = new IssueEvent(issue, Collections.<String, Object>emptyMap(), null, EventType.ISSUE_UPDATED_ID);
        for (NotificationRecipient notificationRecipient : notificationSchemeManager.getRecipients(issueEvent)) {
            // Recipients without a user account are skipped.
            if (notificationRecipient.getUser() != null) {
                result.add(notificationRecipient.getUser());
            }
        }
        return result;
    }

    private Collection<ApplicationUser> getRepositoryWatchers(SingleGitManager singleGitManager) {
        return repositoryWatchManager.getWatchers(singleGitManager.getId());
    }

    private Collection<ApplicationUser> getUniqueWatchers(Collection<ApplicationUser> users1, Collection<ApplicationUser> users2) {
        // Users are ordered and compared by username, so two entries with the same name count as
        // one. TreeSet.addAll keeps the element already present, so on a clash the repository
        // watcher's instance wins.
        final Set<ApplicationUser> uniqueWatchers = new TreeSet<ApplicationUser>((o1, o2) -> o1.getName().compareTo(o2.getName()));
        uniqueWatchers.addAll(users1);
        uniqueWatchers.addAll(users2);
        return uniqueWatchers;
    }

    private Collection<ApplicationUser> getFilterNonOwnListeners(Collection<ApplicationUser> users, ApplicationUser currentUser) {
        // A null currentUser keeps everyone. The short-circuit also means currentUser.equals is
        // never reached when it is null.
        final boolean notifyMe = currentUser == null || preferencesManager.getExtendedPreferences(currentUser).getBoolean("user.notify.own.changes");
        return users.stream().filter(user -> notifyMe || !currentUser.equals(user)).collect(Collectors.toList());
    }
}
