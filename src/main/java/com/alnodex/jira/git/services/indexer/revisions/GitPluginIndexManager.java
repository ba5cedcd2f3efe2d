package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.lucene.document.Document;

/**
 * Read and update access to the revision index. Lookups take the user they are performed for.
 */
public interface GitPluginIndexManager {
    /**
     * Gets lucene logEntries by {@code repoId} and {@code refName}.
     */
    List<Document> getByRepoAndRevision(int repoId, String refName) throws IOException;

    /**
     * Finds a single entry for one revision in one repository.
     */
    RevisionInfo getLogEntryByRepoAndRevision(int repoId, String revision, ApplicationUser loggedInUser) throws IOException;

    /**
     * limit caps the number of entries returned.
     */
    List<RevisionInfo> getLogEntriesByProject(Collection<String> projectIds, ApplicationUser loggedInUser, int limit) throws IndexException, IOException;

    List<RevisionInfo> getLogEntriesByVersion(Version version, ApplicationUser loggedInUser, int limit) throws IndexException, IOException;

    List<RevisionInfo> getLogEntriesByFilters(Collection<String> projectIds,
                                              Set<String> repoIds, Set<String> branches,
                                              Set<String> authors, Set<String> committers,
                                              ApplicationUser loggedInUser, int limit) throws IndexException, IOException;

    /**
     * Gets lucene revision infos by issues.
     */
    List<RevisionInfo> getLogEntriesByIssues(Collection<String> issueKeys, ApplicationUser searcher, boolean fillChangedFilesInfo) throws IndexException, IOException;

    /**
     * maxEntries caps the total and maxEntriesPerIssue caps each issue. limitReached is mutable so
     * the implementation can report back through it.
     */
    List<RevisionInfo> getLogEntriesByIssues(int repoId,
                                             Collection<String> issueKeys,
                                             ApplicationUser searcher,
                                             int maxEntries,
                                             int maxEntriesPerIssue,
                                             boolean skipMerges,
                                             MutableInt limitReached,
                                             boolean fillChangedFilesInfo) throws IOException;

    /**
     * Returns revision data without commit objects.
     */
    RevisionsIndexManager.RevisionInfoListContainer<RevisionInfoNoCommit> getRevisionInfoWithoutCommitByIssues(
            Collection<String> issueKeys, ApplicationUser searcher) throws IndexException, IOException;

    /**
     * Despite the name, this returns a RevisionInfoNoCommit rather than a boolean.
     */
    RevisionInfoNoCommit hasLogEntriesByIssue(Issue issue, ApplicationUser searcher) throws IndexException, IOException;

    RevisionInfoNoCommit hasLogEntriesByIssues(Collection<String> issueKeys, ApplicationUser searcher) throws IndexException, IOException;

    /**
     * Stores file information for one revision on one branch.
     */
    void setFilesInfoForRevision(int repoId, String revision, String branch, Collection<FileInfo> filesInfo) throws IOException;

    /**
     * Returns nothing, so results are written into the given entries.
     */
    void searchFileInfoAndFillLogEntries(List<RevisionInfo> logEntries) throws IndexException, IOException;
}
