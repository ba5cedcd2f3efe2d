package com.alnodex.jira.git.services.scripting;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.model.ObjectRegistration;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestRetriever;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.script.ScriptException;

import org.eclipse.jgit.revwalk.RevCommit;
import org.json.JSONObject;

/**
 * Entry points that run user scripts for Smart Commits, user resolution and repository automation.
 * Each processing method returns false when no script exists for it. The commit processor reads
 * getLogEntryScriptTimestamp as milliseconds since the epoch and divides it by 1000 before
 * comparing it with commit times in seconds, so implementations must return milliseconds.
 * Exceptions thrown from processLogEntry are caught and logged by that caller, so one failing
 * script does not stop indexing. For processBranchUpdate and processBranchDeletion, lastCommitId
 * may be null, while branchName and, for updates, oldCommitId are required. The
 * ObjectRegistration.UpdateState passed to processBranchUpdate is the place for state that must
 * survive between script calls.
 */
public interface ScriptTriggersHive {

    /**
     * Runs a Smart-Commit script from a commit.
     *
     * @param commitCommand     a commit command
     * @param user              a user from a commit author
     * @param jiraResult        results from Smart-Commit
     * @param issue             an issue from a commit
     * @param commitCommands    the list of all commit commands
     * @return  <code>true</code> if command is executed, <code>false</code> if does not exists
     * @throws ScriptException
     */
    boolean processSmartCommit(CommitCommands.CommitCommand commitCommand,
                            ApplicationUser user,
                            CommandsResults.CommandResult jiraResult,
                            MutableIssue issue,
                            CommitCommands commitCommands) throws ScriptException;

    /**
     * Runs a user-resolution script to evaluate a user takes from a commit or a merge request.
     *
     * @param commitCommands    the list of all commit commands
     * @param userResolutionResult      known user fields
     * @return  <code>true</code> if command is executed, <code>false</code> if does not exists
     * @throws ScriptException
     */
    boolean processUserResolution(CommitCommands commitCommands, UserResolutionResult userResolutionResult) throws ScriptException;

    // triggers for automation


    /**
     * @return  the commit script timestamp
     */
    long getLogEntryScriptTimestamp();

    /**
     *  Runs an automation javascript file on a commit when pushing.
     *
     * @param logEntry  the current commit
     * @param branchName    the affected branch
     * @param singleGitManager  a repository where a commit has been pushed
     * @param properties    the commit properties
     * @return          <code>true</code> if command is executed, <code>false</code> if does not exist
     * @throws ScriptException
     */
    boolean processLogEntry(RevCommit logEntry, String branchName, SingleGitManager singleGitManager, CommitProcessor.CommitProperties properties) throws ScriptException;

    /**
     * Runs an automation javascript file on adding/updating a branch.
     *
     * @param branchName    the affected branch
     * @param lastCommitId  the current commit a branch refers to
     * @param oldCommitId   the commit a branch refered to before updating
     * @param singleGitManager  a repository where a branch has been added/updated
     * @param updateState      An object that can store certain persistant state that is passed between calls to scripts
     *
     * @return          <code>true</code> if command is executed, <code>false</code> if does not exist
     * @throws ScriptException
     */
    boolean processBranchUpdate(@Nonnull String branchName, @Nullable String lastCommitId, @Nonnull String oldCommitId, @Nonnull SingleGitManager singleGitManager, @Nonnull ObjectRegistration.UpdateState updateState) throws ScriptException;

    /**
     * Runs an automation javascript file on deleting a branch.
     *
     * @param branchName    the affected branch
     * @param lastCommitId  the current commit a branch refers to
     * @param singleGitManager  a repository where a branch has been deleted
     *
     * @return          <code>true</code> if command is executed, <code>false</code> if does not exist
     * @throws ScriptException
     */
    boolean processBranchDeletion(@Nonnull String branchName, @Nullable String lastCommitId, SingleGitManager singleGitManager) throws ScriptException;

    /**
     * @return  the merge request script timestamp
     */
    long getMergeRequestScriptTimestamp();

    /**
     * Runs an automation javascript file on a merge request when merging.
     *
     * @param previousJson  the prevous merge request state
     * @param mergeRequest  a merge request to be merged
     * @param singleGitManager  a repository of the merge request
     * @param triggerState  the current trigger type
     * @return          <code>true</code> if command is executed, <code>false</code> if does not exist
     * @throws ScriptException
     */
    boolean processMergeRequest(@Nullable JSONObject previousJson, @Nonnull JSONObject mergeRequest, SingleGitManager singleGitManager, MergeRequestRetriever.MergeRequestTriggerState triggerState) throws ScriptException;

}
