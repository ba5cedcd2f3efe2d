/*
 * Implements CodeReviewDao on ActiveObjects, storing pull requests as PullRequestEntryV2 rows and
 * review comments as ReviewCommentV2 rows. Creates pass a map of column names to values to
 * ao.create. Reads build Query objects with positional ? parameters and wrap the returned arrays
 * with Arrays.asList, so callers get fixed-size lists. Every Query-based comment listing orders by
 * COMMENT_TIME ascending, and both issue-based pull request listings order by CREATE_TIME
 * ascending. State changes load the entity through findRequestById, set the state, then call save.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.ao.model.ReviewCommentV2;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

/**
 * Simple dao to CRUD code reviews.
 */
public class CodeReviewDaoImpl implements CodeReviewDao {
    /**
     * Single ActiveObjects handle used for every read and write; the class keeps no other state.
     */
    private final ActiveObjects ao;

    public CodeReviewDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public PullRequestEntryV2 createRequest(long issueId, int fromRepoId, PullRequestEntryV2.ConfType fromType, String from, PullRequestEntryV2.ConfType toType, String to, String author, PullRequestEntryV2.State state) {
        // Keys are database column names and CREATE_TIME is stamped with the current time.
        // ImmutableMap.Builder rejects null values, so a null ref, type, state or author throws
        // NullPointerException before anything is created.
        ImmutableMap.Builder<String, Object> parameters = ImmutableMap.<String, Object>builder()
                .put("CREATE_TIME", new Date())
                .put("ISSUE_ID", issueId)
                .put("REPO_ID", fromRepoId)
                .put("FROM_TYPE", fromType)
                .put("FROM_REF", from)
                .put("TO_TYPE", toType)
                .put("TO_REF", to)
                .put("STATE", state)
                .put("AUTHOR", author);

        return ao.create(PullRequestEntryV2.class, parameters.build());
    }

    @Override
    public void closeRequest(int requestId) {
        // An unknown id is a silent no-op; the new state is only persisted by the explicit save()
        // call.
        PullRequestEntryV2 request = findRequestById(requestId);
        if (request == null)
            return;
        request.setState(PullRequestEntryV2.State.CLOSED);
        request.save();
    }

    @Override
    public void openRequest(int requestId) {
        // Same as closeRequest but sets OPEN.
        PullRequestEntryV2 request = findRequestById(requestId);
        if (request == null)
            return;
        request.setState(PullRequestEntryV2.State.OPEN);
        request.save();
    }

    @Override
    public List<PullRequestEntryV2> findRequests(int repoId, PullRequestEntryV2.ConfType fromType, String from, PullRequestEntryV2.ConfType toType, String to, PullRequestEntryV2.State state) {
        // Exact match on all six columns with none optional; the results carry no ordering.
        Query query = Query.select().where("REPO_ID = ? AND FROM_TYPE = ? AND " +
                "FROM_REF = ? AND TO_TYPE = ? AND " +
                "TO_REF = ? AND STATE = ?", repoId, fromType, from, toType, to, state);
        PullRequestEntryV2[] result = ao.find(PullRequestEntryV2.class, query);
        return Arrays.asList(result);
    }

    @Override
    public PullRequestEntryV2 findRequestById(int requestId) {
        // closeRequest, openRequest and deleteComment treat a null result from this lookup as not
        // found.
        return ao.get(PullRequestEntryV2.class, requestId);
    }

    @Override
    public List<PullRequestEntryV2> findRequestsForIssue(long issueId) {
        Query query = Query.select().where("ISSUE_ID = ?", issueId).order("CREATE_TIME ASC");
        PullRequestEntryV2[] result = ao.find(PullRequestEntryV2.class, query);
        return Arrays.asList(result);
    }

    @Override
    public List<PullRequestEntryV2> findRequestsForIssue(long issueId, PullRequestEntryV2.State state) {
        Query query = Query.select().where("ISSUE_ID = ? AND STATE = ?", issueId, state).order("CREATE_TIME ASC");
        PullRequestEntryV2[] result = ao.find(PullRequestEntryV2.class, query);
        return Arrays.asList(result);
    }

    @Override
    public List<PullRequestEntryV2> findAllOpenRequests() {
        // Matches OPEN requests across all issues and repositories, unordered.
        Query query = Query.select().where("STATE = ?", PullRequestEntryV2.State.OPEN);
        PullRequestEntryV2[] result = ao.find(PullRequestEntryV2.class, query);
        return Arrays.asList(result);
    }

    @Override
    public ReviewCommentV2 saveComment(Integer pullRequestId, String authorUsername, String commentText, Long createdIssueId, int repositoryId, String commit, String filePathInCommit, long oldLineNum, long newLineNum) {
        // COMMENT_TIME is stamped with the current time; line numbers are stored exactly as given.
        ImmutableMap.Builder<String, Object> parameters = ImmutableMap.<String, Object>builder()
                .put("AUTHOR", authorUsername)
                .put("COMMENT_TEXT", commentText)
                .put("COMMENT_TIME", new Date())
                .put("REPO_ID", repositoryId)
                .put("COMMIT", commit)
                .put("FILENAME", filePathInCommit)
                .put("OLD_LINE_NUMBER", oldLineNum)
                .put("NEW_LINE_NUMBER", newLineNum);
        // Optional links are added only when non-null because ImmutableMap.Builder refuses null
        // values, which leaves those columns unset on create.
        if (pullRequestId != null) {
            parameters.put("PULL_REQUEST_ID", pullRequestId);
        }
        if (createdIssueId != null) {
            parameters.put("CREATED_ISSUE_ID", createdIssueId);
        }
        return ao.create(ReviewCommentV2.class, parameters.build());
    }

    @Override
    public boolean deleteComment(int id) {
        // Returns false instead of throwing when no comment has that id, so callers can tell
        // whether anything was removed.
        ReviewCommentV2 comment = ao.get(ReviewCommentV2.class, id);
        if (comment == null) {
            return false;
        }
        ao.delete(comment);
        return true;
    }

    @Override
    public void deleteCommentsByRepoId(int repoId) {
        // Bulk delete by SQL condition, without loading the matching entities first.
        ao.deleteWithSQL(ReviewCommentV2.class, "REPO_ID = ?", repoId);
    }

    @Override
    public void updateComment(ReviewCommentV2 comment) {
        // Persists whatever setters the caller applied to the entity; this method changes nothing
        // itself.
        comment.save();
    }

    @Override
    public ReviewCommentV2 getComment(int id) {
        return ao.get(ReviewCommentV2.class, id);
    }

    @Override
    public List<ReviewCommentV2> listCommentsByFilename(String filePath) {
        Query query = Query.select().where("FILENAME = ?", filePath).order("COMMENT_TIME ASC");
        return Arrays.asList(ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByFilenameAndPullRequest(int pullRequestId, String filePathInPullRequestSource) {
        Query query = Query.select().
                where("PULL_REQUEST_ID = ? AND FILENAME = ?", pullRequestId, filePathInPullRequestSource)
                .order("COMMENT_TIME ASC");
        return Arrays.asList(ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByPullRequest(int pullRequestId) {
        Query query = Query.select().where("PULL_REQUEST_ID = ?", pullRequestId).order("COMMENT_TIME ASC");
        return Arrays.asList(ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByCommitId(String commitId) {
        Query query = Query.select().where("COMMIT = ?", commitId).order("COMMENT_TIME ASC");
        return Arrays.asList(ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByCommitIds(Collection<String> commitIds) {
        // Returns early because an empty IN () list is not valid SQL.
        if (commitIds.isEmpty()) {
            return Collections.emptyList();
        }
        Query query;
        // Example: 3 ids give COMMIT IN (?, ?, ?); 1001 ids give 1001 COMMIT = ? terms joined by
        // OR. In both branches the ids are bound from toArray in the same iteration order that
        // generated the placeholders.
        if (commitIds.size() > 1000) {
            // large lists are expressed as OR conditions instead of a single IN list
            String placeholder = Joiner.on(" OR ").join(Iterables.transform(commitIds, Functions.constant("COMMIT = ?")));
            query = Query.select().where(placeholder, commitIds.toArray());
        } else {
            String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(commitIds, Functions.constant("?")));
            query = Query.select().where("COMMIT IN (" + placeholderCommaList + ")", commitIds.toArray());
        }
        // Ordering is applied after either where clause is chosen, so both branches sort by
        // comment time.
        query.order("COMMENT_TIME ASC");
        return Arrays.asList(ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByFilenameAndCommitId(String commitId, String filePath) {
        Query query = Query.select().where("COMMIT = ? AND FILENAME = ?", commitId, filePath).order("COMMENT_TIME ASC");
        return Arrays.asList(ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listComments(int repoId, String commit, String filePathInCommit, long oldLineNum, long newLineNum) {
        // The explicit Object[] packs the mixed int, String and long arguments for the varargs
        // where call; all five columns must match.
        Query query = Query.select().where("REPO_ID = ? AND COMMIT = ? AND FILENAME = ? AND OLD_LINE_NUMBER = ? AND NEW_LINE_NUMBER = ?",
                new Object[]{repoId, commit, filePathInCommit, oldLineNum, newLineNum}).order("COMMENT_TIME ASC");
        return Arrays.asList(ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listComments() {
        // Unfiltered and unordered: loads every ReviewCommentV2 row.
        return Arrays.asList(ao.find(ReviewCommentV2.class));
    }
}
