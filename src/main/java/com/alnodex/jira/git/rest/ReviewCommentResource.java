/*
 * Serves the code review REST API under /review: creating, closing and reopening pull requests,
 * reporting pull-request operation status, and adding, editing, deleting and listing review
 * comments. Each handler gets the current user from GitPluginPermissionManager and checks read
 * access at issue, repository or global level. It then delegates to ReviewManager, or to
 * CodeReviewDao for listing. Pull-request handlers and list() report failures by throwing. The
 * comment create, edit and delete handlers catch known failures and return a map with an "error"
 * entry, so their clients must inspect the body. The three comment-creation endpoints differ only
 * in which createComment arguments they fill.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.comments.CommentData;
import com.alnodex.jira.git.services.comments.OperationsStatusData;
import com.alnodex.jira.git.services.comments.PullRequestData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/review")
public class ReviewCommentResource {
    /**
     * In this class only list() reads the DAO directly; every other operation goes through
     * reviewManager.
     */
    private final CodeReviewDao codeReviewDao;
    private final ReviewManager reviewManager;
    private final IssueManager issueManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;


    public ReviewCommentResource(CodeReviewDao codeReviewDao,
                                 ReviewManager reviewManager,
                                 IssueManager issueManager,
                                 GitPluginPermissionManager gitPluginPermissionManager,
                                 GitJiraUsersUtil gitJiraUsersUtil) {

        this.codeReviewDao = codeReviewDao;
        this.reviewManager = reviewManager;
        this.issueManager = issueManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
    }

    @POST
    @Path("/pull-requests")
    @Produces(MediaType.APPLICATION_JSON)
    public PullRequestData createPullRequest(@FormParam("issueKey") String issueKey,
                                             @FormParam("repoId") int repoId,
                                             @FormParam("fromRef") String from,
                                             @FormParam("toRef") String to) {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(issueKey, currentUser)) {
            throw new AccessDeniedException();
        }

        Issue issue = issueManager.getIssueObject(issueKey);
        if (issue == null) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
        }

        return reviewManager.createRequest(issue.getId(), repoId, from, to, currentUser);
    }

    @POST
    @Path("/pull-requests/close")
    @Produces({MediaType.APPLICATION_JSON})
    public Response closePullRequest(@FormParam("pullRequestId") int pullRequestId) {
        return closeRequest(pullRequestId);
    }

    @GET
    @Path("/pull-requests/close")
    @Produces({MediaType.APPLICATION_JSON})
    public Response closePullRequestInError(@QueryParam("pullRequestId") int pullRequestId) {
        return Response.status(405).build();
    }

    /**
     * Checks general read access for the caller, asks ReviewManager to close the request, and
     * answers 200 with an empty body.
     */
    private Response closeRequest(int pullRequestId) {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            throw new AccessDeniedException();
        }

        reviewManager.closeRequest(pullRequestId);
        return Response.ok().build();
    }

    @POST
    @Path("/pull-requests/open")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response openPullRequest(@FormParam("pullRequestId") int pullRequestId) {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            throw new AccessDeniedException();
        }

        reviewManager.openRequest(pullRequestId);
        return Response.ok().build();
    }

    @GET
    @Path("/pull-requests/status")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationsStatusData getPullRequestOperationsStatus(
            @QueryParam("pullRequestId") String pullRequestIdStr,
            @QueryParam("issueKey") String issueKey,
            @QueryParam("repoId") Integer repoId,
            @QueryParam("fromRef") String from,
            @QueryParam("toRef") String to) {

        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            throw new AccessDeniedException();
        }

        PullRequestData request = null;
        // The id arrives as a string so that an absent or blank value means there is no existing
        // pull request. In that case null is passed on with the issue key, repository and refs. A
        // non-blank value that is not numeric makes Integer.parseInt throw NumberFormatException.
        if (StringUtils.isNotBlank(pullRequestIdStr)) {
            request = reviewManager.getRequestById(Integer.parseInt(pullRequestIdStr));
        }

        return reviewManager.getOperationsStatus(request, issueKey, repoId, from, to);
    }

    @POST
    @Path("/comments/for-pull-request")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Object addCommentForPullRequest(@FormParam("comment") String comment,
                                           @FormParam("pullRequestId") int pullRequestId,
                                           @FormParam("newIssue") boolean isNewIssue,
                                           @FormParam("filename") String filename,
                                           @FormParam("repoId") int repoId,
                                           @FormParam("commitId") String commitId,
                                           @FormParam("oldLineNumber") long oldLineNumber,
                                           @FormParam("newLineNumber") long newLineNumber,
                                           @Context HttpServletRequest request) {

        // The map ends up holding exactly one entry, either "error" or "comment", and it is
        // returned as the JSON body in both cases.
        Map<String, Object> result = new HashMap<>();

        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // The repository check uses the repoId sent by the client, and that same id is passed to
        // createComment.
        if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            result.put("error", "Permissions denied");
            return result;
        }

        CommentData commentData = null;
        try {
            // This is the only creation path that passes a pull request id. The base revision,
            // issue key and last argument are null. Only GitPluginException and its subclasses
            // become error entries; any other exception propagates out of the handler.
            commentData = reviewManager.createComment(pullRequestId, repoId, commitId, null, comment, filename, oldLineNumber, newLineNumber, isNewIssue, currentUser, request, null, null);
        } catch (GitPluginException ex) {
            result.put("error", ex.getMessage());
            return result;
        }
        result.put("comment", commentData);

        return result;
    }

    @POST
    @Path("/comments/for-commit")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Object addCommentForCommit(@FormParam("comment") String comment,
                                      @FormParam("newIssue") boolean isNewIssue,
                                      @FormParam("filename") String filename,
                                      @FormParam("repoId") int repoId,
                                      @FormParam("commitId") String commitId,
                                      @FormParam("oldLineNumber") long oldLineNumber,
                                      @FormParam("newLineNumber") long newLineNumber,
                                      @FormParam("issueKey") String issueKey,
                                      @Context HttpServletRequest request) {

        Map<String, Object> result = new HashMap<>();

        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            result.put("error", "Permissions denied");
            return result;
        }

        // A new sub-issue needs a parent key: with newIssue=true, a null or "" issueKey is
        // rejected before ReviewManager is called. A key of only spaces passes, because isNotEmpty
        // does not trim.
        if (isNewIssue && !StringUtils.isNotEmpty(issueKey)) {
            result.put("error", "issueKey is required to create new sub issue");
            return result;
        }

        CommentData commentData = null;
        try {
            // A null pull request id marks a plain commit comment. The issue key is forwarded even
            // when isNewIssue is false.
            commentData = reviewManager.createComment(null, repoId, commitId, null, comment, filename, oldLineNumber, newLineNumber, isNewIssue, currentUser, request, issueKey, null);
        } catch (GitPluginException ex) {
            result.put("error", ex.getMessage());
            return result;
        }
        result.put("comment", commentData);

        return result;
    }

    @POST
    @Path("/comments/for-compare-2-commits")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Object addCommentForCompare(@FormParam("comment") String comment,
                                       @FormParam("newIssue") boolean isNewIssue,
                                       @FormParam("filename") String filename,
                                       @FormParam("repoId") int repoId,
                                       @FormParam("commitIdBranchName") String branchNameForEmailNotification,
                                       @FormParam("commitId") String revisionB,
                                       @FormParam("baseCommitId") String revisionA,
                                       @FormParam("oldLineNumber") long oldLineNumber,
                                       @FormParam("newLineNumber") long newLineNumber,
                                       @FormParam("issueKey") String issueKey,
                                       @Context HttpServletRequest request) {

        Map<String, Object> result = new HashMap<>();

        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            result.put("error", "Permissions denied");
            return result;
        }

        CommentData commentData = null;
        try {
            // revisionB comes from the commitId field and revisionA from baseCommitId, and they
            // are passed in that order. The commitIdBranchName field is forwarded only as the
            // final argument.
            commentData = reviewManager.createComment(null, repoId, revisionB, revisionA, comment, filename, oldLineNumber, newLineNumber, isNewIssue, currentUser, request, issueKey, branchNameForEmailNotification);
        } catch (GitPluginException ex) {
            result.put("error", ex.getMessage());
            return result;
        }
        result.put("comment", commentData);

        return result;
    }


    @DELETE
    @Path("/comments/{commentId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Object deleteComment(@PathParam("commentId") int commentId) {
        // On success the map stays empty, so the client sees {}. The current user is passed to
        // ReviewManager, which may itself throw AccessDeniedException; that is reported with the
        // same "Access denied" text as the global check above.
        Map<String, Object> result = new HashMap<>();

        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            result.put("error", "Access denied");
            return result;
        }

        try {
            reviewManager.deleteComment(commentId, currentUser);
        } catch (OperationException | WrongParameterValueException ex) {
            result.put("error", ex.getMessage());
        } catch (AccessDeniedException ex) {
            result.put("error", "Access denied");
        }

        return result;
    }

    @PUT
    @Path("/comments/{commentId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Object editComment(@PathParam("commentId") int commentId,
                              @FormParam("text") String text,
                              @FormParam("baseCommitId") String baseCommitIdToBuildDiff,
                              @Context HttpServletRequest request) {

        Map<String, Object> result = new HashMap<>();

        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            result.put("error", "Access denied");
            return result;
        }

        try {
            // Any OperationException or WrongParameterValueException keeps its own message, and
            // success again returns an empty map. baseCommitId and the servlet request are
            // forwarded unchanged.
            reviewManager.editComment(commentId, text, baseCommitIdToBuildDiff, currentUser, request);
        } catch (OperationException | WrongParameterValueException ex) {
            result.put("error", ex.getMessage());
        } catch (AccessDeniedException ex) {
            result.put("error", "Access denied");
        }

        return result;
    }

    @GET
    @Path("/comments")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<CommentData> list() {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            throw new AccessDeniedException();
        }

        // Every stored comment is loaded first, and then each one whose repository the user cannot
        // read is dropped. This means the per-repository check runs once per comment, while the
        // global check above only gates the call. Each remaining comment is converted with user
        // and issue lookups.
        return codeReviewDao.listComments().stream()
                .filter((comment) -> gitPluginPermissionManager.hasReadAccessByRepository(comment.getRepoId(), currentUser))
                .map((comment) -> CommentData.buildCommentData(comment, gitJiraUsersUtil, issueManager))
                .collect(Collectors.toList());
    }
}
