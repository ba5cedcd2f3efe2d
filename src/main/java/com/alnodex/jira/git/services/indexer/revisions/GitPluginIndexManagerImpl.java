/*
 * Coordinates the plugin's Git indexes. Read requests go to the revisions index, and where file
 * details are wanted the file index fills them into the returned entries. Removals fan out to the
 * revision, file and merge request indexes. A reindex starts in updateIndexMainNode, which
 * activates the repository, seeds branch registrations, refreshes merge requests, fetches,
 * recomputes tag topology, fires a cluster reindex event and then hands off to the revision
 * indexer. updateIndexLocally does the Lucene work: it drops deleted branches, indexes each
 * remaining branch through the commit processors from buildCommitProcessors, applies notes and
 * commit-issue changes, updates the merge request index and records the repository status.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.dao.ObjectRegistrationDao;
import com.alnodex.jira.git.ao.dao.ObjectRegistrationDaoImpl;
import com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl;
import com.alnodex.jira.git.ao.dao.UntrackedCommitNotificationDao;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.automation.AutomationTriggersHive;
import com.alnodex.jira.git.services.automation.AutomationTriggersHiveFactory;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.IndexedRevisionsCacheManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.indexer.files.FilesInfoIndexManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestIndexManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestRetriever;
import com.alnodex.jira.git.services.issue.IssueManagerWrapper;
import com.alnodex.jira.git.services.issue.UpdateIssueService;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.notifications.NotificationManager;
import com.alnodex.jira.git.services.scripting.ScriptCommitProcessor;
import com.alnodex.jira.git.services.scripting.ScriptTriggersHive;
import com.alnodex.jira.git.services.smartcommits.SmartCommitsProcessor;
import com.alnodex.jira.git.utils.Clock;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.credentials.CredentialsHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.lucene.document.Document;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.TransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both the query interface and the update interface, and keeps no mutable state of its own
 * beyond the collaborators injected in the constructor.
 */
public class GitPluginIndexManagerImpl implements GitPluginIndexManager, RevisionIndexUpdater {

    private static final Logger log = LoggerFactory.getLogger(GitPluginIndexManagerImpl.class);
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final FilesInfoIndexManager filesIndexManager;
    private final RevisionsIndexManager revisionsIndexManager;
    private final MergeRequestIndexManager mergeRequestIndexManager;
    private final SmartCommitsProcessor smartCommitsProcessor;
    private final ScriptCommitProcessor scriptCommitProcessor;
    private final AutomationTriggersHiveFactory automationTriggersHiveFactory;
    private final UpdateIssueService updateIssueService;
    private final NotificationManager notificationManager;
    /**
     * Cache of indexed revisions, keyed by repository id; its entry for a repository is dropped
     * whenever that repository's Lucene index is reset.
     */
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;
    private final I18nManager i18nManager;
    private final IssueManager issueManager;
    private final UntrackedCommitNotificationDao untrackedCommitNotificationDao;
    private final GlobalSettingsManager globalSettingsManager;
    private final MergeRequestRetriever mergeRequestRetriever;
    private final ObjectRegistrationDao objectRegistrationDao;
    private final ScriptTriggersHive scriptTriggersHive;
    private final RepositoryStatusManager repositoryStatusManager;
    /**
     * Resolved once from the factory at construction. It may be null, so every use is guarded and
     * cluster events are skipped when it is.
     */
    private final EventService eventService;
    private final AuditManager auditManager;
    /**
     * Supplies the shared timestamp used when branch registrations are first filled in.
     */
    private final Clock clock;

    /**
     * Only stores the collaborators, except that the event service is taken from its factory here,
     * so the service present at construction is used for every later reindex.
     */
    @SuppressWarnings("CheckReturnValue")
    public GitPluginIndexManagerImpl(final FilesInfoIndexManager filesInfoIndexManager,
                                     final RevisionsIndexManager revisionsIndexManager,
                                     final MergeRequestIndexManager mergeRequestIndexManager,
                                     final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                     final SmartCommitsProcessor smartCommitsProcessor,
                                     final ScriptCommitProcessor scriptCommitProcessor,
                                     final UpdateIssueService updateIssueService,
                                     final NotificationManager notificationManager,
                                     final IndexedRevisionsCacheManager indexedRevisionsCacheManager,
                                     final I18nManager i18nManager,
                                     final IssueManager issueManager,
                                     final UntrackedCommitNotificationDao untrackedCommitNotificationDao,
                                     final GlobalSettingsManager globalSettingsManager,
                                     final MergeRequestRetriever mergeRequestRetriever,
                                     final ObjectRegistrationDao objectRegistrationDao,
                                     final ScriptTriggersHive scriptTriggersHive,
                                     final AutomationTriggersHiveFactory automationTriggersHiveFactory,
                                     final RepositoryStatusManager repositoryStatusManager,
                                     final EventServiceFactory eventServiceFactory,
                                     final AuditManager auditManager,
                                     final Clock clock) {

        this.multipleGitRepositoryManager = multipleGitRepositoryManager;

        this.filesIndexManager = filesInfoIndexManager;
        this.revisionsIndexManager = revisionsIndexManager;
        this.mergeRequestIndexManager = mergeRequestIndexManager;
        this.smartCommitsProcessor = smartCommitsProcessor;
        this.scriptCommitProcessor = scriptCommitProcessor;
        this.automationTriggersHiveFactory = automationTriggersHiveFactory;
        this.updateIssueService = updateIssueService;
        this.notificationManager = notificationManager;
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
        this.i18nManager = i18nManager;
        this.issueManager = issueManager;
        this.untrackedCommitNotificationDao = untrackedCommitNotificationDao;
        this.globalSettingsManager = globalSettingsManager;
        this.mergeRequestRetriever = mergeRequestRetriever;
        this.objectRegistrationDao = objectRegistrationDao;
        this.scriptTriggersHive = scriptTriggersHive;
        this.repositoryStatusManager = repositoryStatusManager;
        this.eventService = eventServiceFactory.getService();
        this.auditManager = auditManager;
        this.clock = clock;
    }


    @Override
    public void setFilesInfoForRevision(final int repoId, final String commitId,
                                        final String commitMessage, final Collection<FileInfo> files) throws IOException {

        // The repository id is resolved to its manager first because the notes lookup and the main
        // branch name both come from that manager.
        final GitManager manager = multipleGitRepositoryManager.getGitManager(repoId);
        final List<NoteInfo> notes = revisionsIndexManager.getNotes(manager.getId(), commitId);

        // The file entry is stored against the repository's non-empty main branch and carries the
        // commit's notes, so the notes must be looked up before this call.
        filesIndexManager.setFilesInfoForRevision(repoId, manager.getNonEmptyMainBranch(),
                commitId, commitMessage, files, notes);

    }
    @Override
    public List<RevisionInfo> getLogEntriesByIssues(final Collection<String> issuesKeys, final ApplicationUser user, final boolean fillFilesInfo) throws IOException {

        // Only the list is taken from the returned container; any other data it carries is dropped
        // here.
        List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByIssues(issuesKeys, user).revisionInfoList;
        // File info is skipped when it was not requested or when nothing matched, which avoids a
        // file-index query for an empty list.
        if (!logEntries.isEmpty() && fillFilesInfo) {
            filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
        }

        return logEntries;
    }

    @Override
    public List<RevisionInfo> getLogEntriesByIssues(final int repoId, final Collection<String> issuesKeys, final ApplicationUser currentUser,
                                                    final int offset, final int limit, final boolean fillFilesInfo, MutableInt total, final boolean sortByDesc) throws IOException {

        // Paging, sort order and the total counter are passed straight to the revisions index, so
        // whatever count it writes into total is visible to the caller after this returns.
        List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByIssueKeys(repoId, issuesKeys, currentUser, offset, limit, total, sortByDesc);
        return fillFilesInfo ? fillFilesInfo(logEntries) : logEntries;
    }

    /**
     * Fills file info into the given list in place and returns that same list, letting callers use
     * it inline in a conditional expression.
     */
    private List<RevisionInfo> fillFilesInfo(List<RevisionInfo> logEntries) throws IOException {
        if (!logEntries.isEmpty()) {
            filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
        }
        return logEntries;
    }

    @Override
    public RevisionsIndexManager.RevisionInfoListContainer<RevisionInfoNoCommit> getRevisionInfoWithoutCommitByIssues(final Collection<String> issuesKeys, final ApplicationUser user) throws IOException {
        // Returns the lighter entries without commit details, and no file info is attached to
        // them.
        return revisionsIndexManager.getLogEntriesByIssuesNoCommit(issuesKeys, user);
    }

    @Override
    public RevisionInfoNoCommit hasLogEntriesByIssue(final Issue issue, final ApplicationUser currentUser) throws IndexException, IOException {
        // Expands the single issue into the full key set the wrapper reports for it, so entries
        // recorded under any of those keys are found.
        final Set<String> jiraIssueKeys = IssueManagerWrapper.getAllIssueKeys(issueManager, issue);

        return hasLogEntriesByIssues(jiraIssueKeys, currentUser);
    }

    @Override
    public RevisionInfoNoCommit hasLogEntriesByIssues(final Collection<String> issuesKeys, final ApplicationUser currentUser) throws IndexException, IOException {
        // Only asks whether matching entries exist and returns the index's answer unchanged; no
        // file info is loaded.
        return revisionsIndexManager.hasLogEntriesByIssues(issuesKeys, currentUser);
    }

    @Override
    public RevisionInfo getLogEntryByRepoAndRevision(final int repoId, final String revision, final ApplicationUser user) throws IOException {
        // Returns null when the index has no entry for this repository and revision, and then the
        // file lookup is skipped.
        final RevisionInfo logEntry = revisionsIndexManager.getLogEntryByRepoAndRevision(repoId, revision, user);

        if (logEntry != null) {
            // Wrapped in a singleton because the fill method takes a collection; the entry is
            // updated in place.
            filesIndexManager.searchFileInfoAndFillLogEntries(Collections.singleton(logEntry));
        }

        return logEntry;
    }

    @Override
    public List<RevisionInfo> getLogEntriesByProject(final Collection<String> projectKeys, final ApplicationUser user, final int numberOfEntries) throws IndexException, IOException {
        final List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByProject(projectKeys, user, numberOfEntries);

        // Same empty-list guard as the issue queries, so a project with no matching commits costs
        // one index query only.
        if (!logEntries.isEmpty()) {
            filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
        }

        return logEntries;
    }

    @Override
    public List<RevisionInfo> getLogEntriesByFilters(final Collection<String> projectKeys,
                                                     final Set<String> allowedUserEmails, final Set<String> rejectedUserEmails, final Set<String> allowedIssueKeys,
                                                     final Set<String> rejectedIssueKeys, final ApplicationUser user, final int numberOfEntries) throws IndexException, IOException {
        // Disabled repositories are found from the full manager list and only their ids are passed
        // on, so the revisions index can leave them out. For example, managers 1, 2 and 3 with
        // only 2 disabled give [2].
        final Collection<GitManager> allRepositories = multipleGitRepositoryManager.getGitManagerList();
        final Collection<GitManager> disabledRepositories = allRepositories.stream()
                .filter(GitManagerRegistryImpl.DISABLED_FILTER)
                .collect(Collectors.toList());
        final Collection<Integer> disabledReposIds = disabledRepositories.stream()
                .map(GitManager::getId)
                .collect(Collectors.toList());

        final List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByFilters(projectKeys, allowedUserEmails,
                rejectedUserEmails, allowedIssueKeys, rejectedIssueKeys, user, numberOfEntries, disabledReposIds);

        // Unlike the project query, the fill runs here even when the result is empty.
        filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);

        return logEntries;
    }

    @Override
    public List<RevisionInfo> getLogEntriesByVersion(final Version version, final ApplicationUser user, final int numberOfEntries) throws IOException {
        final List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByVersion(version, user, numberOfEntries);
        // The fill runs without an empty check, the same as in the filter query above.
        filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);

        return logEntries;
    }

    @Override
    public void searchFileInfoAndFillLogEntries(List<RevisionInfo> logEntries) throws IOException {
        // Delegates directly to the file index, which fills the entries in place.
        filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
    }

    /**
     * Clears the repository from the revisions, files and merge request indexes in that order; an
     * exception from an earlier index stops the later ones from being cleared.
     */
    @Override
    public void remove(final Integer repoId) throws IOException, IndexException {
        revisionsIndexManager.remove(repoId);
        filesIndexManager.remove(repoId);
        mergeRequestIndexManager.remove(repoId);
    }

    @Override
    public List<Document> getByRepoAndRevision(final int repoId, final String revision) throws IOException {
        // Returns the raw Lucene documents for the revision without any file info.
        return revisionsIndexManager.getByRepoAndRevision(repoId, revision);
    }

    /**
     * Only the revisions and files indexes hold per-branch entries here; the merge request index
     * is left as it is.
     */
    @Override
    public void removeEntriesByBranch(final Integer repoId, final String branchName) throws IOException, IndexException {
        revisionsIndexManager.removeEntriesByBranch(repoId, branchName);
        filesIndexManager.removeEntriesByBranch(repoId, branchName);
    }

    /**
     * Runs the main-node update with an empty reindex id, a fresh monitor, no locale, no operation
     * flags and a non-optional reindex.
     */
    @VisibleForTesting
    public void updateIndexMainNodeForTests(final @Nonnull SingleGitManager singleGitManager) throws IOException, IndexException, URISyntaxException {
        updateIndexMainNode("", singleGitManager, new ReindexProgressMonitor(), null, 0, false);
    }

    /**
     * Main-node half of a reindex. Each step depends on the one before it: activation,
     * registration seeding and cache refresh come first, then merge request retrieval, then the
     * fetch, then tag topology, and only after that are the cluster event and the local index
     * update triggered.
     */
    @Override
    public void updateIndexMainNode(final @Nonnull  String reindexId, final @Nonnull SingleGitManager singleGitManager,
                                    final ReindexProgressMonitor monitor, Locale locale, final int operationFlags,
                                    final boolean isReindexOptional) throws IOException, IndexException, URISyntaxException {

        // An inactive repository gets one activation attempt. If it stays inactive, an ERROR
        // status with the manager's inactive message is recorded and the method returns before any
        // fetch or indexing.
        if (!singleGitManager.isActive()) {
            log.debug(LogUtils.getStdRepoLogString("Attempt to activate", singleGitManager));

            singleGitManager.activate();
            if (!singleGitManager.isActive()) {
                String errorMessage = singleGitManager.getInactiveMessage();
                repositoryStatusManager.setRepositoryStatus(reindexId, RepositoryStatus.Type.ERROR, errorMessage,
                        Collections.singletonList(new ReindexLogEntry(errorMessage, true)));
                return;
            }
        }

        // First thing we do is update the Cache of the git manager and it's branches
        initialObjectRegistrationUpdate(singleGitManager);
        // The SSL setting and the cached repository info are refreshed before the fetch so that
        // the fetch and later steps see current settings.
        singleGitManager.updateDisableSslVerification();
        singleGitManager.getCachedInfo().getInfo().updateInfo(singleGitManager);

        // On an index reset the stored merge requests are cleared first, so the retrieval below
        // rebuilds them from nothing rather than updating old rows.
        if (ReindexQueueDaoImpl.isIndexReset(operationFlags)) {
            mergeRequestRetriever.resetMergeRequests(singleGitManager.getId());
            log.debug(LogUtils.getStdRepoLogString("Cleared the merge request database for", singleGitManager));
        }

        // Any Throwable from merge request retrieval is only recorded as a WARNING status with a
        // localized message, so the fetch and indexing still go ahead.
        try {
            // then we update the merge requests and PRs
            mergeRequestRetriever.updateMergeRequests(singleGitManager);
        } catch (Throwable ex) {
            repositoryStatusManager.setRepositoryStatus(reindexId, RepositoryStatus.Type.WARNING, i18nManager.getText(locale,
                    "git.errors.scan.retrieve.merge.requests"), LogUtils.getStdRepoLogString("Error retrieving merge/pull requests for", singleGitManager), ex);
        }

        // Elapsed time is logged in whole seconds by integer division; a 2500 ms fetch is logged
        // as 2.
        final long fetchStartTime = System.currentTimeMillis();
        log.info(LogUtils.getStdRepoLogString("Starting fetch for", singleGitManager));

        // Transport failures are rethrown by callFetch, so a failed fetch ends this method before
        // tags, events or indexing.
        callFetch(singleGitManager, monitor);

        final long fetchEndTime = System.currentTimeMillis();
        log.info("Finished fetch for{} -- elapsed {} seconds",
                LogUtils.getStdRepoLogString("", singleGitManager), (fetchEndTime - fetchStartTime) / 1000);

        // Only bit 1 of the flags is passed to the topology calculation: flags 3 pass true and
        // flags 2 pass false. The returned change marker goes on to both the event and the local
        // update.
        boolean tagsChanged = singleGitManager.calculateTagsTopology((operationFlags & 1) > 0);

        if (eventService != null) {
            // Other cluster nodes receive the same reindex id, flags and tag-change marker that
            // the local update below uses.
            eventService.fireEvent(Event.reindex(reindexId, singleGitManager.getId(), operationFlags, tagsChanged, isReindexOptional));
        }

        // The local Lucene update is reached through the revision indexer with the same id,
        // locale, flags and tag-change marker.
        multipleGitRepositoryManager.getRevisionIndexer().updateIndex(reindexId, singleGitManager,
                locale, operationFlags, true, tagsChanged, false);
    }

    /**
     * Lucene half of a reindex, run on every node. Commit processors run only when isMainNode is
     * true, so other nodes rebuild their index without side effects such as smart commits or
     * notifications.
     */
    @Override
    public void updateIndexLocally(final @Nonnull String reindexId, final @Nonnull SingleGitManager singleGitManager,
                                   final ReindexProgressMonitor monitor, Locale locale, final int operationFlags,
                                   final boolean isMainNode, final boolean tagsChanged) throws IOException, IndexException {
        // isDisabled can return null, and Boolean.TRUE.equals treats null as enabled.
        if (Boolean.TRUE.equals(singleGitManager.isDisabled())) {
            log.debug("repository is disabled");
            return;
        }

        final long startTime = System.currentTimeMillis();
        log.info(LogUtils.getStdRepoLogString("Starting Lucene index update for", singleGitManager));

        monitor.setCurrentIndexingRepoId(singleGitManager.getId());
        repositoryStatusManager.setRepositoryStatus(reindexId, RepositoryStatus.Type.LUCENE_INDEXING);

        // A repository that has never recorded an indexed date is being indexed for the first
        // time. That suppresses branch-deletion scripts and the final processor tasks at the end.
        final boolean initialIndex = null == singleGitManager.getLastIndexedDate();

        final AutomationTriggersHive automationTriggersHive = automationTriggersHiveFactory.getService();
        // The automation hive is fetched even when no processors are built, because it is also
        // passed to every branch update.
        final Collection<CommitProcessor> commitProcessors = isMainNode ? buildCommitProcessors(automationTriggersHive) : Collections.emptyList();
        // Each processor is initialised for this repository before any branch is indexed.
        commitProcessors.forEach(processor -> processor.initProcessor(singleGitManager));

        log.debug("started index modification");
        final Map<String, String> allBranches = singleGitManager.getBranches();
        final Set<String> branchesNames = allBranches.keySet();

        // Updating branches of the repository.
        singleGitManager.updateMainBranch(allBranches.keySet());
        // The first commit is worked out from the full branch-to-commit map, not just the names.
        singleGitManager.updateFirstCommit(allBranches);

        final Set<String> persistedBranches = singleGitManager.getPersistedBranches();
        log.debug("received persisted branches");
        // Branches to delete are the persisted ones missing from the fetched set. For example,
        // persisted {main, feature} with fetched {main} gives {feature}.
        final Set<String> branchesToDelete = new HashSet<>(persistedBranches);
        branchesToDelete.removeAll(branchesNames);
        for (String branchName : branchesToDelete) {
            log.debug("removing branch {}", branchName);
            // The branch's last commit id is read from the cache before its entries are deleted,
            // and is an empty string when the cache has no record of it, so the deletion script
            // still gets a value.
            CachedRepositoryInfo.BranchItem branchItem = singleGitManager.getCachedInfo().getInfo().getIndexedBranches().get(branchName);
            final String oldBranchId = branchItem != null ? branchItem.getCommitId() : StringUtils.EMPTY;
            // Index entries and the stored branch entry are removed before the registration is
            // deleted, whose callback may run a script.
            revisionsIndexManager.removeEntriesByBranch(singleGitManager.getId(), branchName);
            singleGitManager.deleteBranchEntry(branchName);
            // The callback receives the deletion state, but scripts are skipped on an initial
            // index; script errors are logged and do not stop the loop.
            objectRegistrationDao.doDelete(singleGitManager.getId(), branchName, state -> {
                if (initialIndex) {
                    log.debug("Ignored any script execution due to initial indexing.");
                } else {
                    try {
                        scriptTriggersHive.processBranchDeletion(branchName, oldBranchId, singleGitManager);
                    } catch (Exception e) {
                        log.error("Error calling script on branch delete", e);
                    }
                }
            });
        }

        // Progress counts every fetched branch, including any that later fail, so the monitor
        // reaches 100 percent.
        final int totalBranches = branchesNames.size();
        int processedBranches = 0;

        String message = i18nManager.getText(locale, "git.repository.indexing", singleGitManager.getFullDisplayName());
        monitor.beginTask(message, totalBranches);

        // A reset wipes this repository's index and last-indexed markers before the branches are
        // indexed again from nothing. Only the main node writes the audit record.
        if (ReindexQueueDaoImpl.isIndexReset(operationFlags)) {
            resetLuceneIndex(singleGitManager);

            // TODO what if original indexing failed and subsequent was pressed?
            if (isMainNode) {
                auditManager.auditRepositoryResetIndex(singleGitManager);
            }
        }

        // A null or false revision-indexing setting takes the else path, which wipes the index
        // instead of updating it.
        if (Boolean.TRUE.equals(singleGitManager.isRevisionIndexing())) {
            // Notes are read once before the branch loop and applied to the index after every
            // branch has been processed.
            final List<NoteInfo> notes = singleGitManager.getNotes();

            for (String branchName : branchesNames) {
                try {
                    revisionsIndexManager.updateBranchIndex(singleGitManager.getId(), branchName,
                            allBranches, singleGitManager, commitProcessors, automationTriggersHive, initialIndex);
                } catch (MissingObjectException ex) {
                    log.debug("Can't index branch {}", branchName, ex);
                } finally {
                    ++processedBranches;
                    // Percent is rounded to two decimals: 1 of 3 branches gives round(3333.33) =
                    // 3333, shown as 33.33. The loop does not run when there are no branches, so
                    // there is no division by zero.
                    Double pcnt = Math.round(((double) processedBranches) / totalBranches * 10000) / 100.0;
                    monitor.update(pcnt);
                }
            }
            // apply latest commit issue changes to the index
            revisionsIndexManager.updateNotesIndex(notes, singleGitManager);
            Collection<CommitIssueChange> changes = revisionsIndexManager.applyLatestCommitIssueChanges(
                    singleGitManager, operationFlags);
            // The commit-issue changes taken from the revisions index are handed to the merge
            // request index, so both indexes pick up the same issue links.
            mergeRequestIndexManager.applyLatestCommitIssueChanges(changes, singleGitManager.getId());
        } else {
            // With revision indexing turned off, any existing revision data for the repository is
            // removed.
            resetLuceneIndex(singleGitManager);
        }

        // If the ref recorded as last indexed was one of the deleted branches, the last indexed
        // commit info is reset because it no longer points at a live branch.
        if (branchesToDelete.contains(singleGitManager.getLastIndexedRef())) {
            singleGitManager.resetLastIndexedCommitInfo();
        }

        // Branch indexing and merge request indexing are reported to the monitor as two separate
        // tasks; the second has one step.
        monitor.endTask();
        message = i18nManager.getText(locale, "git.repository.indexing.merge.requests",
                singleGitManager.getFullDisplayName());
        monitor.beginTask(message, 1);
        mergeRequestIndexManager.updateMergeRequestIndex(singleGitManager);
        monitor.endTask();

        // The date is set only after both indexes are updated. Setting it makes the next run
        // non-initial, so an exception earlier in this method leaves the next run still treated as
        // initial.
        singleGitManager.setLastIndexedDate(new Date());
        repositoryStatusManager.setRepositoryStatus(reindexId, RepositoryStatus.Type.UPDATED);

        final long endTime = System.currentTimeMillis();

        // The update id is moved to this run's end time only when the tag topology changed.
        if (tagsChanged) {
            singleGitManager.setRepoUpdateId(endTime);
        }

        log.info("Finished Lucene index update for{} -- elapsed {} seconds",
                LogUtils.getStdRepoLogString("", singleGitManager), (endTime - startTime) / 1000);

        // final tasks run only on the main node and not on the initial index
        if (!initialIndex && isMainNode) {
            // Each processor's final task gets this manager, the monitor and the locale, so final
            // tasks can query the index that was just updated.
            for (CommitProcessor commitProcessor : commitProcessors) {
                commitProcessor.runFinalTaskForRepository(singleGitManager, this, monitor, locale);
            }
        }
    }

    /**
     * Clears the last-indexed revision and merge request markers, the cached revisions and then
     * the index entries for the repository. Clearing the markers makes the following branch
     * updates start over rather than resume.
     */
    private void resetLuceneIndex(@Nonnull SingleGitManager singleGitManager) throws IOException, IndexException {
        multipleGitRepositoryManager.clearLastIndexedRevisionsForARepo(singleGitManager);
        multipleGitRepositoryManager.clearLastIndexedMergeRequestsForARepo(singleGitManager);

        indexedRevisionsCacheManager.remove(singleGitManager.getId());
        remove(singleGitManager.getId());
    }

    /**
     * Seeds branch registrations from the cached indexed branches once per repository, guarded by
     * a feature flag held in the cached info.
     */
    private void initialObjectRegistrationUpdate(SingleGitManager singleGitManager) {
        if (!singleGitManager.getCachedInfo().getInfo().getFeatureList().isBranchRegistrationInited()) {
            log.info("----------------- Initial branch registration filling...");
            // Every branch seeded in this pass shares one timestamp taken from the injected clock.
            final long currentDate = clock.getCurrentMilliseconds();
            for (Map.Entry<String, CachedRepositoryInfo.BranchItem> branchEntry : singleGitManager.getCachedInfo().getInfo().getIndexedBranches().entrySet()) {
                // Entries with an empty branch name or an empty commit id are skipped; the update
                // callback does nothing.
                if (StringUtils.isNotEmpty(branchEntry.getKey()) && StringUtils.isNotEmpty(branchEntry.getValue().getCommitId())) {
                    objectRegistrationDao.doUpdate(singleGitManager.getId(), ObjectRegistrationDaoImpl.getIdForBranch(branchEntry.getKey()),
                            branchEntry.getValue().getCommitId(), currentDate, updateState -> {});
                }
            }
            // The flag is set after the loop even when no branch was registered, so later runs do
            // not seed again.
            singleGitManager.getCachedInfo().getInfo().getFeatureList().setBranchRegistrationInited(true);
        }

        if (!singleGitManager.getCachedInfo().getInfo().getFeatureList().isMergeReqRegistrationInited()) {
            // merge requests are not registered here, only the flag is set
            singleGitManager.getCachedInfo().getInfo().getFeatureList().setMergeReqRegistrationInited(true);
        }
    }

    /**
     * Fetches using credentials built from the repository entity. When the repository belongs to a
     * tracked folder, that folder's aggregated manager is also passed to the credentials helper.
     */
    private void callFetch(SingleGitManager singleGitManager, ReindexProgressMonitor monitor) throws URISyntaxException, IOException {
        try {
            AggregatedGitManager integration = singleGitManager.getTrackedFolderId() != null ?
                    multipleGitRepositoryManager.getAggregatedGitManager(singleGitManager.getTrackedFolderId()) : null;
            singleGitManager.fetch(monitor, CredentialsHelper.credentialProviderFor(singleGitManager.getEntity(), integration));
        } catch (TransportException e) {
            // A socket timeout under a transport error gets an extra log line suggesting a longer
            // Git timeout. Every transport error is rethrown either way.
            if (e.getCause() instanceof SocketTimeoutException) {
                log.error("Timeout error: {}. Increasing Git operations timeout value in General Settings may help",
                        e.getCause().getMessage(), e);
            }
            throw e;
        }
    }
    /**
     * Builds an immutable list in a fixed order: smart commits, issue updates, the issue collector
     * with its email callback, and the script processor made from the given automation hive, which
     * may be null.
     */
    public Collection<CommitProcessor> buildCommitProcessors(@Nullable AutomationTriggersHive automationTriggersHive) {
        return new ImmutableList.Builder<CommitProcessor>()
                .add(smartCommitsProcessor)
                .add(updateIssueService)
                .add(new CommitIssueCollector((issueCollector, singleGitManager, gitPluginIndexManager, reindexProgressMonitor) -> {
                    log.debug("email notifications processing started");
                    try {
                        if (Boolean.TRUE.equals(singleGitManager.getSendCommitEmails())) {
                            notificationManager.sendCommitNotifications(issueCollector, singleGitManager, gitPluginIndexManager);
                        }
                    } catch (Exception e) {
                        log.error(LogUtils.getStdRepoLogString("Unable to send email notifications for", singleGitManager), e);
                    }
                    log.debug("email notifications processing ended");
                }, untrackedCommitNotificationDao, globalSettingsManager, clock)).add(scriptCommitProcessor.make(automationTriggersHive))
                .build();
    }

}
