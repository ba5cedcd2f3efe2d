/*
 * Derives one display status for a Git manager from its own status and those of its
 * sub-repositories, and gathers the error text from their indexing logs. A status from the
 * reindexing queue map, keyed by repository id, takes precedence over a repository's stored
 * status. getRepoStatus picks the status whose type is declared latest in the enum among the
 * parent and its enabled children. It then rewrites mixed error and not-indexed cases, and folds
 * fetch and Lucene phases into one indexing type. The class holds no state.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GitManagerStatusCalculator {
    /**
     * Only static helpers are offered; the private constructor blocks instantiation.
     */
    private GitManagerStatusCalculator() {
    }

    /**
     * A queue entry for the repository's id wins over the stored status, so a queued or running
     * repository reports the queue's type and message.
     */
    private static RepositoryStatus getRepositoryStatus(GitManager repository, Map<Integer, ReindexingQueueItem> allRepoStatuses) {
        ReindexingQueueItem queueItem = allRepoStatuses.get(repository.getId());
        if (queueItem != null) {
            return new RepositoryStatus(queueItem.getType(), queueItem.getStatusMessage());
        }

        return repository.getRepositoryStatus();
    }

    public static RepositoryStatus getRepoStatus(GitManager repository, I18nHelper i18nHelper, Map<Integer, ReindexingQueueItem> allRepoStatuses) {
        // Boolean.TRUE.equals treats a null flag as enabled; a disabled manager reports DISABLED
        // without consulting the queue or its children.
        if (Boolean.TRUE.equals(repository.isDisabled())) {
            return new RepositoryStatus(RepositoryStatus.Type.DISABLED);
        }
        RepositoryStatus repoStatus = getRepositoryStatus(repository, allRepoStatuses); // parent status
        List<SingleGitManager> subRepos = repository.getRepositories();
        // An empty sub-repository list with an UPDATED parent becomes NOT_FOUND with the localized
        // no-repositories text; any other parent type falls through.
        if (subRepos.isEmpty() && RepositoryStatus.Type.UPDATED == repoStatus.getType()) {
            return new RepositoryStatus(RepositoryStatus.Type.NOT_FOUND, i18nHelper.getText("git.repository.indexing.norepos"));
        }

        // A plain repository lists itself as its only sub-repository; the identity check detects
        // this, and its own status is final.
        if (subRepos.size() == 1 && subRepos.get(0) == repository) { // single normal repository
            return repoStatus;
        }

        // Sorting in reverse enum order puts the latest-declared type at index 0 and the
        // earliest-declared type at the last index.
        List<RepositoryStatus> allSubRepoStatuses = subRepos
            .stream()
            .filter(repo -> !repo.isDisabled())
            .map(repo -> getRepositoryStatus(repo, allRepoStatuses))
            .sorted((status1, status2) -> -1 * status1.getType().compareTo(status2.getType()))
            .collect(Collectors.toList());

        if (allSubRepoStatuses.isEmpty()) { // no enabled sub-repositories
            return fixIndexingStatus(repoStatus);
        }

        RepositoryStatus topStatus = allSubRepoStatuses.get(0); // top sub status
        // On equal types the parent's instance wins, so its message is the one shown.
        if (repoStatus.getType().compareTo(topStatus.getType()) >= 0) {
            topStatus = repoStatus; // parent is worse than children status
        }
        // Types declared at or after QUEUED return here, so the checks below only ever see types
        // declared before QUEUED.
        if (topStatus.getType().compareTo(RepositoryStatus.Type.QUEUED) >= 0) {//indexing statuses in progress, error, etc.
            return fixIndexingStatus(topStatus);
        }

        RepositoryStatus subRepoTop = allSubRepoStatuses.get(0); // top sub status
        RepositoryStatus subRepoLeast = allSubRepoStatuses.get(allSubRepoStatuses.size() - 1); // least severe sub status
        // Because the list is sorted, its ends bound it: both ends ERROR means every enabled child
        // is ERROR, while ERROR first and non-ERROR last means a mix.
        boolean allInError = subRepoTop.getType().equals(RepositoryStatus.Type.ERROR)
            && subRepoLeast.getType().equals(RepositoryStatus.Type.ERROR);
        boolean atLeastOneSuccessOneError = subRepoTop.getType().equals(RepositoryStatus.Type.ERROR)
            && !subRepoLeast.getType().equals(RepositoryStatus.Type.ERROR);

        if (allInError) {//all errors
            return subRepoTop;
        } else if (atLeastOneSuccessOneError) {//at least one success and at least one error
            // Example: children ERROR and UPDATED give a WARNING carrying the ERROR child's
            // message instead of failing the whole group.
            return new RepositoryStatus(RepositoryStatus.Type.WARNING, subRepoTop.getErrorMessage());
        }

        if (topStatus.getType() == RepositoryStatus.Type.WARNING) { //top WARNING
            return topStatus;
        }

        // A not-indexed parent, or children that are all NOT_INDEXED, keep NOT_INDEXED. A mix such
        // as NOT_INDEXED plus UPDATED becomes a WARNING labelled with NOT_INDEXED's localized
        // text.
        if (topStatus.getType() == RepositoryStatus.Type.NOT_INDEXED) {
            if (repoStatus.getType() == topStatus.getType()) { //parent not indexed
                return topStatus;
            }
            if (subRepoTop.getType() == RepositoryStatus.Type.NOT_INDEXED &&
                subRepoLeast.getType() == RepositoryStatus.Type.NOT_INDEXED) { //all not indexed
                return subRepoTop;
            }
            //when some repositories are not indexed yet
            return new RepositoryStatus(RepositoryStatus.Type.WARNING, i18nHelper.getText(topStatus.getType().getKey()));
        }

        return topStatus;
    }

    @Nonnull
    private static RepositoryStatus fixIndexingStatus(RepositoryStatus repoStatus) {
        // Only FETCHING and LUCENE_INDEXING collapse into INDEXING, keeping their message; every
        // other type is returned unchanged.
        return RepositoryStatus.Type.FETCHING == repoStatus.getType() ||
            RepositoryStatus.Type.LUCENE_INDEXING == repoStatus.getType() ?
            new RepositoryStatus(RepositoryStatus.Type.INDEXING, repoStatus.getErrorMessage())
            : repoStatus;
    }

    /**
     * Returns null when there are no error entries. Otherwise each error is written as message,
     * newline, details, blank line, so two errors give m1, d1, blank, m2, d2, blank.
     */
    @Nullable
    public static String getRepoLogs(GitManager repository) {
        final List<ReindexLogEntry> allErrors = new ArrayList<>();

        List<SingleGitManager> subRepos = repository.getRepositories();
        // For a plain repository the parent is also its only sub-repository, so adding its log
        // here would list each error twice. Aggregated parents add their own errors first.
        if (subRepos.size() != 1 || subRepos.get(0) != repository) {//exclude duplicate logs for a single repository
            repository.getRepositoryIndexingLog().stream().filter(ReindexLogEntry::isError).forEach(allErrors::add);
        }

        // Children follow in list order, and disabled ones are not filtered out here, unlike in
        // getRepoStatus.
        subRepos.stream()
            .map(GitManager::getRepositoryIndexingLog)
            .flatMap(Collection::stream)
            .filter(ReindexLogEntry::isError)
            .forEach(allErrors::add);

        if (allErrors.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (ReindexLogEntry entry : allErrors) {
            builder
                .append(entry.getMessage()).append("\n")
                .append(entry.getDetails()).append("\n\n");
        }

        return builder.toString();
    }

}
