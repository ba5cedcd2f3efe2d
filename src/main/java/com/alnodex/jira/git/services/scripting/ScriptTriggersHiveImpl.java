/*
 * Runs user scripts registered with ScriptService when repository events happen: smart commit
 * commands, author-to-user resolution, indexed commits, branch creation, update or deletion, and
 * merge request creation or update. Each process method looks up an executor by a group and a
 * script name. If none is found it returns false at once; otherwise it builds a fresh map of named
 * parameters, hands the map to the executor and returns true. Only smart commit scripts are looked
 * up under the smartcommit group, keyed by the command name; every other lookup uses an empty
 * group with a fixed script name. The timestamp methods ask ScriptService for executor timestamps
 * under the same names and run nothing.
 */
package com.alnodex.jira.git.services.scripting;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.model.ObjectRegistration;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestRetriever;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;
import com.alnodex.jira.git.utils.JGitUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptTriggersHiveImpl implements ScriptTriggersHive
{
    private static final Logger log = LoggerFactory.getLogger(ScriptTriggersHiveImpl.class);

    /**
     * This is a group name, not a script name: processSmartCommit pairs it with the command's own
     * name to find the executor.
     */
    public static final String SMART_COMMIT_SCRIPTS = "smartcommit";

    public static final String ON_COMMIT_SCRIPT = "on-commit";

    public static final String ON_USER_RESOLUTION_SCRIPT = "on-user-resolution";

    /**
     * The three branch names are chosen in processBranchUpdate and processBranchDeletion and all
     * run through processBranchScript, so their scripts receive the same parameter keys.
     */
    public static final String BRANCH_CREATED_SCRIPT = "on-branch-created";

    public static final String BRANCH_UPDATED_SCRIPT = "on-branch-updated";

    public static final String BRANCH_DELETED_SCRIPT = "on-branch-deleted";

    public static final String MERGE_REQ_CREATED_SCRIPT = "on-merge-req-created";

    public static final String MERGE_REQ_UPDATED_SCRIPT = "on-merge-req-updated";

    private final ScriptService scriptService;

    public ScriptTriggersHiveImpl(ScriptService scriptService)
    {
        this.scriptService = scriptService;
    }

    @Override
    public boolean processSmartCommit(CommitCommands.CommitCommand command, ApplicationUser user, CommandsResults.CommandResult commandResult,
                                      MutableIssue issue, CommitCommands commands) throws ScriptException
    {
        // A null executor means no script is registered for this command name; the method then
        // returns false without building any parameters.
        ScriptExecutor executor = scriptService.getExecutorForName(SMART_COMMIT_SCRIPTS, command.getCommandName());

        if (executor != null)
        {
            Map<String, Object> params = new HashMap<>();

            params.put("command", command);
            params.put("commandResult", commandResult);
            params.put("user", user);
            params.put("issue", issue);

            // Commit data comes from the enclosing CommitCommands, not from the single command, so
            // every command of one commit sees the same revision, message, time and author.
            params.put("revision", commands.getRevision());
            params.put("commitComment", commands.getCommitComment());
            params.put("commitTime", JGitUtils.dateToUnixtime(commands.getCommitDate()));
            params.put("authorEmail", commands.getAuthorEmail());
            params.put("authorName", commands.getAuthorName());

            executor.execute(params);

            return true;
        }
        return false;
    }

    @Override
    public boolean processUserResolution(CommitCommands commands, UserResolutionResult result) throws ScriptException
    {
        ScriptExecutor executor = scriptService.getExecutorForName("", ON_USER_RESOLUTION_SCRIPT);

        if (executor != null)
        {
            Map<String, Object> params = new HashMap<>();

            params.put("revision", commands.getRevision());
            params.put("commitComment", commands.getCommitComment());
            params.put("commitTime", JGitUtils.dateToUnixtime(commands.getCommitDate()));
            params.put("authorEmail", commands.getAuthorEmail());
            params.put("authorName", commands.getAuthorName());

            // The caller's result object goes into the map as is and is never read back here, so
            // any change a script makes to it is seen only by the caller.
            params.put("resolutionResult", result);

            executor.execute(params);

            return true;
        }
        return false;
    }

    @Override
    public long getLogEntryScriptTimestamp()
    {
        // Reads the timestamp of the same on-commit script that processLogEntry runs, without
        // executing it.
        return scriptService.getExecutorTimestampForName("", ON_COMMIT_SCRIPT);
    }

    @Override
    public boolean processLogEntry(RevCommit logEntry, String branchName, SingleGitManager singleGitManager, CommitProcessor.CommitProperties properties) throws ScriptException
    {
        ScriptExecutor executor = scriptService.getExecutorForName("", ON_COMMIT_SCRIPT);

        if (executor != null) {
            Map<String, Object> params = new HashMap<>();

            // data required by script developers:
            params.put("revision", logEntry.getName());
            // The message goes through getLimitedMessage rather than being taken whole from the
            // RevCommit.
            params.put("commitComment", JGitUtils.getLimitedMessage(logEntry));
            // RevCommit.getCommitTime gives whole seconds since the epoch as an int; the smart
            // commit and resolution paths instead convert a Date through JGitUtils.
            params.put("commitTime", logEntry.getCommitTime());
            params.put("authorEmail", logEntry.getAuthorIdent().getEmailAddress());
            params.put("authorName", logEntry.getAuthorIdent().getName());

            params.put("branchName", branchName);

            params.put("commitProperties", properties);

            executor.execute(params);

            return true;
        }

        return false;
    }

    /**
     * Shared by branch creation, update and deletion: scriptName picks which script runs, and the
     * remaining arguments fill the map.
     */
    private boolean processBranchScript(@Nonnull String branchName, @Nullable String oldBranchId, @Nonnull String newBranchId, @Nonnull SingleGitManager singleGitManager, @Nonnull String scriptName) throws ScriptException {
        log.debug("Preparing to execute script '{}'.", scriptName);
        ScriptExecutor executor = scriptService.getExecutorForName("", scriptName);

        if (executor != null) {
            Map<String, Object> params = new HashMap<>();

            // data required by script developers:
            params.put("branchName", branchName);
            // Revision keys are added only when non-empty, so scripts must allow for their
            // absence. For example, a null old id with a non-empty new id yields only revision,
            // while a deletion passes an empty new id and so gets only oldRevision.
            if (StringUtils.isNotEmpty(oldBranchId)) {
                params.put("oldRevision", oldBranchId);
            }
            if (StringUtils.isNotEmpty(newBranchId)) {
                params.put("revision", newBranchId);
            }

            // These five repository keys match the ones processMergeRequest sends, so branch and
            // merge request scripts read repository data the same way.
            params.put("repositoryId", singleGitManager.getId());
            params.put("repositoryGroup", singleGitManager.getGroup());
            params.put("repositoryName", singleGitManager.getDisplayName());
            params.put("repositoryFullName", singleGitManager.getFullDisplayName());
            params.put("repositoryOrigin", singleGitManager.getOrigin());

            // The whole map, including repository origin and revisions, is written to the debug
            // log.
            log.debug("Executing script '{}' with the next context: {}", scriptName, params);
            executor.execute(params);
            log.debug("Executor for script '{}' is finished.", scriptName);

            return true;
        }

        log.debug("Can't find an executor for script '{}'.", scriptName);
        return false;
    }

    @Override
    public long getMergeRequestScriptTimestamp()
    {
        long pullreqCreatedScript = scriptService.getExecutorTimestampForName("", MERGE_REQ_CREATED_SCRIPT);
        long pullreqUpdatedScript = scriptService.getExecutorTimestampForName("", MERGE_REQ_UPDATED_SCRIPT);
        // Returns the smaller of the two timestamps; for example, 100 for the created script and
        // 250 for the updated one gives 100.
        return Math.min(pullreqCreatedScript, pullreqUpdatedScript);
    }

    @Override
    public boolean processMergeRequest(@Nullable JSONObject oldPullreqJson, @Nonnull JSONObject pullreqJson, SingleGitManager singleGitManager, MergeRequestRetriever.MergeRequestTriggerState state) throws ScriptException
    {
        // Only PULL_REQ_CREATED selects the created script; any other state, including null, runs
        // the updated script.
        String scriptName = (state == MergeRequestRetriever.MergeRequestTriggerState.PULL_REQ_CREATED) ?
                MERGE_REQ_CREATED_SCRIPT : MERGE_REQ_UPDATED_SCRIPT;

        ScriptExecutor executor = scriptService.getExecutorForName("", scriptName);

        if (executor != null) {
            Map<String, Object> params = new HashMap<>();

            // data required by script developers:
            params.put("oldPullreqJson", oldPullreqJson != null ? oldPullreqJson : "");
            params.put("pullreqJson", pullreqJson);

            params.put("repositoryId", singleGitManager.getId());
            params.put("repositoryGroup", singleGitManager.getGroup());
            params.put("repositoryName", singleGitManager.getDisplayName());
            params.put("repositoryFullName", singleGitManager.getFullDisplayName());
            params.put("repositoryOrigin", singleGitManager.getOrigin());

            executor.execute(params);
            return true;
        }

        return false;
    }

    @Override
    public boolean processBranchUpdate(@Nonnull String branchName, @Nullable String oldBranchId, @Nonnull String newBranchId, @Nonnull SingleGitManager singleGitManager, @Nonnull ObjectRegistration.UpdateState updateState) throws ScriptException {
        // OBJECT_UPDATE runs the updated script; every other UpdateState runs the created script.
        return processBranchScript(branchName, oldBranchId, newBranchId, singleGitManager,
                (updateState == ObjectRegistration.UpdateState.OBJECT_UPDATE) ? BRANCH_UPDATED_SCRIPT : BRANCH_CREATED_SCRIPT);
    }

    @Override
    public boolean processBranchDeletion(@Nonnull String branchName, @Nullable String oldBranchId, SingleGitManager singleGitManager) throws ScriptException {
        // The empty new id makes processBranchScript leave out the revision key, so the deletion
        // script sees only oldRevision, and only when that is non-empty.
        return processBranchScript(branchName, oldBranchId, "", singleGitManager, BRANCH_DELETED_SCRIPT);
    }
}
