package com.alnodex.jira.git.ao.dao;

/**
 * Tracking is keyed by the pair of commit hash and repository id.
 */
public interface UntrackedCommitNotificationDao {

    void trackCommit(String commitHash, int repositoryId);

    boolean isCommitTracked(String commitHash, int repositoryId);

}
