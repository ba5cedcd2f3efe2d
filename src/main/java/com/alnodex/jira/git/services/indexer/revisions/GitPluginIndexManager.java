/*
 * Declares queries and updates over the plugin's revision index. Callers can fetch raw Lucene
 * documents or a RevisionInfo by repository and revision. They can list revisions by projects,
 * version, issues or user and issue filters, usually with a viewing user and a limit. They can
 * also check whether issues have revisions, and store or attach per-revision file information.
 * CommitIssueCollector's final task receives an implementation of this interface.
 */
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

public interface GitPluginIndexManager {
    /**
     * Gets lucene logEntries by {@code repoId} and {@code revision}.
     */
    List<Document> getByRepoAndRevision(int repoId, String revision) throws IOException;

    RevisionInfo getLogEntryByRepoAndRevision(int repoId, String revision, ApplicationUser loggedInUser) throws IOException;

    List<RevisionInfo> getLogEntriesByProject(Collection<String> projectKeys, ApplicationUser loggedInUser, int limit) throws IndexException, IOException;

    List<RevisionInfo> getLogEntriesByVersion(Version version, ApplicationUser loggedInUser, int limit) throws IndexException, IOException;

    /**
     * Takes separate allow and reject sets for user emails and for issue keys, in addition to
     * project keys and a limit.
     */
    List<RevisionInfo> getLogEntriesByFilters(Collection<String> projectKeys,
                                              Set<String> allowedUserEmails, Set<String> rejectedUserEmails,
                                              Set<String> allowedIssueKeys, Set<String> rejectedIssueKeys,
                                              ApplicationUser loggedInUser, int limit) throws IndexException, IOException;

    /**
     * Gets lucene revision infos by issues.
     */
    List<RevisionInfo> getLogEntriesByIssues(Collection<String> issueKeys, ApplicationUser searcher, boolean fillChangedFilesInfo) throws IndexException, IOException;

    /**
     * offset and limit select a page. total is mutable so the implementation can report the count
     * back through it.
     */
    List<RevisionInfo> getLogEntriesByIssues(int repoId,
                                             Collection<String> issueKeys,
                                             ApplicationUser searcher,
                                             int offset,
                                             int limit,
                                             boolean fillFilesInfo,
                                             MutableInt total,
                                             boolean sortByDesc) throws IOException;

    /**
     * The result comes wrapped in a container type nested in RevisionsIndexManager.
     */
    RevisionsIndexManager.RevisionInfoListContainer<RevisionInfoNoCommit> getRevisionInfoWithoutCommitByIssues(
            Collection<String> issueKeys, ApplicationUser searcher) throws IndexException, IOException;

    /**
     * Answers with a RevisionInfoNoCommit object rather than a boolean; hasLogEntriesByIssues is
     * the form that takes several issue keys.
     */
    RevisionInfoNoCommit hasLogEntriesByIssue(Issue issue, ApplicationUser searcher) throws IndexException, IOException;

    RevisionInfoNoCommit hasLogEntriesByIssues(Collection<String> issueKeys, ApplicationUser searcher) throws IndexException, IOException;

    /**
     * Stores file information and the commit message for one revision.
     */
    void setFilesInfoForRevision(int repoId, String revision, String commitMessage, Collection<FileInfo> filesInfo) throws IOException;

    /**
     * Returns nothing, so any file information found must be set on the passed entries themselves.
     */
    void searchFileInfoAndFillLogEntries(List<RevisionInfo> logEntries) throws IndexException, IOException;
}
