/*
 * Declares the per-repository Git operations layered on GitManager: browsing directory trees at a
 * commit, tag or branch, resolving branches, tags, notes and refs, and walking commit history. It
 * also covers reading file content, line counts and diffs, fetching with credentials, and
 * computing tag topology. It exposes indexing bookkeeping as well, such as the last indexed ref
 * and commit date, persisted branch and tag data and the first commit. Finally it gives access to
 * the underlying JGit repository and an external repository API. Most methods are abstract; the
 * few defaults are a no-op, an empty result or a delegating overload.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.internal.InactiveRepositoryException;
import com.alnodex.jira.git.jiraservices.jobs.GitStatistics;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.indexer.revisions.NoteInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.tags.GitTag;
import com.alnodex.jira.git.services.tags.TagsTopology;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.CredentialsProvider;

public interface SingleGitManager extends GitManager {
    /**
     * Three variants list a directory's entries, located by a commit id, a tag name or a branch
     * name.
     */
    List<TreeItemInfo> getFilesOfDirectoryInCommit(final String commitId, final String directoryPath);

    List<TreeItemInfo> getFilesOfDirectoryInTag(final String tagName, final String directoryPath);

    List<TreeItemInfo> getFilesOfDirectoryInBranch(final String branchName, final String directoryPath);

    /**
     * Returns nothing, so its work reaches callers only through the passed file list or the
     * manager's own state.
     */
    void fillLastChangeCommits(final RevCommit commitRevWalk, final List<TreeItemInfo> files, final String directoryPath);

    Map<String, String> getTags();

    Map<String, String> getPersistedTags();

    boolean filterMergeRequest(MergeRequest mr);

    Map<String, GitTag> getTagsOfCommits(TagsTopology tagsTopology, Collection<RevisionInfoNoCommit> revisionsNoCommit, long timeOfFirstIndexedRootCommit);

    boolean calculateTagsTopology(boolean forceRecalculate);

    /**
     * Exposed for tests; the existing topology may be null, and the result is declared never null.
     */
    @VisibleForTesting
    @Nonnull
    TagsTopology.TagsTopologyCalcResult buildTagsTopology(@Nullable TagsTopology existingTopology, boolean forceRecalculate);

    void removeTagsTopology();

    Map<String, String> getBranches();

    Map<String, String> getBranchesByFilter(Predicate<String> filter);

    Map<String, String> getNoteNamespaces();

    RevCommit getMergeBase(String entry1, String entry2) throws IOException;

    /**
     * Two history queries by file path: one bounded by a start and an end commit, the other paged
     * by skip and count from a start commit.
     */
    Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromRev, RevCommit toRev, String filePath);

    Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromRev, String filePath, Integer skip, Integer count);

    /**
     * The only history query here that declares InactiveRepositoryException.
     */
    Collection<RevCommit> getLogEntries(String fromRev, String baseRev, String toRev) throws InactiveRepositoryException;

    RevCommit getLogEntryByBranch(String branchName);

    RevCommit getLogEntryByTag(String tagName);

    RevCommit getLogEntry(String commitId);

    RevCommit getLogEntry(String commitId, boolean suppressMissedRevisionWarning);

    RevCommit getLastCommit();

    Iterable<RevCommit> getDiffCommits(AnyObjectId from, AnyObjectId to);

    RevCommit getLastCommitForFile(RevCommit startCommit, String filePath);

    /**
     * Two fetch forms, one also taking a JGit ProgressMonitor; both take a CredentialsProvider and
     * may throw URISyntaxException or IOException.
     */
    boolean fetch(CredentialsProvider credentialsProvider) throws URISyntaxException, IOException;

    boolean fetch(ProgressMonitor progressMonitor, CredentialsProvider credentialsProvider) throws URISyntaxException, IOException;

    String getLastIndexedRef();

    void setLastIndexedRef(String ref);

    long getLastIndexedCommitDate();

    void setLastIndexedCommitDate(long date);

    /**
     * File reads by path and revision come in text, binary stream and line-count forms, each
     * declaring a broad Exception.
     */
    List<String> getFileContent(String path, String revision) throws Exception;

    InputStream getBinaryFileContent(String path, String revision) throws Exception;

    Integer getOnFlySshKeyId();

    void setOnFlySshKeyId(Integer keyId);

    List<DiffEntry> getFileDiffs(String revision);

    DiffResult getDiffsForRevision(String revision, Long contextLines) throws Exception;

    DiffResult getDiffsForFile(String revision, String fileName, Long contextLines) throws Exception;

    DiffResult getDiffsForRevisions(String revisionFrom, String revisionTo, boolean buildDiff) throws Exception;

    DiffResult getDiffsForRevisions(String revisionFrom, String revisionTo) throws Exception;

    DiffResult getDiffsForRevisionsAndFile(String revisionFrom, String revisionTo, String filePath) throws Exception;

    String getRefId(String refName) throws IOException;

    Long getLinesCount(String path, String revision) throws Exception;

    Set<String> getPersistedBranches();

    Map<String, CachedRepositoryInfo.BranchItem> getPersistedBranchInfos();

    void deleteBranchEntry(String branchName);

    boolean isChild(String parent, String child) throws IOException;

    /**
     * Returns nothing, so its result reaches the caller only through the passed collections.
     */
    void getBranchContains(ObjectId oid, Collection<String> remainingBranchNames, Collection<String> containingBranchNames) throws IOException;

    String getRefFullName(String refName);

    void addInitialCommit(String authorName, String authorEmail) throws IOException, GitAPIException;

    void gc() throws Exception;

    GitStatistics getRepositoryStatistic() throws GitAPIException;

    List<NoteInfo> getNotes();

    List<NoteInfo> findNoteByLogEntry(RevCommit commit);

    List<NoteInfo> findNoteByLogEntry(RevCommit commit, Map<String, String> allNoteRefs);

    List<String> getBranches(RevCommit commit);

    /**
     * The default does nothing, so implementations without this activation step need not override
     * it.
     */
    default void activateWithoutIndex() {}

    void updateDisableSslVerification();

    void updateMainBranch(Set<String> branches);

    boolean isObjectExists(String oid);

    /**
     * The default returns an immutable empty map and ignores the commits, so it never throws
     * despite the declared IOException.
     */
    default Map<String, String> getCommitsChangePath(Collection<RevCommit> commits) throws IOException {
        return Collections.emptyMap();
    }

    SingleGitManagerImpl.JGitRepositorySmartPtr getJGitRepository();

    /**
     * The default calls the token overload with null, so overriding the one-argument form governs
     * both.
     */
    default RepoApi getExternalRepoApi() {
        return getExternalRepoApi(null);
    }

    RepoApi getExternalRepoApi(UserPatView pat);

    @Nonnull
    String getFirstCommit();

    void updateFirstCommit(@Nonnull Map<String, String> allBranches);
}
