package com.alnodex.jira.git.services.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.GitManager;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Review operations used by the Code Review tab. CodeReviewService reads two null results in a set
 * way. A null OperationsStatusData from getOperationsStatus means no restriction. A null from
 * findOpenRequest means no open request exists for those refs.
 */
public interface ReviewManager {

    /**
     * @return new created pull request
     */
    PullRequestData createRequest(long issueId, int repoId, String fromRef, String toRef, ApplicationUser author);

    void closeRequest(int requestId);

    void closeRequestsForIssueIfRequired(Issue issue);

    /**
     * Close all requests of all JIRA issues if they have terminate status
     */
    void closeRequestsIfRequired();

    void openRequest(int requestId);

    /**
     * Find not merged pull request with specified parameters
     * @return pull request
     */
    PullRequestData findOpenRequest(int fromRepoId, String from, String to);

    /**
     * @return pull request by request id
     */
    PullRequestData getRequestById(int requestId);

    /**
     * Get all pull requests for the issue.
     */
    List<PullRequestData> getRequestsForIssue(Issue issue);

    PullRequestData getOpenRequestForIssue(long issueId);

    /**
     * @return operations supported now
     */
    OperationsStatusData getOperationsStatus(PullRequestData request, String issueKey, Integer repoId, String fromRef, String toRef);

    /**
     * Get status of possible (supported) operations.
     * Defines what can be done with the request.
     */
    OperationsStatusData getOperationsStatus(PullRequestData request);


    /**
     * CodeReviewService uses this overload to check the repository of a stored request.
     */
    boolean isCodeReviewAllowed(int repoId);

    /**
     * CodeReviewService uses this overload while picking a default repository for the tab. It
     * passes a SingleGitManager.
     */
    boolean isCodeReviewAllowed(GitManager gitManager);

    /**
     * Edit comment logic
     * @param request - used to build the code link
     */
    void editComment(int commentId, String text, String baseCommitIdToBuildDiff, ApplicationUser user, HttpServletRequest request);

    void deleteComment(int commentId, ApplicationUser loggedInUser);

    void deleteComments(int repoId, ApplicationUser loggedInUser);


    /**
     * Add a new comment in DB.
     */
    CommentData createComment(
            Integer requestId,
            int repoId,
            String commitId,
            String baseCommitId,
            String text,
            String filename,
            long oldLineNumber,
            long newLineNumber,
            boolean isNewIssue, // also create a sub-task of the context issue
            ApplicationUser commentAuthor,
            HttpServletRequest request,
            String contextIssueKey,
            String branchNameForEmailNotification);

    List<CommentData> findCommentsByRevision(String commitHash);

    List<CommentData> findCommentsByRevisions(Collection<String> commitHashes);

    List<CommentData> findCommentsByRevisionAndFile(String commitHash, String fileName);

    /**
     * Return all comments for the concrete pull request.
     */
    List<CommentData> findCommentsByPullRequest(PullRequestData pullRequest);

    List<CommentData> findCommentsByPullRequest(int pullRequestId);

    List<CommentData> findCommentsByPullRequestAndFile(int pullRequestId, String fileName);

}
