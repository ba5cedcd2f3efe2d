/*
 * Emails watchers about new commits that are linked to issues. sendCommitNotifications takes the
 * commits grouped by issue key from a CommitIssueCollector and drops those older than the
 * repository's email age limit. It fills in file info through the index manager, then gets
 * subscribers from WatchersProvider. Each subscriber must pass an email preference check, a
 * repository permission check and a project or repository read check. The commits left for a
 * watcher are capped, turned into ExtendedRevisionData with dates formatted for that watcher,
 * sorted, and passed to jiraEmailUtils.sendMail with a reply-to built from the commit authors'
 * addresses.
 */
package com.alnodex.jira.git.services.notifications;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.ao.dao.SmartCommitsDao;
import com.alnodex.jira.git.rest.UserProfileManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitIssueCollector;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.changes.RepositoryDataBuilder;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionDataBuilder;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.Clock;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.JiraEmailUtils;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManager {
    /**
     * Delegates every call to the wrapped util, except the one-argument getUserAvatarUrl and
     * formatToIsoForCurrentUser. Those two use the fixed viewer, so revision data built for an
     * email renders avatars and ISO dates for the recipient.
     */
    private static class GitJiraUsersUtilWrapper implements GitJiraUsersUtil {
        private final GitJiraUsersUtil    wrapped;
        private final ApplicationUser    viewer;

        public GitJiraUsersUtilWrapper(GitJiraUsersUtil wrapped, ApplicationUser viewer) {
            this.wrapped = wrapped;
            this.viewer = viewer;
        }

        @Override
        public ApplicationUser findJiraUserByRevision(RevCommit revision) {
            return wrapped.findJiraUserByRevision(revision);
        }

        @Override
        public AuthorInfo getAuthorInfoByJiraName(String name) {
            return wrapped.getAuthorInfoByJiraName(name);
        }

        @Override
        public AuthorInfo getAuthorDataByRevision(RevCommit revision) {
            return wrapped.getAuthorDataByRevision(revision);
        }

        @Override
        public String getUserProfileUrl(ApplicationUser user) {
            return wrapped.getUserProfileUrl(user);
        }

        @Override
        public String getUserAvatarUrl(ApplicationUser user) {
            // The stored viewer is passed instead of relying on the wrapped one-argument overload.
            return wrapped.getUserAvatarUrl(viewer, user);
        }

        @Override
        public String getUserAvatarUrl(ApplicationUser viewer, ApplicationUser user) {
            return wrapped.getUserAvatarUrl(viewer, user);
        }

        @Override
        @Nullable
        public ApplicationUser getUserByEmail(String email) {
            return wrapped.getUserByEmail(email);
        }

        @Override
        public ApplicationUser getUserByUsername(String username) {
            return wrapped.getUserByUsername(username);
        }

        @Override
        public ApplicationUser extractAssignee(Issue issue) {
            return wrapped.extractAssignee(issue);
        }

        @Override
        public ApplicationUser getRemoteUserFromRequest(GetActionsRequest request) {
            return wrapped.getRemoteUserFromRequest(request);
        }

        @Override
        public ApplicationUser getRemoteUserFromRequest(ShowPanelRequest request) {
            return wrapped.getRemoteUserFromRequest(request);
        }

        @Override
        public ApplicationUser getUserFromBrowseContext(BrowseContext context) {
            return wrapped.getUserFromBrowseContext(context);
        }

        @Override
        public TimeZone getTimeZoneForUser(ApplicationUser user) {
            return wrapped.getTimeZoneForUser(user);
        }

        @Override
        @Nullable
        public String formatToIsoForUser(Date date, ApplicationUser user) {
            return wrapped.formatToIsoForUser(date, user);
        }

        @Override
        @Nullable
        public String formatToIsoForCurrentUser(Date date) {
            // Routed to formatToIsoForUser with the stored viewer, not to the wrapped
            // formatToIsoForCurrentUser.
            return wrapped.formatToIsoForUser(date, viewer);
        }
    }


    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

    /**
     * Resource paths of the subject and body templates, passed as a pair to sendMail.
     */
    private static final String EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/git-commits-title.vm";
    private static final String EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/git-commits.vm";
    /**
     * Format arguments, in order: issue key, watcher, and the repository's standard log string.
     */
    private static final String ERROR_LOG_MESSAGE_TEMPLATE = "Unable to send email about commits for issue %s to user %s for repo %s";

    /**
     * Passed to RevisionDataBuilder.setMaxFilesNumber for each email.
     */
    private static final int MAX_FILES_PER_COMMIT = 20;
    /**
     * Commits beyond this cap are not rendered; only their count reaches the template as
     * moreCommitsCount.
     */
    private static final int MAX_COMMITS_PER_EMAIL = 10;


    private final WatchersProvider issueSubscriberProvider;
    private final IssueManager issueManager;
    private final JiraEmailUtils jiraEmailUtils;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final CodeReviewDao codeReviewDao;
    private final UrlManager urlManager;
    private final UserPreferencesManager userPreferencesManager;
    private final UserProfileManager userProfileManager;
    private final ChangesHelper changesHelper;
    private final DateTimeFormatter dateTimeFormatterFactory;
    private final Clock clock;
    private final GitKrakenUtils gitKrakenUtils;
    private final SmartCommitsDao smartCommitsDao;

    public NotificationManager(
        WatchersProvider issueSubscriberProvider,
        IssueManager issueManager,
        GitPluginPermissionManager gitPermissionManager,
        GitRepositoryPermissionManager gitRepositoryPermissionManager,
        JiraEmailUtils jiraEmailUtils,
        GitJiraUsersUtil gitJiraUsersUtil,
        MultipleGitRepositoryManager multipleGitRepositoryManager,
        CodeReviewDao codeReviewDao,
        UrlManager urlManager,
        UserPreferencesManager userPreferencesManager,
        UserProfileManager userProfileManager,
        ChangesHelper changesHelper,
        DateTimeFormatter dateTimeFormatterFactory,
        Clock clock,
        GitKrakenUtils gitKrakenUtils,
        SmartCommitsDao smartCommitsDao
    ) {
        this.issueSubscriberProvider = issueSubscriberProvider;
        this.issueManager = issueManager;
        this.gitPluginPermissionManager = gitPermissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.jiraEmailUtils = jiraEmailUtils;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.codeReviewDao = codeReviewDao;
        this.urlManager = urlManager;
        this.userPreferencesManager = userPreferencesManager;
        this.userProfileManager = userProfileManager;
        this.changesHelper = changesHelper;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.clock = clock;
        this.gitKrakenUtils = gitKrakenUtils;
        this.smartCommitsDao = smartCommitsDao;
    }

    /**
     * Works one issue at a time. The commits for an issue are age-filtered and enriched once, then
     * filtered, rendered and mailed separately for each eligible subscriber. A send failure for
     * one watcher is logged and does not stop the others.
     */
    public void sendCommitNotifications(CommitIssueCollector issueCollector, SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager) throws IOException, IndexException {
        for (Map.Entry<String, List<RevisionInfo>> entry : issueCollector.getLogEntriesByIssueKeys().entrySet()) {
            final String issueKey = entry.getKey();

            // Age filtering runs first, so file info is only looked up for commits still inside
            // the repository's email window.
            List<RevisionInfo> newCommits = filterOldCommits(singleGitManager, entry.getValue());
            // The issue can be null. Later steps treat that as "no issue": only repository
            // watchers are used, and access is checked against the repository instead of the
            // project.
            MutableIssue issue = issueManager.getIssueObject(issueKey);

            // Fills file info on the shared RevisionInfo objects. Any entries still without files
            // are loaded later in filterCommitListForWatcher.
            gitPluginIndexManager.searchFileInfoAndFillLogEntries(newCommits);

            // One permission-check state is created per issue and reused for every watcher in the
            // loop below.
            GitRepositoryPermissionManager.PermissionCheckState permissionCheckState = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
            // Repository watchers, plus, when the issue exists, the users the issue's notification
            // scheme names, de-duplicated by username.
            for (ApplicationUser watcher : issueSubscriberProvider.getRepoSubscribers(issue, singleGitManager)) {
                if (!userProfileManager.getSendCommitEmails(watcher)) {
                    continue;
                }
                if (!gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(permissionCheckState, singleGitManager, watcher)) {
                    // watcher has no permission for repository
                    continue;
                }
                if (!userHasAccessToCommit(watcher, issue, singleGitManager)) {
                    // watcher has no read access to the project or repository of the commit
                    continue;
                }

                // Drops the watcher's own commits unless their preference allows them.
                final List<RevisionInfo> commitsForWatcher = filterCommitListForWatcher(newCommits, watcher, singleGitManager, gitPluginIndexManager, issue);
                // subList is a view of commitsForWatcher, not a copy. For example, 14 commits give
                // a 10-element view and a moreCommitsCount of 4. An empty list gives an empty
                // view, which the next check skips.
                final List<RevisionInfo> truncatedCommits = commitsForWatcher.subList(0, Math.min(commitsForWatcher.size(), MAX_COMMITS_PER_EMAIL));

                if (commitsForWatcher.isEmpty()) {
                    // no new commits for the watcher for the issue
                    continue;
                }

                // Mail is sent only for global repositories, or when the repository is among those
                // returned for this issue key and watcher. Otherwise the watcher gets nothing,
                // even after passing the earlier checks.
                if (Boolean.TRUE.equals(singleGitManager.isGlobal()) || gitPluginPermissionManager.getRepositoriesForProject(issueKey, watcher).contains(singleGitManager)) {
                    // Decides whether the repository goes into mappedManagers.
                    // buildGitRevisionsData passes that membership to setRepoInfo as a flag.
                    boolean hasReadAccess = singleGitManager.isGitViewerEnabled() && gitPluginPermissionManager.hasReadAccessByRepository(singleGitManager.getId(), watcher);
                    Collection<SingleGitManager> mappedManagers = hasReadAccess ? Collections.singleton(singleGitManager) : Collections.<SingleGitManager>emptyList();
                    List<ExtendedRevisionData> dataList = buildGitRevisionsData(truncatedCommits, watcher, mappedManagers);
                    // Sorting happens after truncation, so the first 10 commits in collector order
                    // are chosen and then reordered by RevisionDataComparator.
                    Collections.sort(dataList, new ChangesHelper.RevisionDataComparator());

                    Map<String, Object> context = new HashMap<String, Object>();
                    context.put("commits", dataList);
                    context.put("moreCommitsCount", commitsForWatcher.size() - truncatedCommits.size());
                    context.put("issueKey", issueKey);
                    // A null issue yields a null summary in the template.
                    context.put("issueSummary", null != issue ? issue.getSummary() : null);
                    context.put("group", singleGitManager.getGroup());
                    context.put("repoName", singleGitManager.getDisplayName());
                    context.put("repoId", singleGitManager.getId());
                    context.put("contextPath", urlManager.getJiraBaseUrlNotFromUserContext());
                    try {
                        // The reply-to addresses come only from the authors of the truncated,
                        // sorted commits in this email.
                        jiraEmailUtils.sendMail(watcher, EMAIL_TITLE_TEMPLATE, EMAIL_BODY_TEMPLATE, context, buildReplyTo(dataList));
                    } catch (MessagingException e) {
                        // Both exception types are logged with the same message, and the loop
                        // moves on to the next watcher.
                        log.error(String.format(ERROR_LOG_MESSAGE_TEMPLATE, issueKey, watcher, LogUtils.getStdRepoLogString(singleGitManager)), e);
                    } catch (IOException e) {
                        log.error(String.format(ERROR_LOG_MESSAGE_TEMPLATE, issueKey, watcher, LogUtils.getStdRepoLogString(singleGitManager)), e);
                    }
                }
            }
        }
    }

    /**
     * filter commit list based on per-user settings and fill in missing file info
     * 
     * @param collectedCommits
     *            commits to filter
     * @param watcher
     *            user to filter commits for
     * 
     * @return list of commits to notify watcher about
     */
    @VisibleForTesting
    protected List<RevisionInfo> filterCommitListForWatcher(List<RevisionInfo> collectedCommits, ApplicationUser watcher, SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager, Issue issue) {
        List<RevisionInfo> selectedCommits = new ArrayList<RevisionInfo>(collectedCommits.size());

        // Preferences are read once per watcher and applied to every commit.
        ExtendedPreferences prefs = userPreferencesManager.getExtendedPreferences(watcher);
        boolean notifyOwnChanges = prefs.getBoolean("user.notify.own.changes");

        //determine and show right set of commits for current user
        for (RevisionInfo ri : collectedCommits) {
            // Can return null for an unmapped author. watcher.equals(null) is false, so such
            // commits are always kept.
            ApplicationUser committer = gitJiraUsersUtil.findJiraUserByRevision(ri.getCommit());
            if (watcher.equals(committer) && !notifyOwnChanges) {
                //skip own changes
                continue;
            }

            // RevisionInfo objects are shared across watchers, so the first watcher that reaches a
            // file-less commit loads its files. Later watchers and buildGitRevisionsData then see
            // the filled list.
            if (null == ri.getFiles()) {
                ri.setFiles(changesHelper.getFileInfos(singleGitManager, ri.getCommit().getName()));
                try {
                    gitPluginIndexManager.setFilesInfoForRevision(ri.getRepositoryId(), ri.getRevisionName(), ri.getCommitMessage(), ri.getFiles());
                } catch (IOException e) {
                    log.error("Unable to save files info for revision to index", e);
                }
            }

            selectedCommits.add(ri);
        }
        return selectedCommits;
    }

    /**
     * With an issue, only project read access counts. Without one, only repository read access
     * counts. There is no fallback between the two.
     */
    private boolean userHasAccessToCommit(ApplicationUser watcher, Issue issue, SingleGitManager singleGitManager) {
        return (issue != null && gitPluginPermissionManager.hasReadAccessByProject(issue.getProjectObject(), watcher)) ||
               (issue == null && gitPluginPermissionManager.hasReadAccessByRepository(singleGitManager.getId(), watcher));
    }

    /**
     * Each author email may hold several comma-separated addresses. All are parsed, and only the
     * bare addresses are kept in a set, so duplicates collapse and their order is unspecified.
     * Unparsable values are logged and skipped, and an empty collection yields an empty string.
     */
    private String buildReplyTo(Collection<ExtendedRevisionData> commits) {
        Set<String> emails = new HashSet<>();
        for (RevisionData commit : commits) {
            String email = commit.getAuthor().getEmail();
            try {
                InternetAddress[] addresses = InternetAddress.parse(email);
                for (InternetAddress address : addresses) {
                    emails.add(address.getAddress());
                }
            } catch (AddressException e) {
                log.warn("Committer {} has incorrect email address: {}", commit.getAuthor().getDisplayName(), email);
            }
        }
        return StringUtils.join(emails, ", ");
    }

    /**
     * Adds three date strings, pre-formatted for the email recipient. With a null formatter all
     * three stay null.
     */
    public static class ExtendedRevisionData extends RevisionData {
        private String commitPerformedDateText;
        private String commitPerformedDateTextDt;
        private String commitPerformedDateTextTitle;

        public ExtendedRevisionData(RevisionData data, DateTimeFormatter formatter) {
            super(data);
            if (null != formatter) {
                commitPerformedDateText = formatter.withStyle(DateTimeStyle.COMPLETE).format(data.getTimePerformed());
                // The ISO 8601 date-time form of the same commit time.
                commitPerformedDateTextDt = formatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(data.getTimePerformed());
                commitPerformedDateTextTitle = formatter.withStyle(DateTimeStyle.COMPLETE).format(data.getTimePerformed());
            }
        }

        public String getCommitPerformedDateText() {
            return commitPerformedDateText;
        }

        public String getCommitPerformedDateTextDt() {
            return commitPerformedDateTextDt;
        }

        public String getCommitPerformedDateTextTitle() {
            return commitPerformedDateTextTitle;
        }
    }

    /**
     * Returns an empty list for null or empty input. One repository builder and one revision
     * builder are created per call and reused for every entry. Each build is preceded by
     * setRepositoryData and setCommitInfo, so no data from a previous entry carries over.
     */
    private List<ExtendedRevisionData> buildGitRevisionsData(List<RevisionInfo> logEntries, ApplicationUser remoteUser, Collection<SingleGitManager> mappingRepositories) {
        if (logEntries == null || logEntries.isEmpty()) {
            return Collections.emptyList();
        }

        List<ExtendedRevisionData> revisionDataItems = new ArrayList<>(logEntries.size());
        final RepositoryDataBuilder repoDataBuilder = new RepositoryDataBuilder(multipleGitRepositoryManager);
        // The wrapper pins the recipient as viewer, so avatar URLs and ISO dates inside
        // RevisionData are produced for the recipient.
        final RevisionDataBuilder revisionDataBuilder = new RevisionDataBuilder(multipleGitRepositoryManager, codeReviewDao,
                                                                                new GitJiraUsersUtilWrapper(gitJiraUsersUtil,
                                                                                                            remoteUser), urlManager,
                                                                                gitKrakenUtils, smartCommitsDao);
        revisionDataBuilder.setMaxFilesNumber(MAX_FILES_PER_COMMIT);

        // One formatter per recipient, reused for every commit's dates.
        final DateTimeFormatter formatter = getFormatter(remoteUser);
        for (RevisionInfo entry : logEntries) {
            // The repository is resolved from each entry's own repository id, not from the manager
            // that triggered the notification.
            final SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(entry.getRepositoryId());
            // A last fallback for entries whose file info is still missing.
            if (null == entry.getFiles()) {
                entry.setFiles(changesHelper.getFileInfos(repository, entry.getCommit().getName()));
            }
            // The flag is true only when the watcher was found to have viewer read access in
            // sendCommitNotifications.
            repoDataBuilder.setRepoInfo(repository.getId(), mappingRepositories.contains(repository));
            revisionDataBuilder.setRepositoryData(repoDataBuilder.build());

            revisionDataBuilder.setCommitInfo(entry.getCommit(), entry.getBranches(), entry.getFiles(), entry.getNotes(), entry.getChangePath());
            revisionDataItems.add(new ExtendedRevisionData(revisionDataBuilder.build(), formatter));
        }

        return revisionDataItems;
    }

    /**
     * Keeps commits strictly newer than now minus getMaxMinsToCommitEmail, compared in whole
     * minutes. JGit commit time is in seconds, hence the division by 60. Example: now is minute
     * 1,000,000 and the limit is 60, giving a threshold of 999,940. A commit at minute 999,941 is
     * kept, and one at exactly 999,940 is dropped.
     */
    private List<RevisionInfo> filterOldCommits(SingleGitManager gitManager, List<RevisionInfo> revisions) {
        List<RevisionInfo> result = new ArrayList<>();
        int currentTimeMinutes = (int)(clock.getCurrentMilliseconds() / 60_000);
        int latestCommitTimeMinutes = currentTimeMinutes - gitManager.getMaxMinsToCommitEmail();
        for (RevisionInfo revision : revisions) {
            // convert Commit time to minutes
            if (revision.getCommit().getCommitTime() / 60 > latestCommitTimeMinutes) {
                result.add(revision);
            }
        }
        return result;
    }

    private DateTimeFormatter getFormatter(final ApplicationUser remoteUser) {
        return dateTimeFormatterFactory.forUser(remoteUser);
    }
}
