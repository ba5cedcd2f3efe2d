package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.automation.AutomationTriggersHive;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.lucene.document.Document;

/**
 * Query and update operations on the Lucene revisions index.
 */
public interface RevisionsIndexManager extends IndexManager {

    /**
     * Keeps the two sets as passed, so callers share them.
     */
    class IssuesData {
        private final Set<String> issueKeys;
        private final Set<String> issueIds;

        public IssuesData(final Set<String> issueKeys, final Set<String> issueIds) {
            this.issueKeys = issueKeys;
            this.issueIds = issueIds;
        }

        public Set<String> getIssueKeys() {
            return issueKeys;
        }

        public Set<String> getIssueIds() {
            return issueIds;
        }
    }

    /**
     * Holds the list as passed. notAllPermissions lets callers tell that some matches were hidden
     * from the user.
     */
    class RevisionInfoListContainer<T extends Revision> {
        public final List<T> revisionInfoList;
        /** True, if there are revisions that user has no access to. */
        public final boolean notAllPermissions;

        public RevisionInfoListContainer(final List<T> revisionInfoList,
                final boolean notAllPermissions) {
            this.revisionInfoList = revisionInfoList;
            this.notAllPermissions = notAllPermissions;
        }
    }

    /**
     * Retrieves one entry from the Lucene.
     *
     * @param repositoryId
     *            the repository id
     * @param revision
     *            commit hash
     * @return revision information
     */
    RevisionInfo getLogEntryByRepoAndRevision(int repositoryId, String revision,
            ApplicationUser user) throws IOException;

    /**
     * Unlike the other lookups, it takes no user and also declares IndexException.
     */
    IssuesData getRevisionIssuesByRepoAndRevision(int repositoryId, String revision)
            throws IndexException, IOException;

    /**
     * Retrieves a set of branches omitting duplicates.
     *
     * @param repositoryId
     *            the repository id
     * @return all branches
     */
    Set<String> getBranchesByRepository(int repositoryId) throws IOException;

    List<RevisionInfo> getLogEntriesByProject(Collection<String> projectKeys,
            ApplicationUser user, int maxResults) throws IOException;

    List<RevisionInfo> getLogEntriesByFilters(Collection<String> projectKeys, Set<String> allowedUserEmails,
            Set<String> rejectedUserEmails, Set<String> allowedIssueKeys, Set<String> rejectedIssueKeys, ApplicationUser user,
            int maxResults, Collection<Integer> disabledReposIds) throws IOException;

    List<RevisionInfo> getLogEntriesByVersion(Version version, ApplicationUser user,
            int maxResults) throws IOException;

    /**
     * Retrieves Git repository entries for a given set of issue keys.
     * @return revision information
     */
    RevisionInfoListContainer<RevisionInfo> getLogEntriesByIssues(Collection<String> issueKeys,
            ApplicationUser user) throws IOException;

    /**
     * An alternative to getLogEntriesByIssues() which returns revisions without commit objects.
     */
    RevisionInfoListContainer<RevisionInfoNoCommit> getLogEntriesByIssuesNoCommit(
            Collection<String> issueKeys, ApplicationUser user) throws IOException;

    /**
     * from and max select a page. total is a mutable holder, so the implementation can report a
     * count back through it.
     */
    List<RevisionInfo> getLogEntriesByIssueKeys(int repositoryId,
            Collection<String> issueKeys, ApplicationUser user, int from, int max,
            MutableInt total, boolean sortByDesc) throws IOException;

    /**
     * Overload without paging or a total holder, returning a Collection rather than a List.
     */
    Collection<RevisionInfo> getLogEntriesByIssueKeys(int repositoryId,
            Collection<String> issueKeys, ApplicationUser user, int max, boolean sortByDesc)
            throws IOException;

    /**
     * Check whether there are git revisions, associated with any of passed issue keys.
     * @return any revision info that has at least one associated issue key or null if there are no
     * associated revisions.
     */
    RevisionInfoNoCommit hasLogEntriesByIssues(Collection<String> issueKeys,
            ApplicationUser user) throws IOException;

    /**
     * Declares both IOException and IndexException, so callers must handle failures from either
     * layer.
     */
    void updateBranchIndex(int repoId, String branchName, Map<String, String> allBranches,
            SingleGitManager singleGitManager, Collection<CommitProcessor> processors,
            AutomationTriggersHive triggerHive, boolean initialIndex)
            throws IOException, IndexException;

    /**
     * Both parameters are final, so the implementation cannot reassign them.
     */
    void updateNotesIndex(final List<NoteInfo> notes,
            final SingleGitManager singleGitManager) throws IOException;

    /**
     * Applies the latest commit-issue changes of the repository to the issues index.
     * See CommitIssueChange class description for more info.
     */
    Collection<CommitIssueChange> applyLatestCommitIssueChanges(SingleGitManager singleGitManager,
            int operationFlags) throws IOException;

    /**
     * Through git revisions index retrieves issue keys and ids from specified branches.
     * @param branches branches from all repositories that are involved in current operation.
     * @return set of issue ids and keys.
     */
    IssuesData getIssueDataByBranches(final Set<String> branches) throws IOException;

    /**
     * Retrieves all unique issue keys from the index.
     *
     * @return unique keys
     */
    Set<String> getAllIssueKeys() throws IOException;

    /**
     * @param repoId
     *            the repository id
     * @param note
     *            the note to look up the associated commit for
     * @return information about the commit associated with the given note
     */
    RevisionInfoNoCommit getLogEntryByNote(final int repoId, final NoteInfo note)
            throws IOException;

    /**
     * Loads notes for commit from the index.
     */
    List<NoteInfo> getNotes(int repoId, String revision) throws IOException;

    /**
     * Returns raw Lucene documents rather than revision objects. The List type allows several per
     * repository and revision.
     */
    List<Document> getByRepoAndRevision(int repoId, String revision) throws IOException;
}
