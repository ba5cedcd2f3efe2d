package com.alnodex.jira.git.services.comments;

import com.alnodex.jira.git.action.diff.DiffAction;
import com.alnodex.jira.git.services.comments.reviewtab.CodeReviewService;
import com.alnodex.jira.git.services.comments.reviewtab.CodeReviewTabData;
import com.alnodex.jira.git.services.gitviewer.commits.CommitAction;
import com.alnodex.jira.git.services.gitviewer.compare.CompareDiffGitAction;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.util.UserManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.LICENCE;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.runBehindLicence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Code review over HTTP: review requests between branches, comments on the lines of a review, a commit
 * or a comparison (with a sub-task of the issue), the mails, the code-review tab and what closes a
 * review. The tab and the diff pages sit behind the licence check and run from the first call behind it.
 * <pre>
 * main     c0  DEMO-1  a.txt (line1..line20), gone.txt
 * feature  c1  DEMO-1  a.txt line5 changed;  c2 DEMO-2 b.txt added
 * fix      f1  DEMO-2  a.txt line10 fixed
 * tab      t1  TEST-2  a.txt line8 tab
 * moving   m1  DEMO-1  a.txt line5 moved, line12 changed; gone.txt g1 changed
 * lines    l1  DEMO-1  a.txt line5 new
 * done     d1  DEMO-3  a.txt line3 done
 * </pre>
 * (every branch starts at c0).
 */
class CodeReviewTest {

    private static final String REST = "/rest/gitplugin/1.0";

    private static Git git;
    private static int repoId;
    private static final Map<String, String> commits = new HashMap<>();

    @BeforeAll
    static void connect() throws Exception {
        TestHost.get();
        // Code review is switched on by its feature file in the plug-in's data folder, read once (as at a start).
        File feature = new File(component(JiraUtils.class).getPluginDataPathInsideJiraHome(), "furious-wombat.feature");
        feature.getParentFile().mkdirs();
        Files.createFile(feature.toPath());
        Field read = JiraUtilsImpl.class.getDeclaredField("isTestFileKeyPresent");
        read.setAccessible(true);
        read.set(component(JiraUtilsImpl.class), null);
        // Reviews are open while their issue is Open, In Progress or Reopened.
        assertEquals("{\"success\":true}", TestHost.call("POST", REST + "/global-settings", "admin", "application/json",
                "{\"enabledCodeComments\":true,\"showCodeReviewTab\":true,\"enablePullReqCreation\":true,"
                        + "\"codeReviewNeedsResolvedStatus\":false,\"codeReviewNeedsIssueStatusesIds\":[1,3,4]}").body);

        git = Indexing.repository("review", "first commit");
        commit("main", "c0", "DEMO-1 start", "a.txt", a(), "gone.txt", "g1\ng2\n");
        commit("feature", "c1", "DEMO-1 change line five", "a.txt", a(5, "line5 changed"));
        commit("feature", "c2", "DEMO-2 add b", "b.txt", "b1\nb2\n");
        commit("fix", "f1", "DEMO-2 fix line ten", "a.txt", a(10, "line10 fixed"));
        commit("tab", "t1", "TEST-2 line eight", "a.txt", a(8, "line8 tab"));
        commit("moving", "m1", "DEMO-1 move", "a.txt", a(5, "line5 moved", 12, "line12 changed"), "gone.txt", "g1 changed\ng2\n");
        commit("lines", "l1", "DEMO-1 lines", "a.txt", a(5, "line5 new"));
        commit("done", "d1", "DEMO-3 prepare", "a.txt", a(3, "line3 done"));
        git.checkout().setName("main").call();
        repoId = Indexing.connect("review", Indexing.path(git), "");
        Indexing.reindex(repoId, 0);
    }

    @AfterEach
    void logOut() throws Exception {
        TestActions.logIn(null);
    }

    /** a.txt: line1..line20, with the lines of the given numbers replaced by the texts that follow them. */
    private static String a(Object... changes) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            lines.add("line" + i);
        }
        for (int i = 0; i < changes.length; i += 2) {
            lines.set((Integer) changes[0 + i] - 1, (String) changes[i + 1]);
        }
        return String.join("\n", lines) + "\n";
    }

    /** Commits the files (path, content; null content deletes) as Alice on the branch, started at c0 if new. */
    private static void commit(String branch, String name, String message, String... files) throws Exception {
        boolean exists = git.getRepository().findRef("refs/heads/" + branch) != null;
        git.checkout().setName(branch).setCreateBranch(!exists).setStartPoint(exists ? null : commits.get("c0")).call();
        Path work = git.getRepository().getWorkTree().toPath();
        for (int i = 0; i < files.length; i += 2) {
            if (files[i + 1] == null) {
                Files.delete(work.resolve(files[i]));
            } else {
                Files.write(work.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        git.add().addFilepattern(".").call();
        git.add().setUpdate(true).addFilepattern(".").call();
        PersonIdent alice = new PersonIdent("Alice", "alice@example.com");
        RevCommit commit = git.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call();
        commits.put(name, commit.getName());
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }

    private static TestHost.Response post(String path, String user, String form) throws Exception {
        return TestHost.call("POST", REST + path, user, "application/x-www-form-urlencoded", form);
    }

    private static JSONObject json(TestHost.Response response) {
        assertEquals(200, response.status, response.body);
        return new JSONObject(response.body);
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Opens a review of the issue from one branch to another; answers its id. */
    private static int review(String issueKey, String from, String to) throws Exception {
        return json(post("/review/pull-requests", "alice", "issueKey=" + issueKey + "&repoId=" + repoId + "&fromRef=" + from
                + "&toRef=" + to)).getInt("id");
    }

    /** The message of the refusal to open the review. */
    private static String refusal(String issueKey, String from, String to) throws Exception {
        TestHost.Response response = post("/review/pull-requests", "alice", "issueKey=" + issueKey + "&repoId=" + repoId
                + "&fromRef=" + from + "&toRef=" + to);
        assertTrue(response.status >= 400, response.body);
        return new JSONObject(response.body).getString("message");
    }

    /** Posts a comment (to for-pull-request, for-commit or for-compare-2-commits) on the file's line; answers the answer. */
    private static JSONObject comment(String kind, String user, String commit, String file, int oldLine, int newLine,
            String text, String more) throws Exception {
        return json(post("/review/comments/" + kind, user, "repoId=" + repoId + "&commitId=" + commits.get(commit)
                + "&filename=" + file + "&oldLineNumber=" + oldLine + "&newLineNumber=" + newLine
                + (text == null ? "" : "&comment=" + enc(text)) + more));
    }

    /** The texts of the stored comments of these ids, over HTTP. */
    private static List<String> texts(int... ids) throws Exception {
        TestHost.Response response = TestHost.get(REST + "/review/comments", "bob");
        assertEquals(200, response.status, response.body);
        JSONArray all = new JSONArray(response.body);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            int id = all.getJSONObject(i).getInt("id");
            if (Arrays.stream(ids).anyMatch(wanted -> wanted == id)) {
                texts.add(all.getJSONObject(i).getString("text"));
            }
        }
        return texts;
    }

    private static File[] mails() {
        File[] mails = new File(component(JiraHome.class).getHomePath(), "mail").listFiles();
        return mails == null ? new File[0] : mails;
    }

    /** The mails sent after the first ones: "to: subject" and the body of each. */
    private static List<String> mailsAfter(int first) throws Exception {
        File[] all = mails();
        Arrays.sort(all);
        List<String> sent = new ArrayList<>();
        for (File file : Arrays.copyOfRange(all, first, all.length)) {
            try (InputStream in = new FileInputStream(file)) {
                MimeMessage mail = new MimeMessage(null, in);
                sent.add(mail.getRecipients(Message.RecipientType.TO)[0] + ": " + mail.getSubject());
                sent.add(((MimeMultipart) mail.getContent()).getBodyPart(0).getContent().toString());
            }
        }
        return sent;
    }

    @Test
    void aReviewIsRequestedClosedAndReopened() throws Exception {
        String dialog = "/codereview/pullrequestinfo?issueKey=DEMO-1&repoId=" + repoId + "&baseBranchName=main&branchName=feature";
        JSONObject info = json(TestHost.get(REST + dialog, "alice")).getJSONObject("pullRequestInfo");
        assertTrue(info.isNull("pullRequest") && info.getJSONObject("status").getBoolean("possibleToOpen"), info.toString());

        JSONObject review = json(post("/review/pull-requests", "alice", "issueKey=DEMO-1&repoId=" + repoId + "&fromRef=main&toRef=feature"));
        assertEquals("DEMO-1 main feature OPEN alice", review.getString("issueKey") + " " + review.getString("fromRef") + " "
                + review.getString("toRef") + " " + review.getString("state") + " " + review.getString("author"));
        int id = review.getInt("id");
        assertEquals(id, json(TestHost.get(REST + dialog, "alice")).getJSONObject("pullRequestInfo").getJSONObject("pullRequest").getInt("id"));
        // An open review has nothing in its way (no status).
        String status = REST + "/review/pull-requests/status?pullRequestId=" + id;
        assertEquals(204, TestHost.get(status, "bob").status);

        assertEquals(200, post("/review/pull-requests/close", "bob", "pullRequestId=" + id).status);
        assertTrue(json(TestHost.get(REST + dialog, "alice")).getJSONObject("pullRequestInfo").isNull("pullRequest"));
        assertTrue(json(TestHost.get(status, "bob")).getBoolean("possibleToOpen"));

        assertEquals(200, post("/review/pull-requests/open", "bob", "pullRequestId=" + id).status);
        assertEquals(204, TestHost.get(status, "bob").status);
    }

    @Test
    void anIssueHasOneOpenReviewAndSoHaveTwoBranches() throws Exception {
        int id = review("TEST-1", "fix", "feature");
        assertEquals("Issue TEST-1 already has an open pull request.", refusal("TEST-1", "feature", "fix"));
        // Another issue on the same two branches: the dialog names the open review.
        JSONObject status = json(TestHost.get(REST + "/review/pull-requests/status?issueKey=DEMO-2&repoId=" + repoId
                + "&fromRef=fix&toRef=feature", "alice"));
        assertFalse(status.getBoolean("possibleToOpen"));
        assertEquals(id, status.getInt("reasonPullRequestId"));
        assertEquals("The base branch and the compare branch must be different.", refusal("DEMO-2", "fix", "fix"));
        // DEMO-4 is resolved.
        String resolved = refusal("DEMO-4", "main", "fix");
        assertTrue(resolved.startsWith("The issue must be in one of these statuses: ") && resolved.contains("In Progress")
                && resolved.contains("Reopened"), resolved);
    }

    @Test
    void commentsOnTheLinesOfAReviewACommitAndAComparison() throws Exception {
        int review = review("DEMO-2", "main", "fix");
        int sent = mails().length;
        int onReview = comment("for-pull-request", "bob", "f1", "a.txt", 0, 10, "Why ten?", "&pullRequestId=" + review)
                .getJSONObject("comment").getInt("id");
        // Mailed to the watchers of the issues of the review's commits, but its author.
        List<String> mails = mailsAfter(sent);
        assertEquals("alice@example.com: [Git] Bob Brown commented on the review of main into fix DEMO-2", mails.get(0));
        assertEquals(2, mails.size());
        assertTrue(mails.get(1).contains("+\tline10 fixed") && mails.get(1).contains("<blockquote>Why ten?</blockquote>")
                && mails.get(1).contains("href=\"http://localhost:" + TestHost.get().getPort()
                + "/secure/GIJCompareDiffGit.jspa?pullRequestId=" + review + "#a.txt__10\""), mails.get(1));

        // A comment on a commit that opens a sub-task of the issue through the host's issue service.
        JSONObject onCommit = comment("for-commit", "bob", "c1", "a.txt", 0, 5, "Check line five", "&newIssue=true&issueKey=DEMO-1")
                .getJSONObject("comment");
        Issue subtask = component(IssueManager.class).getIssueObject(onCommit.getLong("issueId"));
        assertEquals("DEMO-1 Check line five bob", subtask.getParentObject().getKey() + " " + subtask.getSummary() + " "
                + subtask.getReporter().getName());
        assertTrue(onCommit.getString("issueLinkHtml").contains(">" + subtask.getKey() + "</a>"));

        int onCompare = comment("for-compare-2-commits", "alice", "c2", "b.txt", 0, 1, "Two lines?",
                "&baseCommitId=" + commits.get("c0") + "&commitIdBranchName=feature").getJSONObject("comment").getInt("id");

        assertEquals("{}", TestHost.call("PUT", REST + "/review/comments/" + onReview, "bob", "application/x-www-form-urlencoded",
                "text=Why+ten+at+all%3F").body);
        assertEquals("{}", TestHost.call("DELETE", REST + "/review/comments/" + onCompare, "alice", null, null).body);
        assertEquals(List.of("Why ten at all?", "Check line five"), texts(onReview, onCommit.getInt("id"), onCompare));
    }

    @Test
    void refusesACommentWithoutTextOffTheDiffOrOnAnotherUsersCommentAndShowsNoneOfAnUnreadableRepository() throws Exception {
        int stored = new JSONArray(TestHost.get(REST + "/review/comments", "bob").body).length();
        // Without text the store refuses the comment.
        assertEquals(500, post("/review/comments/for-commit", "bob", "repoId=" + repoId + "&commitId=" + commits.get("c2")
                + "&filename=b.txt&oldLineNumber=0&newLineNumber=1").status);
        // Line 1 of a.txt is not in the diff of c1 (its hunk starts at line 2).
        assertEquals("{\"error\":\"Wrong parameter value\"}", post("/review/comments/for-commit", "bob", "repoId=" + repoId
                + "&commitId=" + commits.get("c1") + "&filename=a.txt&oldLineNumber=1&newLineNumber=1&comment=One").body);
        assertEquals(stored, new JSONArray(TestHost.get(REST + "/review/comments", "bob").body).length());

        int mine = comment("for-commit", "alice", "c2", "b.txt", 0, 2, "Mine", "").getJSONObject("comment").getInt("id");
        assertEquals("{\"error\":\"Access denied\"}", TestHost.call("PUT", REST + "/review/comments/" + mine, "bob",
                "application/x-www-form-urlencoded", "text=Yours").body);
        assertEquals("{\"error\":\"Access denied\"}", TestHost.call("DELETE", REST + "/review/comments/" + mine, "bob", null, null).body);
        assertEquals(List.of("Mine"), texts(mine));

        // Bob's list leaves out the comments of a repository he can't read.
        try {
            assertEquals(200, TestHost.call("PUT", REST + "/repository", "admin", "application/json",
                    "{\"id\":" + repoId + ",\"global\":false,\"projectMappingIds\":[10001]}").status);
            assertEquals(List.of(), texts(mine));
        } finally {
            TestHost.call("PUT", REST + "/repository", "admin", "application/json", "{\"id\":" + repoId + ",\"global\":true}");
        }
    }

    @Test
    void theCodeReviewTabShowsTheReviewsAndTheirDiffTheConversations() throws Exception {
        int review = review("TEST-2", "main", "tab");
        comment("for-pull-request", "bob", "t1", "a.txt", 0, 8, "Why eight?", "&pullRequestId=" + review);
        String issuePage = TestHost.get("/browse/TEST-2", "alice").body;
        assertTrue(issuePage.contains("<h2>Git Code Review</h2>\n<div class=\"tab\" id=\"git-codereview-tabpanel\">\n<div>\n<p>"
                + LICENCE + "</p>"), issuePage);

        // Behind the licence check: the tab's data and its view.
        TestActions.logIn("alice");
        Issue issue = component(IssueManager.class).getIssueObject("TEST-2");
        CodeReviewTabData data = component(CodeReviewService.class).getData(issue, component(UserManager.class).getUserByName("alice"));
        assertEquals(repoId, data.getLastRepoId());
        Map<String, Object> context = new HashMap<>();
        context.put("data", data);
        String tab = TestHost.services().render("templates/plugins/git/issuetabpanels/codereview-view.vm", context);
        String diff = "/secure/GIJCompareDiffGit.jspa?repoId=" + repoId + "&amp;pullRequestId=" + review;
        assertTrue(tab.matches("(?s).*<tr><td>" + review + "</td><td>main</td><td>tab</td><td>OPEN</td><td>alice</td><td>[^<]+</td>"
                + "<td>1</td><td>1</td>\n<td><a href=\"[^\"]*" + diff.replace("?", "\\?") + "\">Diff</a>.*"), tab);

        // The review's diff, and the diff of its file with the comments on their lines.
        CompareDiffGitAction compare = TestActions.create(CompareDiffGitAction.class);
        compare.setRepoId(repoId);
        compare.setPullRequestId(review);
        assertEquals("success", runBehindLicence(compare));
        assertTrue(TestActions.render("templates/plugins/git/views/GIJCompareDiffGit.vm", compare).contains("&amp;path=a.txt&amp;pullRequestId="
                + review + "\">"));
        DiffAction file = TestActions.create(DiffAction.class);
        file.setRepoId(Integer.toString(repoId));
        file.setPath("a.txt");
        file.setPullRequestId(review);
        assertEquals("success", runBehindLicence(file));
        String page = TestActions.render("templates/plugins/git/views/diff.vm", file);
        assertTrue(page.contains("<pre>line8 tab</pre></td></tr>\n<tr><td colspan=\"3\"></td><td>Bob Brown: Why eight?</td></tr>"), page);
    }

    @Test
    void aCommentStaysOnItsLineWhileLinesComeAboveAndGoesWithItsLineOrFile() throws Exception {
        comment("for-commit", "alice", "m1", "a.txt", 0, 5, "Five moved", "");
        comment("for-commit", "alice", "m1", "a.txt", 0, 12, "Twelve changed", "");
        comment("for-commit", "alice", "m1", "gone.txt", 0, 1, "G one", "");
        commit("moving", "m2", "DEMO-1 more", "a.txt", "top1\ntop2\n" + a(5, "line5 moved", 12, "line12 again"), "gone.txt", null);

        TestActions.logIn("alice");
        DiffAction diff = TestActions.create(DiffAction.class);
        diff.setRepoId(Integer.toString(repoId));
        diff.setRevisionA(commits.get("c0"));
        diff.setRevisionB(commits.get("m2"));
        diff.setPath("a.txt");
        assertEquals("success", runBehindLicence(diff));
        String page = TestActions.render("templates/plugins/git/views/diff.vm", diff);
        // "line5 moved" is line 7 now: its comment went with it.
        assertTrue(page.contains("<tr><td></td><td>7</td><td>+</td><td><pre>line5 moved</pre></td></tr>\n"
                + "<tr><td colspan=\"3\"></td><td>Alice Adams: Five moved</td></tr>"), page);
        assertFalse(page.contains("Twelve changed") || page.contains("G one"), page);
    }

    @Test
    void aCommentStandsUnderTheOldTheNewOrTheUnchangedLine() throws Exception {
        comment("for-commit", "bob", "l1", "a.txt", 5, 0, "Old five", "");
        comment("for-commit", "bob", "l1", "a.txt", 0, 5, "New five", "");
        comment("for-commit", "bob", "l1", "a.txt", 4, 4, "Four", "");
        TestActions.logIn("bob");
        CommitAction commit = TestActions.create(CommitAction.class);
        commit.setRepoId(repoId);
        commit.setCommitId(commits.get("l1"));
        assertEquals("success", runBehindLicence(commit));
        String page = TestActions.render("templates/plugins/git/views/GIJCommit.vm", commit);
        for (String line : List.of("<td>4</td><td>4</td><td></td><td><pre>line4</pre></td></tr>\n<tr><td colspan=\"3\"></td><td>Bob Brown: Four",
                "<td>5</td><td></td><td>-</td><td><pre>line5</pre></td></tr>\n<tr><td colspan=\"3\"></td><td>Bob Brown: Old five",
                "<td></td><td>5</td><td>+</td><td><pre>line5 new</pre></td></tr>\n<tr><td colspan=\"3\"></td><td>Bob Brown: New five")) {
            assertTrue(page.contains(line), page);
        }
    }

    @Test
    void resolvingTheIssueClosesItsOpenReview() throws Exception {
        int review = review("DEMO-3", "main", "done");
        commit("done", "d2", "DEMO-3 #resolve-issue", "a.txt", a(3, "line3 resolved"));
        git.checkout().setName("main").call();
        Indexing.reindex(repoId, 0);
        assertEquals("Resolved", component(IssueManager.class).getIssueObject("DEMO-3").getStatus().getName());
        // Closed: its issue is not in a status for reviews any more, so it cannot be reopened.
        JSONObject status = json(TestHost.get(REST + "/review/pull-requests/status?pullRequestId=" + review, "alice"));
        assertFalse(status.getBoolean("possibleToOpen"), status.toString());
        TestHost.Response reopen = post("/review/pull-requests/open", "alice", "pullRequestId=" + review);
        assertEquals(500, reopen.status);
        assertEquals("The pull request cannot be reopened.", new JSONObject(reopen.body).getString("message"));
    }
}
