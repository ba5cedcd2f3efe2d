package com.alnodex.jira.git.services.indexer.pullrequests;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitIssueChange;
import com.alnodex.jira.git.services.indexer.revisions.IndexManager;
import com.alnodex.jira.git.services.integration.model.MergeRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The Lucene index of the merge requests stored for the repositories.
 */
public interface MergeRequestIndexManager extends IndexManager {

    /**
     * Indexes the merge requests of the repository stored since its last merge-request index date.
     */
    void updateMergeRequestIndex(SingleGitManager singleGitManager) throws IOException;

    /**
     * The merge requests linked to any of the issue keys that the user may see.
     */
    List<MergeRequest> getMergeRequestsForIssue(@Nonnull Set<String> issueKeys, ApplicationUser currentUser) throws IOException;

    /**
     * Applies issue key changes of commits to the merge requests of the repository.
     */
    void applyLatestCommitIssueChanges(Collection<CommitIssueChange> changes, int repoId) throws IOException;
}
