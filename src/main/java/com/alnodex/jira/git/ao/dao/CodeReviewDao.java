package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.ao.model.ReviewCommentV2;

import java.util.Collection;
import java.util.List;

/**
 * DAO to CRUD code reviews.
 */
public interface CodeReviewDao {

  /**
   * Create a new pull request
   * @param fromRepoId repository where pull request is located
   * @param from       "from" ref
   * @param to         "to" ref
   * @param author     person who is responsible for this pull request
   * @param state      state (open/closed)
   */
  @SuppressWarnings("unused")
  PullRequestEntryV2 createRequest(long issueId, int fromRepoId, PullRequestEntryV2.ConfType fromType, String from, PullRequestEntryV2.ConfType toType, String to, String author, PullRequestEntryV2.State state);

  /**
   * Changes pull request state to CLOSED
   */
  void closeRequest(int requestId);

  /**
   * Changes pull request state to OPEN
   */
  void openRequest(int requestId);

  /**
   * Finds pull requests by repository id, refs and state
   */
  List<PullRequestEntryV2> findRequests(int repoId, PullRequestEntryV2.ConfType fromType, String from, PullRequestEntryV2.ConfType toType, String to, PullRequestEntryV2.State state);

  /**
   * Returns pull request with specified ID
   */
  PullRequestEntryV2 findRequestById(int pullRequestId);

  /**
   * Returns pull requests for the specified issue
   */
  List<PullRequestEntryV2> findRequestsForIssue(long issueId);

  /**
   * Returns pull requests for the specified issue and the specified state
   */
  List<PullRequestEntryV2> findRequestsForIssue(long issueId, PullRequestEntryV2.State state);

  /**
   * List all open requests.
   */
  List<PullRequestEntryV2> findAllOpenRequests();


  /**
   * Save comment for repo change in the given commit, on the given file and line numbers.
   *
   * @param pullRequestId    id of the pull request that this comment refers (can be null)
   * @param authorUsername   author of the comment
   * @param commentText      text of the comment
   * @param createdIssueId   id of the issue that this comment refers (can be null)
   * @param repositoryId     identifier of the repository, in which the comment will be left
   * @param commit           id of the commit the comment is left over
   * @param filePathInCommit name of the file the comment is left over
   * @param oldLineNum       line number for old revision
   * @param newLineNum       line number for new revision
   * @return saved comment
   */
  ReviewCommentV2 saveComment(Integer pullRequestId, String authorUsername, String commentText, Long createdIssueId, int repositoryId, String commit, String filePathInCommit, long oldLineNum, long newLineNum);

  /**
   * Returns false when no comment has this id, and true once it is deleted.
   */
  boolean deleteComment(int id);

  /**
   * Removes every comment of the repository, with or without a pull request.
   */
  void deleteCommentsByRepoId(int repoId);

  /**
   * Saves changes already made on the given entity; it never creates a comment.
   */
  void updateComment(ReviewCommentV2 comment);

  /**
   * Returns null when no comment has this id.
   */
  ReviewCommentV2 getComment(int id);

  /**
   * Matches the path in every repository and commit, oldest comment first.
   */
  List<ReviewCommentV2> listCommentsByFilename(String filePath);

  List<ReviewCommentV2> listCommentsByFilenameAndPullRequest(int pullRequestId, String filePathInPullRequestSource);

  /**
   * Comments of the pull request across all files, oldest first.
   */
  List<ReviewCommentV2> listCommentsByPullRequest(int pullRequestId);

  List<ReviewCommentV2> listCommentsByCommitId(String commitId);

  /**
   * An empty collection returns an empty list without querying. Large collections are still
   * answered in one query.
   */
  List<ReviewCommentV2> listCommentsByCommitIds(Collection<String> commitIds);

  List<ReviewCommentV2> listCommentsByFilenameAndCommitId(String commitId, String filePath);

  /**
   * Gets list of comments associated with the specified repository, commit and line number.
   *
   * @param repoId        repository id
   * @param commit        commit the comments should be associated with
   * @param filePathInCommit file path
   * @param oldLineNum    old line number
   * @param newLineNum    new line number
   * @return List of comments
   */
  List<ReviewCommentV2> listComments(int repoId, String commit, String filePathInCommit, long oldLineNum, long newLineNum);

  /**
   * Every stored comment, with no filter and no defined order.
   */
  List<ReviewCommentV2> listComments();

}
