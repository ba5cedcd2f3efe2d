/*
 * Runs configured scripts on demand over REST, using input from the request or placeholder values.
 * Each endpoint checks admin access and then its required parameters. It looks up a ScriptExecutor
 * from ScriptService by type and name and builds a parameter map in which most omitted request
 * fields fall back to defaults, several of them taken from the current user. It then runs the
 * script and wraps the return value in a ScriptResultResponse. The smart-commit endpoint instead
 * judges success by errors the script records in a result object it shares with the script. No
 * state is kept between calls beyond the injected services.
 */
package com.alnodex.jira.git.rest.script;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.script.ScriptNotFoundException;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.scripting.ScriptExecutor;
import com.alnodex.jira.git.services.scripting.ScriptService;
import com.alnodex.jira.git.services.scripting.UserResolutionResult;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.LogUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/script")
public class ScriptResource {
	private static final Logger log = LoggerFactory.getLogger(ScriptResource.class);

	/**
	 * Used as the revision, and as the old revision for branch scripts, when a request omits one.
	 */
	private static final String NOREF = "0000000000000000000000000000000000000000";

	private final ScriptService scriptService;
	private final GitPluginPermissionManager gitPluginPermissionManager;
	private final IssueManager issueManager;

	public ScriptResource(final ScriptService scriptService,
	                      final GitPluginPermissionManager gitPluginPermissionManager,
	                      final IssueManager issueManager) {
		this.scriptService = scriptService;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
		this.issueManager = issueManager;
	}

	/**
	 * Runs the on-commit script for a commit described by the request; only commitComment is
	 * required. Example: a body holding just a commitComment runs with branch master, the default
	 * revision, the current time, and the caller's email and username as author.
	 */
	@Path("on-commit")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response runOnCommitScript(final RunOnCommitScriptRequest runOnCommitScriptRequest) throws ScriptException {
		if (!this.gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}

		if (null == runOnCommitScriptRequest || null == runOnCommitScriptRequest.getCommitComment()) {
			throw new MissingRequiredParameterException("commitComment");
		}

		final ScriptExecutor executor = this.scriptService.getExecutorForName("", "on-commit");
		// A null executor means no script is configured under this name, and it is reported as not
		// found rather than run.
		if (executor == null) {
			throw new ScriptNotFoundException("on-commit");
		}
		final Map<String, Object> params = new HashMap<>();
		params.put("commitComment", runOnCommitScriptRequest.getCommitComment());
		params.put("branchName", (runOnCommitScriptRequest.getBranchName() == null) ? "master" : runOnCommitScriptRequest.getBranchName());
		params.put("revision", (runOnCommitScriptRequest.getRevision() == null) ? NOREF : runOnCommitScriptRequest.getRevision());
		// The default converts the current time with JGitUtils.dateToUnixtime, so the script
		// always receives a commit time.
		params.put("commitTime", (runOnCommitScriptRequest.getCommitTime() == null) ? JGitUtils.dateToUnixtime(new Date()) : runOnCommitScriptRequest.getCommitTime());
		// The current user is fetched on every call, but it is read only when the request leaves
		// out the author email or name.
		final ApplicationUser user = this.gitPluginPermissionManager.getCurrentUser();
		params.put("authorEmail", (runOnCommitScriptRequest.getAuthorEmail() == null) ? user.getEmailAddress() : runOnCommitScriptRequest.getAuthorEmail());
		params.put("authorName", (runOnCommitScriptRequest.getAuthorName() == null) ? user.getUsername() : runOnCommitScriptRequest.getAuthorName());
		// When absent, a new CommitProperties object is built for this call with fixed flags
		// rather than being shared between requests.
		params.put("commitProperties", (runOnCommitScriptRequest.getCommitProperties() == null) ? new CommitProcessor.CommitProperties(false, true, false) : runOnCommitScriptRequest.getCommitProperties());

		final Object result = executor.execute(params);
		// A null script result still yields a 200 response, just with no scriptResult value.
		return Response.ok((result == null) ? new ScriptResultResponse() : new ScriptResultResponse(result)).build();
	}


	/**
	 * Runs a smart-commit script named by the path against one issue, as if a commit comment had
	 * carried the command; issueKey and commandArgument are required. The script reports problems
	 * by adding errors to the commandResult in its parameters, and any such error turns the call
	 * into an OperationException instead of a success response.
	 */
	@Path("smartcommit/{scriptName}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response runSmartCommitScript(
			@PathParam("scriptName")
			final String scriptName,
			final SmartCommit smartCommitProperties)
			throws ScriptException {
		if (!this.gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}

		if (null == scriptName) {
			throw new MissingRequiredParameterException("scriptName");
		}

		// A missing body is reported as a missing issueKey, because that check comes first.
		if (null == smartCommitProperties || null == smartCommitProperties.getIssueKey()) {
			throw new MissingRequiredParameterException("issueKey");
		}

		if (null == smartCommitProperties.getCommandArgument()) {
			throw new MissingRequiredParameterException("commandArgument");
		}

		final String scriptType = "smartcommit";
		final ScriptExecutor executor = this.scriptService.getExecutorForName(scriptType, scriptName);
		if (executor == null) {
			throw new ScriptNotFoundException(scriptType + "/" + scriptName);
		}

		final Map<String, Object> params = new HashMap<>();

		// The command name is the script name, and its argument list holds exactly one element,
		// the request's commandArgument.
		final CommitCommands.CommitCommand command = new CommitCommands.CommitCommand(smartCommitProperties.getIssueKey(), scriptName, Collections.singletonList(smartCommitProperties
				.getCommandArgument()));
		params.put("command", command);

		// Created here and handed to the script, so that this method can read back any errors the
		// script adds once execute returns.
		final CommandsResults.CommandResult commandResult = new CommandsResults.CommandResult();
		params.put("commandResult", commandResult);

		final ApplicationUser user = this.gitPluginPermissionManager.getCurrentUser();
		params.put("user", user);
		// The issue is looked up by key, but no check is made here that the key names an existing
		// issue.
		params.put("issue", this.issueManager.getIssueObject(smartCommitProperties.getIssueKey()));

		params.put("revision", (smartCommitProperties.getRevision() == null) ? NOREF : smartCommitProperties
				.getRevision());
		params.put("commitTime", (smartCommitProperties.getCommitTime() == null) ? JGitUtils.dateToUnixtime(new Date()) : smartCommitProperties
				.getCommitTime());
		// Without a commitComment, one is composed from the command. Example: issueKey TST-1,
		// script name resolve and argument Done give "TST-1 #resolve Done".
		params.put(
				"commitComment",
				(smartCommitProperties.getCommitComment() == null) ?
				(smartCommitProperties.getIssueKey() + " #" + command.getCommandName() + " " + smartCommitProperties
						.getCommandArgument()) : smartCommitProperties
						.getCommitComment());
		params.put("authorEmail", (smartCommitProperties.getAuthorEmail() == null) ? user.getEmailAddress()
				: smartCommitProperties.getAuthorEmail());
		params.put("authorName", (smartCommitProperties.getAuthorName() == null) ? user.getUsername() : smartCommitProperties
				.getAuthorName());

		// The return value is ignored, so only the errors recorded in commandResult decide the
		// response.
		executor.execute(params);

		// Every error is followed by a newline in the exception message. Example: errors "a" and
		// "b" give "a", newline, "b", newline.
		if (!commandResult.getErrors().isEmpty()) {
			final StringBuilder entityBuilder = new StringBuilder();
			for (final String error : commandResult.getErrors()) {
				entityBuilder.append(error).append('\n');
			}
			throw new OperationException(entityBuilder.toString());
		}
		return Response.ok(new ScriptResultResponse()).build();
	}


	/**
	 * The path pattern admits only on-user-resolution, so that literal is the script name looked
	 * up. The script gets a fresh UserResolutionResult among its parameters. When the script
	 * returns null, that object, with whatever the script wrote into it, is returned as the
	 * result.
	 */
	@Path("{scriptName: on-user-resolution}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response runUserResolutionScript(@PathParam("scriptName")
	                                        final String scriptName,
	                                        UserResolutionRequest userResolutionRequest) throws ScriptException {
		if (!this.gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}

		if (null == scriptName) {
			throw new MissingRequiredParameterException("scriptName");
		}

		final ScriptExecutor executor = this.scriptService.getExecutorForName("", scriptName);
		if (executor == null) {
			throw new ScriptNotFoundException(scriptName);
		}

		// A body of JSON null runs with the same defaults as an empty object.
		if (userResolutionRequest == null) {
			userResolutionRequest = new UserResolutionRequest();
		}
		final Map<String, Object> params = new HashMap<String, Object>();

		final UserResolutionResult resolutionResult = new UserResolutionResult();
		params.put("resolutionResult", resolutionResult);

		params.put("revision", (userResolutionRequest.getRevision() == null) ? NOREF : userResolutionRequest.getRevision());
		params.put("commitTime", (userResolutionRequest.getCommitTime() == null) ? JGitUtils.dateToUnixtime(new Date()) : userResolutionRequest.getCommitTime());
		// A fixed placeholder comment is used when none is given, so the script never sees a null
		// comment.
		params.put("commitComment", (userResolutionRequest.getCommitComment() == null) ? "Test commit comment" : userResolutionRequest.getCommitComment());
		final ApplicationUser user = this.gitPluginPermissionManager.getCurrentUser();
		params.put("authorEmail", (userResolutionRequest.getAuthorEmail() == null) ? user.getEmailAddress() : userResolutionRequest.getAuthorEmail());
		params.put("authorName", (userResolutionRequest.getAuthorName() == null) ? user.getUsername() : userResolutionRequest.getAuthorName());

		final Object result = executor.execute(params);
		return Response.ok((result == null) ? new ScriptResultResponse(resolutionResult) : new ScriptResultResponse(result)).build();
	}


	/**
	 * Serves the three branch trigger scripts chosen by the path pattern; the matched segment is
	 * both the script name and the executor looked up. Omitted fields get placeholders: branch
	 * master, the default revision for both new and old revision, repository id 1, and a
	 * placeholder repository name and origin.
	 */
	@Path("{scriptName: on-branch-created|on-branch-updated|on-branch-deleted}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response runBranchTriggerScript(
			@PathParam("scriptName")
			final String scriptName,
			RunOnBranchScriptRequest runOnBranchScriptRequest)
			throws ScriptException {
		// Logged before the admin check, so denied calls are logged at debug level too; the script
		// name passes through LogUtils.sanitizeUserData first.
		if (log.isDebugEnabled()) {
			log.debug("Triggered '{}' with arguments: {}", LogUtils.sanitizeUserData(scriptName), runOnBranchScriptRequest);
		}

		if (!this.gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}

		if (null == scriptName) {
			throw new MissingRequiredParameterException("scriptName");
		}

		final ScriptExecutor executor = this.scriptService.getExecutorForName("", scriptName);
		if (executor == null) {
			throw new ScriptNotFoundException(scriptName);
		}

		// A body of JSON null runs with the same defaults as an empty object.
		if (runOnBranchScriptRequest == null) {
			runOnBranchScriptRequest = new RunOnBranchScriptRequest();
		}
		final Map<String, Object> params = new HashMap<>();
		params.put("branchName", (runOnBranchScriptRequest.getBranchName() == null) ? "master" : runOnBranchScriptRequest.getBranchName());
		params.put("revision", (runOnBranchScriptRequest.getRevision() == null) ? NOREF : runOnBranchScriptRequest.getRevision());
		params.put("oldRevision", (runOnBranchScriptRequest.getOldRevision() == null) ? NOREF : runOnBranchScriptRequest.getOldRevision());
		params.put("repositoryId", (runOnBranchScriptRequest.getRepositoryId() == null) ? 1 : runOnBranchScriptRequest.getRepositoryId());
		params.put("repositoryName", (runOnBranchScriptRequest.getRepositoryName() == null) ? "repository" : runOnBranchScriptRequest.getRepositoryName());
		params.put("repositoryOrigin", (runOnBranchScriptRequest.getRepositoryOrigin() == null) ? "http://localhost/repository" : runOnBranchScriptRequest.getRepositoryOrigin());

		// Logged after defaults are applied, so the output shows exactly what the script receives.
		if (log.isDebugEnabled()) {
			log.debug("Executing '{}' with parameters: {}", LogUtils.sanitizeUserData(scriptName), params);
		}

		final Object result = executor.execute(params);
		return Response.ok((result == null) ? new ScriptResultResponse() : new ScriptResultResponse(result)).build();
	}


	/**
	 * Serves the merge-request created and updated scripts. When omitted, the new and old
	 * merge-request JSON both default to the same sample document, so a script comparing them sees
	 * no change unless the caller supplies at least one.
	 */
	@Path("{scriptName: on-merge-req-created|on-merge-req-updated}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response runMergeRequestTriggerScript(
			@PathParam("scriptName")
			final String scriptName,
			MergeRequestTrigger mergeRequestTriggerProperties)
			throws ScriptException {
		if (!this.gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}

		if (null == scriptName) {
			throw new MissingRequiredParameterException("scriptName");
		}

		final ScriptExecutor executor = this.scriptService.getExecutorForName("", scriptName);
		if (executor == null) {
			throw new ScriptNotFoundException(scriptName);
		}
		// A body of JSON null runs with the same defaults as an empty object.
		if (mergeRequestTriggerProperties == null) {
			mergeRequestTriggerProperties = new MergeRequestTrigger();
		}
		final Map<String, Object> params = new HashMap<String, Object>();
		// Passed to the script as a raw string and not parsed here. Its repositoryId of 1 matches
		// the repositoryId default set below.
		final String sampleJson = "{\"repoId\":\"1-1\",\"repositoryId\":1,\"targetBranch\":\"TST-1\",\"sourceBranch\":\"master\",\"requestId\":\"1\",\"requestState\":\"ACTIVE\",\"title\":\"TST-1: Merge master to TST-1\"}";
		params.put("pullreqJson", (mergeRequestTriggerProperties.getPullreqJson() == null) ? sampleJson : mergeRequestTriggerProperties.getPullreqJson());
		params.put("oldPullreqJson", (mergeRequestTriggerProperties.getOldPullreqJson() == null) ? sampleJson : mergeRequestTriggerProperties.getOldPullreqJson());
		params.put("repositoryId", (mergeRequestTriggerProperties.getRepositoryId() == null) ? 1 : mergeRequestTriggerProperties.getRepositoryId());
		params.put("repositoryName", (mergeRequestTriggerProperties.getRepositoryName() == null) ? "repository" : mergeRequestTriggerProperties.getRepositoryName());
		params.put("repositoryOrigin", (mergeRequestTriggerProperties.getRepositoryOrigin() == null) ? "http://localhost/repository" : mergeRequestTriggerProperties.getRepositoryOrigin());

		final Object result = executor.execute(params);
		return Response.ok((result == null) ? new ScriptResultResponse() : new ScriptResultResponse(result)).build();
	}
}
