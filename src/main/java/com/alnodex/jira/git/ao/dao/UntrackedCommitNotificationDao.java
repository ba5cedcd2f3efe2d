package com.alnodex.jira.git.ao.dao;

/**
 * Tracking is keyed by the pair of commit hash and commit time.
 */
public interface UntrackedCommitNotificationDao {

    void trackCommit(String commitHash, int commitTime);

    boolean isCommitTracked(String commitHash, int commitTime);

}
