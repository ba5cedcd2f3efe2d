/*
 * REST resource that serves pull-request data for a code review of one repository.
 * getPullRequestInfo passes the query parameters to a CompareActionRequestHandler and asks it to
 * validate them against the permission managers. If validation passes, it runs the handler and
 * returns its pull-request info. The outcome always goes back as an HTTP 200 JSON map whose
 * "success" flag and "error" text carry any failure. The resource passes itself to the handler as
 * the RedirectAware, and its redirect callback does nothing.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.compare.CompareActionRequestHandler;
import com.alnodex.jira.git.services.gitviewer.compare.RedirectAware;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ("/codereview")
public class CodereviewResource implements RedirectAware {

	private static final Logger log = LoggerFactory.getLogger(CodereviewResource.class);

	private final IssueService issueService;
	private final MultipleGitRepositoryManager multipleGitRepositoryManager;
	private final GitPluginPermissionManager permissionManager;
	private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
	private final GitKrakenUtils gitKrakenUtils;
	private final I18nHelper i18n;
	private final UserRepoHistoryManager userRepoHistoryManager;
	protected final ReviewManager reviewManager;

	// Injected by JAX-RS per request, and its context path is passed into the handler when
	// getPullRequestInfo builds it.
	@Context
	ServletContext context;

	public CodereviewResource(IssueService issueService, ReviewManager reviewManager,
	                          MultipleGitRepositoryManager multipleGitRepositoryManager,
	                          GitPluginPermissionManager permissionManager,
	                          GitRepositoryPermissionManager gitRepositoryPermissionManager,
	                          GitKrakenUtils gitKrakenUtils,
	                          I18nHelper i18n,
	                          UserRepoHistoryManager userRepoHistoryManager) {
		this.issueService = issueService;
		this.reviewManager = reviewManager;
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.permissionManager = permissionManager;
		this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
		this.gitKrakenUtils = gitKrakenUtils;
		this.i18n = i18n;
		this.userRepoHistoryManager = userRepoHistoryManager;
	}

	/**
	 * Prepare data required to create a pull request.
	 *
	 * @param issueKey      Issue key.
	 * @param repoId        Repository id
	 * @param baseBranchName Base branch name
	 * @param branchName    Branch name
	 * @param baseTagName   Base tag name
	 * @param tagName       Tag name
	 * @return Pull request data for code review template or error message
	 */
	@GET
	@Path ("/pullrequestinfo")
	@Produces ({MediaType.APPLICATION_JSON})
	public Response getPullRequestInfo(@QueryParam ("issueKey") String issueKey,
	                                   @QueryParam ("repoId") int repoId,
	                                   @QueryParam ("baseBranchName") String baseBranchName,
	                                   @QueryParam ("branchName") String branchName,
	                                   @QueryParam ("baseTagName") String baseTagName,
	                                   @QueryParam ("tagName") String tagName) {

		// Built fresh per request from the query parameters, so no compare state is shared between
		// calls.
		CompareActionRequestHandler repoActionRequestHandler = new CompareActionRequestHandler(
				gitKrakenUtils, multipleGitRepositoryManager, null, baseBranchName, baseTagName, issueKey, repoId, branchName, tagName, null,
				issueService, reviewManager, context.getContextPath());
		Map<String, Object> response = new HashMap<>();
		// Starts optimistic and is set to false on either failure branch below.
		response.put("success", true);

		// validate the parameters
		repoActionRequestHandler.validateParameters(multipleGitRepositoryManager, permissionManager, gitRepositoryPermissionManager, i18n);
		// Errors are joined under one localized heading, one per line, instead of failing the
		// request.
		if (!repoActionRequestHandler.getValidationErrors().isEmpty()) {
			StringBuilder errorsBuilder = new StringBuilder(i18n.getText("bbb.gp.codereview.pullreq-info.rest.error"));
			for (String error : repoActionRequestHandler.getValidationErrors()) {
				errorsBuilder.append("\n").append(error);
			}
			response.put("success", false);
			response.put("error", errorsBuilder.toString());
		} else {
			try {
				// Runs only after validation found no errors. An exception here is turned into an
				// error entry instead of propagating.
				repoActionRequestHandler.doExecute(permissionManager, userRepoHistoryManager, this);
				response.put("pullRequestInfo", repoActionRequestHandler.getPullRequestInfoData());
			} catch (Exception e) {
				log.error("Error processing parameters for PullRequest Info: {}", e.getMessage(), e);
				response.put("success", false);
				// The exception message is appended directly after the localized heading text.
				response.put("error", i18n.getText("bbb.gp.codereview.pullreq-info.rest.error") + e.getMessage());
			}
		}

		// Even failures return 200, so clients must read "success" and "error" rather than the
		// HTTP status.
		return Response.ok(response).build();
	}

	// Passed to the handler as its RedirectAware. A JSON endpoint has nothing to redirect, so this
	// is left empty.
	@Override
	public void processRedirect() throws IOException {
		// do nothing
	}
}
