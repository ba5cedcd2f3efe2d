package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.SCRegistration;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks smart-commit processing per commit. A commit is identified by its revision together with
 * its revision time.
 */
public interface SmartCommitsDao {

    void registerCommit(String revision, Integer revisionTime, Integer repositoryId);

    /**
     * Removes the registration for this revision and time, if one exists.
     */
    void unregisterCommit(String revision, Integer revisionTime);

    /**
     * Records the outcome of the commit and stores each message as a separate error row.
     */
    void markCommitProcessed(SCRegistration commit, boolean hasIssues, boolean hasErrors, String[] messages);

    @Nonnull
    List<SCRegistration> getUnprocessedCommits();

    @Nullable
    SCRegistration getSmartCommit(String revision, Integer revisionTime);

    /**
     * Creates a record for a commit workflow by the given commit's data, but make this record of result as
     * {@link com.alnodex.jira.git.ao.model.SCRegistration.Result#IGNORED}.
     *
     * @param revisionTime
     * @param repositoryId
     */
    void ignoreCommit(String revision, Integer revisionTime, Integer repositoryId);

}
