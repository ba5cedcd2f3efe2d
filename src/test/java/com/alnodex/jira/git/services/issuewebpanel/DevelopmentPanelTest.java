/*
 * Checks the issue's development panel, both on the issue page and on the agile board, and the
 * REST resources behind it. Those resources list an issue's branches, a branch's ahead and behind
 * counts against main, and the tags holding the issue's commits. One repository is built and
 * indexed once for the class. Its branches test key matching: DEMO-12 shares a prefix with DEMO-1,
 * DEMO-2-feature holds one commit, and feature/DEMO-3-tests is named after an issue with no
 * commits.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.util.UserManager;
import org.eclipse.jgit.api.Git;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The issue's development panel and the REST resources it reads: branches per repository, their
 * ahead/behind counts against the main branch, and tags. The panel itself is not behind the
 * licence check; it hands the licence state to the page.
 */
class DevelopmentPanelTest {

    private static final String DETAILS = "/rest/gitplugin/1.0/issuegitdetails";

    private static int repoId;

    @BeforeAll
    static void indexRepository() throws Exception {
        TestHost.get();
        Git git = Indexing.repository("web", "first commit");
        git.checkout().setCreateBranch(true).setName("DEMO-12").call();
        Indexing.commit(git, "other.txt", "DEMO-12 a longer key with the same start");
        git.checkout().setName("main").call();
        Indexing.commit(git, "A.java", "DEMO-1 add A");
        git.checkout().setCreateBranch(true).setName("DEMO-2-feature").call();
        Indexing.commit(git, "B.txt", "DEMO-2 work on B");
        git.checkout().setName("main").call();
        Indexing.commit(git, "A.java", "DEMO-1 change A");
        // Created at main's head with no commit of its own, so DEMO-3 is linked to it by name
        // only.
        git.branchCreate().setName("feature/DEMO-3-tests").call();
        // An annotated tag at main's head: it holds both DEMO-1 commits but not the commit on
        // DEMO-2-feature.
        git.tag().setName("v1").setMessage("release").call();
        repoId = Indexing.connect("web", Indexing.path(git), "");
        Indexing.reindex(repoId, 0);
    }

    /**
     * Every call runs as admin and fails the test on any status but 200, showing the body.
     */
    private static JSONObject get(String path) throws Exception {
        TestHost.Response response = TestHost.get(path, "admin");
        assertEquals(200, response.status, response.body);
        return new JSONObject(response.body);
    }

    /** The branch names of the issue's panel, per repository id. */
    private static Map<Integer, List<String>> branches(String issueKey) throws Exception {
        // Keyed by repoId; an issue with no matching repository gives an empty map, as for DEMO-4.
        Map<Integer, List<String>> branches = new HashMap<>();
        JSONArray repositories = get(DETAILS + "/issue/" + issueKey).getJSONArray("repositories");
        for (int i = 0; i < repositories.length(); i++) {
            List<String> names = new ArrayList<>();
            JSONArray list = repositories.getJSONObject(i).getJSONArray("branches");
            for (int j = 0; j < list.length(); j++) {
                names.add(list.getJSONObject(j).getString("name"));
            }
            branches.put(repositories.getJSONObject(i).getInt("repoId"), names);
        }
        return branches;
    }

    @Test
    void theIssuePagePanelCarriesTheIssueTheBranchTemplateAndTheLicenceState() throws Exception {
        String page = TestHost.get("/browse/DEMO-2", "admin").body;
        String panel = page.substring(page.indexOf("id=\"git-issue-development-panel\""));
        // The panel's data sits in the page as HTML-escaped JSON; isLicensed is false on this
        // host.
        assertTrue(panel.contains("&quot;issueKey&quot;:&quot;DEMO-2&quot;") && panel.contains("&quot;isLicensed&quot;:false"), page);
        // The branch name template reaches the page with its placeholders unexpanded.
        assertTrue(panel.contains("&quot;branchNameTemplate&quot;:&quot;${issuekey}-${summary}&quot;"), page);

        // The agile board's panel: the host shows it on the board, with the same data.
        TestActions.logIn("admin");
        // The board's provider gets a context whose helper carries the issue and whose user is
        // admin. Its infoJson must hold the same key and licence state, unescaped.
        Map<String, Object> context = new HashMap<>();
        context.put("issue", ComponentAccessor.getComponent(IssueManager.class).getIssueByCurrentKey("DEMO-2"));
        Map<String, Object> board = new HashMap<>();
        board.put("helper", new JiraHelper(context));
        board.put("user", ComponentAccessor.getComponent(UserManager.class).getUserByName("admin"));
        AgileGitPanelContextProvider agile = (AgileGitPanelContextProvider) TestHost.get().create(AgileGitPanelContextProvider.class);
        String infoJson = (String) agile.getContextMap(board).get("infoJson");
        assertTrue(infoJson.contains("\"issueKey\":\"DEMO-2\"") && infoJson.contains("\"isLicensed\":false"), infoJson);
    }

    @Test
    void branchesOfAnIssueComeFromItsCommitsAndFromBranchesNamedAfterIt() throws Exception {
        assertEquals(Collections.singletonMap(repoId, Arrays.asList("DEMO-2-feature")), branches("DEMO-2"));
        // main, because both DEMO-1 commits are on it; the DEMO-12 branch is not matched.
        assertEquals(Collections.singletonMap(repoId, Arrays.asList("main")), branches("DEMO-1"), "DEMO-12 is another key");
        assertEquals(Collections.singletonMap(repoId, Arrays.asList("feature/DEMO-3-tests")), branches("DEMO-3"), "no commit, named after it");
        assertEquals(Collections.emptyMap(), branches("DEMO-4"));

        // This resource lists only branches that hold the issue's commits, so DEMO-3's name-only
        // branch is missing below.
        assertEquals("[\"DEMO-2-feature\"]", get("/rest/gitplugin/1.0/issues/branches?key=DEMO-2").getJSONArray("branches").toString());
        assertEquals(0, get("/rest/gitplugin/1.0/issues/branches?key=DEMO-3").getJSONArray("branches").length(), "commits only");

        TestHost.Response unknown = TestHost.get(DETAILS + "/issue/DEMO-99", "admin");
        assertEquals(403, unknown.status);
        assertTrue(unknown.body.contains("Access denied."), unknown.body);
    }

    @Test
    void aBranchIsAheadAndBehindTheMainBranchAndTheIssueListShowsItOnceCounted() throws Exception {
        JSONObject listed = branchOf("DEMO-2");
        // False until the branch's counts are read through the branch resource below.
        assertEquals(false, listed.getBoolean("isAheadBehindPresented"));

        JSONObject branch = get(DETAILS + "/" + repoId + "?branch=DEMO-2-feature");
        // DEMO-2-feature has its own commit and lacks main's later "change A" commit: 1 ahead, 1
        // behind.
        assertEquals("DEMO-2-feature 1 ahead 1 behind", branch.getString("name") + " " + branch.getInt("ahead") + " ahead "
                + branch.getInt("behind") + " behind");
        JSONObject main = get(DETAILS + "/" + repoId + "?branch=main");
        // main against itself is 0 ahead and 0 behind.
        assertEquals(0, main.getInt("ahead") + main.getInt("behind"));

        // After the branch request, the issue list carries the counts, so this test depends on the
        // order of its own calls.
        listed = branchOf("DEMO-2");
        assertEquals("true 1 1", listed.getBoolean("isAheadBehindPresented") + " " + listed.getInt("ahead") + " " + listed.getInt("behind"));

        // Without the branch parameter the resource answers 400.
        TestHost.Response noBranch = TestHost.get(DETAILS + "/" + repoId, "admin");
        assertEquals(400, noBranch.status);
        assertTrue(noBranch.body.contains("The parameter branch is required."), noBranch.body);
    }

    /**
     * First branch of the first repository; DEMO-2 has exactly one of each here.
     */
    private static JSONObject branchOf(String issueKey) throws Exception {
        return get(DETAILS + "/issue/" + issueKey).getJSONArray("repositories").getJSONObject(0).getJSONArray("branches").getJSONObject(0);
    }

    @Test
    void tagsOfAnIssueAreTheTagsHoldingItsCommits() throws Exception {
        JSONArray tags = get(DETAILS + "/issue/DEMO-1/tag?tagsPerRepository=5").getJSONArray("tags");
        assertEquals("v1 web", tags.getJSONObject(0).getString("name") + " " + tags.getJSONObject(0).getString("repoName"));
        assertEquals(1, tags.length());
        // DEMO-2's commit exists only on its branch, which the tag on main does not hold.
        assertEquals(0, get(DETAILS + "/issue/DEMO-2/tag?tagsPerRepository=5").getJSONArray("tags").length(), "only on its branch");

        TestHost.Response noCount = TestHost.get(DETAILS + "/issue/DEMO-1/tag", "admin");
        assertEquals(400, noCount.status);
        assertTrue(noCount.body.contains("The parameter tagsPerRepository is required."), noCount.body);
        // A negative count is rejected as well.
        assertEquals(400, TestHost.get(DETAILS + "/issue/DEMO-1/tag?tagsPerRepository=-1", "admin").status);
    }
}
