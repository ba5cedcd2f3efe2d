package com.alnodex.jira.git.services.indexer.pullrequests;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

/**
 * Fetches the merge and pull requests of a repository from its hosting service and stores them.
 */
public interface MergeRequestRetriever {

    /**
     * Whether a merge request seen by the retriever is new or changed; passed to script and
     * automation triggers.
     */
    enum MergeRequestTriggerState {
        PULL_REQ_CREATED,
        PULL_REQ_UPDATED
    }

    void updateMergeRequests(SingleGitManager singleGitManager);

    /**
     * Makes the next update a full one.
     */
    void resetMergeRequests(int repoId);

    void removeMergeRequests(int repoId);
}
