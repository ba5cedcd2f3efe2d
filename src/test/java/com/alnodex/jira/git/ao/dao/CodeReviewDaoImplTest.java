/*
 * Tests CodeReviewDaoImpl against an H2-backed ActiveObjects in a fresh temporary folder for each
 * test, with the pull request and review comment tables migrated first. One test creates requests,
 * finds them by their ref fields, by id and by issue, and closes one. The other saves comments and
 * lists them by commit, by location and by pull request, then updates and deletes them, singly and
 * by repository.
 */
package com.alnodex.jira.git.ao.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2.ConfType;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2.State;
import com.alnodex.jira.git.ao.model.ReviewCommentV2;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.H2ActiveObjects;

class CodeReviewDaoImplTest {

    @TempDir
    Path home;

    private H2ActiveObjects ao;
    private CodeReviewDaoImpl dao;

    @BeforeEach
    void setUp() {
        // The tables are migrated before the DAO is built, so every DAO call finds its tables.
        ao = new H2ActiveObjects(home.resolve("ao").toString());
        ao.migrate(PullRequestEntryV2.class, ReviewCommentV2.class);
        dao = new CodeReviewDaoImpl(ao);
    }

    @AfterEach
    void tearDown() {
        ao.close();
    }

    @Test
    void requestsAreFoundByTheirFieldsAndClosed() {
        // Arguments: issue 7, repository 1, from branch "feature" to branch "master", author
        // "ann", state OPEN. The second request differs only in its from ref and author, so the
        // field lookup can match just one.
        PullRequestEntryV2 request = dao.createRequest(7L, 1, ConfType.BRANCH, "feature", ConfType.BRANCH, "master", "ann", State.OPEN);
        dao.createRequest(7L, 1, ConfType.BRANCH, "fix", ConfType.BRANCH, "master", "bob", State.OPEN);

        List<PullRequestEntryV2> found = dao.findRequests(1, ConfType.BRANCH, "feature", ConfType.BRANCH, "master", State.OPEN);
        assertEquals(1, found.size());
        assertEquals(request.getID(), found.get(0).getID());
        assertEquals("ann", found.get(0).getAuthor());
        assertEquals(7L, found.get(0).getIssueId());

        // Closing sets the state to CLOSED. After that, the open lookup for issue 7 returns only
        // "fix", the unfiltered one returns both, and one request is open in all.
        dao.closeRequest(request.getID());

        assertEquals(State.CLOSED, dao.findRequestById(request.getID()).getState());
        assertEquals(Arrays.asList("fix"), dao.findRequestsForIssue(7L, State.OPEN).stream()
                .map(PullRequestEntryV2::getFromRef).collect(Collectors.toList()));
        assertEquals(2, dao.findRequestsForIssue(7L).size());
        assertEquals(1, dao.findAllOpenRequests().size());
    }

    @Test
    void commentsAreListedByCommitsAndDeleted() {
        // Comments 1 and 2 are in repository 3, and comment 3 is in repository 4. Only the second
        // one has a pull request id (5) and a created issue id (42).
        ReviewCommentV2 first = dao.saveComment(null, "ann", "looks fine", null, 3, "c1", "a.txt", 1L, 2L);
        dao.saveComment(5, "bob", "why?", 42L, 3, "c2", "b.txt", 4L, 4L);
        dao.saveComment(null, "cid", "elsewhere", null, 4, "c3", "a.txt", 1L, 2L);

        assertEquals(Set.of("looks fine", "why?"), dao.listCommentsByCommitIds(Arrays.asList("c1", "c2")).stream()
                .map(ReviewCommentV2::getCommentText).collect(Collectors.toSet()));
        // Repository, commit, file and the two numbers together match only the first comment.
        assertEquals(1, dao.listComments(3, "c1", "a.txt", 1L, 2L).size());
        assertEquals(42L, dao.listCommentsByPullRequest(5).get(0).getCreatedIssueId());
        assertNull(dao.getComment(first.getID()).getPullRequestId());

        first.setCommentText("changed");
        dao.updateComment(first);
        assertEquals("changed", dao.getComment(first.getID()).getCommentText());

        assertTrue(dao.deleteComment(first.getID()));
        // The second delete of the same id returns false because the row is already gone.
        assertFalse(dao.deleteComment(first.getID()));
        // Removes the rest of repository 3 (comment c2), leaving only c3 from repository 4.
        dao.deleteCommentsByRepoId(3);
        assertEquals(Arrays.asList("c3"), dao.listComments().stream().map(ReviewCommentV2::getCommit).collect(Collectors.toList()));
    }
}
