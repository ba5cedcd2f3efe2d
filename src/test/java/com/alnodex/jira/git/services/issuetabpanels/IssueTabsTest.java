/*
 * Exercises the issue's Git commits tab and roll-up tab, both as rendered HTML and through their
 * REST twins, against one repository built and indexed once for the whole class. The host shows
 * the licence message in the tabs, so the helpers redo each tab's work past its licence check. A
 * Tab gathers the issue, its current and former keys and the admin viewer. The index is then
 * queried and the actions are rendered inside the permission manager's isolated cache. Tests that
 * change a user's profile or the registry put the old value back in finally.
 */
package com.alnodex.jira.git.services.issuetabpanels;

import com.alnodex.jira.git.services.gitmanager.GitManagerRegistry;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.issue.IssueManagerWrapper;
import com.alnodex.jira.git.services.issuetabpanels.changes.NoRevisionAction;
import com.alnodex.jira.git.services.issuetabpanels.summary.GitSummaryTabService;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The issue's Git commits and roll-up tabs and their JSON twins, on a repository indexed behind the
 * licence gate. The host shows the tabs with the licence message; their work is run from the first
 * call behind the licence check, as the tab's getActions would run it.
 */
class IssueTabsTest {

    private static final String REST = "/rest/gitplugin/1.0";
    /**
     * Counted in the issue page, where each of the two tabs shows it once.
     */
    private static final String NO_LICENCE = "There is no licence for the Git plug-in.";

    private static int repoId;
    private static RevCommit addA;
    private static RevCommit onBranch;
    private static RevCommit changeA;
    private static RevCommit oldKey;
    private static RevCommit decoy;
    private static RevCommit fiveFiles;

    /**
     * Builds the shared history once. DEMO-12 is a branch whose key starts like DEMO-1, and
     * DEMO-2-feature branches off between the two DEMO-1 commits on main. Then come a commit under
     * OLD-7 and one that adds five files. The minute offsets 1 to 6 give each commit a distinct,
     * rising commit time, which the index orders by.
     */
    @BeforeAll
    static void indexRepository() throws Exception {
        TestHost.get();
        Git git = Indexing.repository("shop", "first commit");
        // Branches off the first commit; its commit must never show for DEMO-1 even though its key
        // starts the same way.
        git.checkout().setCreateBranch(true).setName("DEMO-12").call();
        decoy = commit(git, "decoy.txt", "x\n", "DEMO-12 a longer key with the same start", 1);
        git.checkout().setName("main").call();
        addA = commit(git, "A.java", "one\ntwo\nthree\n", "DEMO-1 add A", 2);
        git.checkout().setCreateBranch(true).setName("DEMO-2-feature").call();
        onBranch = commit(git, "B.txt", "b\n", "DEMO-2 work on B", 3);
        git.checkout().setName("main").call();
        changeA = commit(git, "A.java", "one\n2\n", "DEMO-1 change A", 4);
        // Reaches DEMO-1's tab only through the issue's former keys, which the Tab gathers from
        // change history.
        oldKey = commit(git, "C.java", "c\n", "OLD-7 fixed under the issue's former key", 5);
        // These four files are only written here; the next commit's add of "." stages them with
        // D5.txt, so that commit adds five files.
        for (String file : Arrays.asList("D1.txt", "D2.txt", "D3.txt", "D4.txt")) {
            Files.write(git.getRepository().getWorkTree().toPath().resolve(file), "d\n".getBytes(StandardCharsets.UTF_8));
        }
        fiveFiles = commit(git, "D5.txt", "d\n", "DEMO-4 five files at once", 6);
        // The empty option string is passed as is; the full reindex runs before any test reads the
        // index.
        repoId = Indexing.connect("shop", Indexing.path(git), "");
        Indexing.reindex(repoId, 0);
    }

    /** Writes the file and commits all changes as Alice, the given minutes from now (the index orders by commit time). */
    private static RevCommit commit(Git git, String file, String content, String message, int minutes) throws Exception {
        Files.write(git.getRepository().getWorkTree().toPath().resolve(file), content.getBytes(StandardCharsets.UTF_8));
        // Adding "." stages every changed file in the work tree, including files written outside
        // this helper.
        git.add().addFilepattern(".").call();
        // Author and committer share one ident, so both carry the same time. minutes * 60000L is
        // computed in long; for example 6 gives 360000 ms.
        PersonIdent alice = new PersonIdent("Alice", "alice@example.com",
                new Date(System.currentTimeMillis() + minutes * 60000L), TimeZone.getTimeZone("UTC"));
        return git.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call();
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }

    /** What a tab's getActions has before its licence check: the issue, its keys (with former ones) and the viewer. */
    private static final class Tab {
        final Issue issue;
        final Collection<String> keys;
        final ApplicationUser admin = component(UserManager.class).getUserByName("admin");
        final IssueTabPanelModuleDescriptor descriptor;

        Tab(String tabKey, String issueKey) throws Exception {
            TestActions.logIn("admin");
            issue = component(IssueManager.class).getIssueByCurrentKey(issueKey);
            // Includes the keys the issue had before, taken from its change history; this is how
            // the OLD-7 commit reaches DEMO-1.
            keys = IssueManagerWrapper.getAllIssueKeysWithHistory(component(IssueManager.class), component(ChangeHistoryManager.class), issue);
            // The plug-in's tab module of the given key, taken from the running host.
            descriptor = TestHost.get().issueTabPanelDescriptor(tabKey);
        }

        /** The empty-state entry the tabs show when the issue has no commits. */
        String noRevisions() {
            // Built from the same components the tabs use. Its HTML holds the empty-state message,
            // and the tests expect a last indexed line only when a repository exists.
            return new NoRevisionAction(descriptor, component(MultipleGitRepositoryManager.class), component(GitPluginPermissionManager.class),
                    component(GlobalSettingsManager.class), component(UserPatsManager.class), component(TimeZoneManager.class), admin).getHtml();
        }
    }

    /** The commits tab past its licence check, in the tab's isolated permission cache: its entries, rendered. */
    static String commitsTab(String issueKey) throws Exception {
        Tab tab = new Tab("git-commits-tabpanel", issueKey);
        GitPluginIndexManager index = component(GitPluginIndexManager.class);
        // Entries are fetched before the isolated cache is entered; only the rendering runs inside
        // it.
        List<RevisionInfo> entries = index.getLogEntriesByIssues(tab.keys, tab.admin, true);
        // The lambda's value is the rendered HTML. Checked exceptions are wrapped in
        // IllegalStateException because the lambda may not throw them.
        return component(ThreadLocalPermissionManager.class).isolatedCache(() -> {
            try {
                List<IssueAction> actions = component(ChangesHelper.class).buildGitRevisionActions(index, tab.descriptor, entries, tab.issue,
                        new HashSet<>(component(GitPluginPermissionManager.class).getAccessedRepositoriesForUserNoPermCheck(tab.admin)));
                // Each action's HTML is joined with newlines; with no actions, the empty-state
                // entry is shown instead.
                return actions.isEmpty() ? tab.noRevisions() : actions.stream().map(IssueAction::getHtml).collect(Collectors.joining("\n"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The roll-up tab past its licence check, in the tab's isolated permission cache. */
    private static String summaryTab(String issueKey) throws Exception {
        Tab tab = new Tab("git-summary-tabpanel", issueKey);
        return component(ThreadLocalPermissionManager.class).isolatedCache(() -> {
            try {
                // Unlike in the commits tab, entries are read inside the isolated cache; only the
                // result's revisionInfoList is used.
                List<RevisionInfoNoCommit> entries = component(GitPluginIndexManager.class)
                        .getRevisionInfoWithoutCommitByIssues(tab.keys, tab.admin).revisionInfoList;
                // With no entries the same empty-state entry is shown as in the commits tab;
                // otherwise a single summary action covers all entries.
                return entries.isEmpty() ? tab.noRevisions()
                        : component(GitSummaryTabService.class).createSummaryAction(tab.issue, tab.admin, entries, tab.descriptor).getHtml();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Collects the named string field of each object in array order, so REST ordering can be
     * compared as a list.
     */
    private static List<String> revisions(JSONArray commits, String idField) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < commits.length(); i++) {
            ids.add(commits.getJSONObject(i).getString(idField));
        }
        return ids;
    }

    /**
     * The query is appended raw after issueKey=, so callers add further parameters through it,
     * such as DEMO-1&offset=2. Any status but 200 fails with the body shown.
     */
    private static JSONObject repositoryCommits(String query, String user) throws Exception {
        TestHost.Response response = TestHost.get(REST + "/commits?repoId=" + repoId + "&issueKey=" + query, user);
        assertEquals(200, response.status, response.body);
        return new JSONObject(response.body).getJSONArray("repositories").getJSONObject(0);
    }

    @Test
    void theIssuePageShowsTheLicenceMessageInBothTabs() throws Exception {
        String page = TestHost.get("/browse/DEMO-1", "admin").body;
        assertTrue(page.contains("id=\"git-commits-tabpanel\"") && page.contains("id=\"git-summary-tabpanel\""), page);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: 2.
        assertEquals(2, page.split(NO_LICENCE, -1).length - 1, page);
        // An unknown issue key makes the page itself answer 404.
        assertEquals(404, TestHost.get("/browse/DEMO-99", "admin").status);
    }

    @Test
    void commitsTabListsTheCommitsOfTheIssueAndItsFormerKeyWithTheirFilesCappedAtFour() throws Exception {
        String html = commitsTab("DEMO-1");
        for (RevCommit commit : Arrays.asList(addA, changeA, oldKey)) {
            // Each commit is matched as the text of its link, by full hash.
            assertTrue(html.contains(">" + commit.name() + "</a>"), html);
        }
        // onBranch exists only on DEMO-2-feature, and decoy names DEMO-12, which must not match
        // DEMO-1.
        assertFalse(html.contains(onBranch.name()) || html.contains(decoy.name()), html);
        assertTrue(html.contains("Author: Alice Adams &lt;alice@example.com&gt;"), html);
        // The former key in the commit message links to the issue's current page, titled with its
        // summary.
        assertTrue(html.contains("<a href=\"http://localhost/browse/DEMO-1\" title=\"Login page rejects valid passwords\">OLD-7</a> fixed"), html);
        // The columns after the path are lines added, changed and deleted: A.java was created with
        // three lines.
        assertTrue(html.contains("<tr><td>(added) A.java</td><td>3</td><td>0</td><td>0</td></tr>"), html);
        // changeA turns one/two/three into one/2: "two" becomes "2" (1 changed) and "three" goes
        // (1 deleted).
        assertTrue(html.contains("<tr><td>A.java</td><td>0</td><td>1</td><td>1</td></tr>"), html);
        assertTrue(html.contains("GIJBrowseGit.jspa?branchName=main&amp;repoId=" + repoId + "\">main</a>"), html);

        // Past four files, three are listed and the line for the rest takes the fourth place.
        String capped = commitsTab("DEMO-4");
        // Of five files, three are listed, so the closing line counts the other two.
        assertTrue(capped.contains(fiveFiles.name()) && capped.contains("and 2 more files"), capped);
        assertEquals(3, capped.split("<td>\\(added\\) D", -1).length - 1, capped);
    }

    @Test
    void commitsOverRestArePagedByTheUsersLimitNewestFirst() throws Exception {
        String profile = REST + "/user-profile";
        String form = "application/x-www-form-urlencoded";
        // Sets this user's page size to 2 through the profile resource; finally puts back 10.
        assertEquals(200, TestHost.call("POST", profile, "alice", form, "sendCommitEmails=true&issueTabRepoCommitsLimit=2").status);
        try {
            JSONObject firstPage = repositoryCommits("DEMO-1", "alice");
            // Newest first by commit time: the OLD-7 commit (minute 5), then changeA (minute 4).
            // addA (minute 2) falls to the next page.
            assertEquals(Arrays.asList(oldKey.name(), changeA.name()), revisions(firstPage.getJSONArray("commits"), "commitId"));
            // total counts every match, not just the two on the page.
            assertEquals(3, firstPage.getInt("total"));
            assertEquals(Arrays.asList(addA.name()), revisions(repositoryCommits("DEMO-1&offset=2", "alice").getJSONArray("commits"), "commitId"));
            // Ascending order starts with addA, and the page still holds two because the limit
            // comes from the profile.
            assertEquals(Arrays.asList(addA.name(), changeA.name()),
                    revisions(repositoryCommits("DEMO-1&order=ASC", "alice").getJSONArray("commits"), "commitId"));
            // No repoId here; limit 21 is one above the allowed range and gives 400.
            TestHost.Response tooMany = TestHost.get(REST + "/commits?issueKey=DEMO-1&limit=21", "alice");
            assertEquals(400, tooMany.status);
            assertTrue(tooMany.body.contains("limit must be between 1 and 20."), tooMany.body);

            // The other twin reads the issue's own key only, not its former ones.
            JSONObject issueCommits = new JSONObject(TestHost.get(REST + "/issues/DEMO-1/commits?showFiles=true&offset=0&limit=1", "alice").body);
            // Counts only addA and changeA, the two commits under DEMO-1 itself.
            assertEquals(2, issueCommits.getInt("total"));
            JSONObject commit = issueCommits.getJSONArray("commits").getJSONObject(0);
            assertEquals(changeA.name(), commit.getString("revision"));
            assertEquals("Alice <alice@example.com>", commit.getString("author"));
            JSONObject file = commit.getJSONArray("files").getJSONObject(0);
            // The same counts as the HTML row for changeA: 0 added, 1 changed, 1 deleted.
            assertEquals("A.java 0 1 1", file.getString("path") + " " + file.getInt("linesAdded") + " "
                    + file.getInt("linesChanged") + " " + file.getInt("linesDeleted"));
        } finally {
            TestHost.call("POST", profile, "alice", form, "sendCommitEmails=true&issueTabRepoCommitsLimit=10");
        }
    }

    @Test
    void rollUpTabComparesTheBranchNamedAfterTheIssueWithTheMainBranch() throws Exception {
        String onItsBranch = summaryTab("DEMO-2");
        // The branch named after DEMO-2 is compared with main as its base.
        assertTrue(onItsBranch.contains("GIJCompareSummaryGit.jspa?repoId=" + repoId + "&branchName=DEMO-2-feature&"), onItsBranch);
        assertTrue(onItsBranch.contains("&baseBranchName=main&") && onItsBranch.contains("<li>shop</li>"), onItsBranch);
        assertFalse(onItsBranch.contains("No branch matches this issue."), onItsBranch);

        // DEMO-1 has no branch of its own, and DEMO-12 must not be taken for one, so the
        // comparison falls back to main.
        String withoutBranch = summaryTab("DEMO-1");
        assertTrue(withoutBranch.contains("No branch matches this issue."), withoutBranch);
        assertTrue(withoutBranch.contains("&branchName=main&") && !withoutBranch.contains("DEMO-12"), withoutBranch);
    }

    @Test
    void issuesWithoutCommitsAndUnknownIssuesShowTheCodesMessages() throws Exception {
        // DEMO-3 has no commits, but a repository is indexed, so both tabs show the empty state
        // together with the last indexed line.
        for (String html : Arrays.asList(commitsTab("DEMO-3"), summaryTab("DEMO-3"))) {
            assertTrue(html.contains("There are no commits yet.") && html.contains("Last indexed:"), html);
        }
        // The repository is still listed, with an empty commits array.
        assertEquals(0, repositoryCommits("DEMO-3", "admin").getJSONArray("commits").length());

        // For an unknown issue the two resources differ: this one answers 403, the issue commits
        // resource below answers 400.
        TestHost.Response unknown = TestHost.get(REST + "/commits?issueKey=DEMO-99", "admin");
        assertEquals(403, unknown.status);
        assertTrue(unknown.body.contains("Access denied."), unknown.body);
        TestHost.Response unknownIssue = TestHost.get(REST + "/issues/DEMO-99/commits", "admin");
        assertEquals(400, unknownIssue.status);
        assertTrue(unknownIssue.body.contains("The issue does not exist."), unknownIssue.body);
    }

    @Test
    void whileTheRepositoriesLoadTheCommitsTabAndThePanelSaySo() throws Exception {
        // The registry as it is on a starting host, before its first load from the database.
        GitManagerRegistry registry = component(GitManagerRegistry.class);
        // The loaded value is kept and put back in finally, so later tests see the repositories
        // again even if the page request fails.
        Field managers = registry.getClass().getDeclaredField("managers");
        managers.setAccessible(true);
        Object loaded = managers.get(registry);
        String page;
        try {
            managers.set(registry, null);
            page = TestHost.get("/browse/DEMO-1", "admin").body;
        } finally {
            managers.set(registry, loaded);
        }
        // Slices the page between the two tab ids, which relies on the commits tab coming first.
        String commitsTab = page.substring(page.indexOf("id=\"git-commits-tabpanel\""), page.indexOf("id=\"git-summary-tabpanel\""));
        assertTrue(commitsTab.contains("The repositories are loading.") && commitsTab.contains("The repositories are not loaded yet."), page);
        // The roll-up tab stays behind the licence check, so it shows the licence message rather
        // than the loading one.
        assertTrue(page.substring(page.indexOf("id=\"git-summary-tabpanel\"")).contains(NO_LICENCE), page);
        // The panel's JSON is HTML-escaped in the page, hence the &quot; entities.
        assertTrue(page.contains("{&quot;areRepositoriesLoading&quot;:true}"), "the development panel says so too: " + page);
    }
}
