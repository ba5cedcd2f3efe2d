/*
 * Tests comparing a branch with a base through the four compare actions, on one repository
 * connected once for the class. connect adds an orphan branch with a single commit of its own and
 * then returns to master, so one test can compare histories that have no merge base. compare logs
 * in the given user before it creates the action and sets the repository, branch and base, so each
 * action runs for that user. logOut clears the user after each test, and render picks the Velocity
 * template from the action's class name.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.services.gitviewer.BrowserRepository;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;

import java.util.List;
import java.util.stream.Collectors;

import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.redirectBehindLicence;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.runBehindLicence;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.validationErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Comparing two refs: the diff, commits, summary and issues pages behind the licence check, and the rules of
 * the comparison (from the merge base, the base defaulting to the main branch, wrong bases).
 */
class CompareActionsTest {

    private static BrowserRepository repo;

    @BeforeAll
    static void connect() throws Exception {
        repo = BrowserRepository.connect("compare-repo");
        // A branch with a history of its own, sharing no commit with the others.
        try (Git git = Git.open(repo.dir)) {
            // setOrphan starts a branch with no parent, so its one commit shares no history with
            // master.
            git.checkout().setOrphan(true).setName("unrelated").call();
            git.commit().setMessage("unrelated").setAuthor(new PersonIdent("Ann", "ann@example.com")).call();
            // A forced checkout puts the working tree back on master for the rest of the class.
            git.checkout().setName("master").setForced(true).call();
        }
    }

    @AfterAll
    static void disconnect() throws Exception {
        repo.disconnect();
    }

    @AfterEach
    void logOut() throws Exception {
        TestActions.logIn(null);
    }

    /**
     * Logs in before creating the action so that it runs for that user, which the issue test
     * relies on. A null base leaves the base branch unset.
     */
    private static <T extends AbstractCompareGitAction> T compare(Class<T> type, String user, String branch, String base) throws Exception {
        TestActions.logIn(user);
        T action = TestActions.create(type);
        action.setRepoId(repo.id);
        action.setBranchName(branch);
        action.setBaseBranchName(base);
        return action;
    }

    private static String render(AbstractCompareGitAction action) throws Exception {
        // Drops Action from the simple class name, so CompareDiffGitAction renders
        // GIJCompareDiffGit.vm.
        return TestActions.render("templates/plugins/git/views/GIJ" + action.getClass().getSimpleName().replace("Action", "") + ".vm", action);
    }

    @Test
    void diffsABranchFromItsMergeBaseWithTheBase() throws Exception {
        CompareDiffGitAction diff = compare(CompareDiffGitAction.class, "admin", "feature", "master");
        assertEquals("success", runBehindLicence(diff));
        // new.txt changed on master after the branches split: not part of the comparison.
        assertEquals(List.of("ADD feat.txt", "ADD pic.bin"),
                diff.getFiles().stream().map((SourceFile f) -> f.getChangeType() + " " + f.getPath()).collect(Collectors.toList()));
        // Two commits on feature are not in master.
        assertEquals(2, diff.getCommitCount());
        // Each file links to GIJDiff with the commits keyed master and more in repo.commits as its
        // two revisions.
        assertTrue(render(diff).contains("GIJDiff.jspa?repoId=" + repo.id + "&amp;revisionA=" + repo.commits.get("master")
                + "&amp;revisionB=" + repo.commits.get("more") + "&amp;path=feat.txt"));
    }

    @Test
    void listsTheCommitsOfABranchNotInTheBase() throws Exception {
        CompareCommitsGitAction commits = compare(CompareCommitsGitAction.class, "admin", "feature", "master");
        assertEquals("success", runBehindLicence(commits));
        String page = render(commits);
        assertTrue(page.contains("<p>2 commits</p>"), page);
        // The newer commit, more, comes before feature; second, which master already holds, is
        // absent.
        assertTrue(page.indexOf(repo.commits.get("more")) < page.indexOf(repo.commits.get("feature")), page);
        assertFalse(page.contains(repo.commits.get("second")), page);
    }

    @Test
    void summarisesTheCommitsFilesAndDevelopers() throws Exception {
        CompareSummaryGitAction summary = compare(CompareSummaryGitAction.class, "admin", "feature", "master");
        assertEquals("success", runBehindLicence(summary));
        String page = render(summary);
        // feat.txt accounts for all +2 lines, so the binary pic.bin adds no lines to the totals.
        assertTrue(page.contains("2 commits, 2 files added, 0 files changed, 0 files deleted\n(+2 ~0 -0)"), page);
        // Both commits have the same author, who is credited with all the added lines.
        assertTrue(page.contains("<tr><td>Ann</td><td>+2</td><td>~0</td><td>-0</td></tr>"), page);
        assertTrue(page.contains("<tr><td>(added) feat.txt</td><td>+2</td>"), page);
    }

    @Test
    void listsTheIssuesOfTheCommitsTheUserMayBrowse() throws Exception {
        // The issues of the commits come from the index, built behind the licence check.
        repo.index();
        CompareIssuesGitAction issues = compare(CompareIssuesGitAction.class, "admin", "feature", "master");
        assertEquals("success", runBehindLicence(issues));
        // The issue keys are joined into one JQL link, URL-encoded and ordered by key.
        assertTrue(render(issues).contains("/issues/?jql=issuekey+in+%28DEMO-3%2CTEST-1%29+order+by+issuekey+asc"), render(issues));
        assertEquals(2, issues.getIssuesCount());

        // The same comparison for another user lists only DEMO-3, so issues that user may not
        // browse are left out.
        CompareIssuesGitAction forBob = compare(CompareIssuesGitAction.class, "bob", "feature", "master");
        assertEquals("success", runBehindLicence(forBob));
        assertEquals(List.of("DEMO-3"), forBob.getIssues().stream().map(IssueInfoProvider.IssueInfo::getIssueKey).collect(Collectors.toList()));
    }

    @Test
    void aMissingBaseIsTheMainBranchAndABaseBranchWinsOverABaseTag() throws Exception {
        // With no base given, the action redirects to itself with master as the base branch and
        // empty tag, commit and base tag fields.
        String none = redirectBehindLicence(compare(CompareSummaryGitAction.class, "admin", "feature", null), "GIJCompareSummaryGit");
        assertEquals("/secure/GIJCompareSummaryGit.jspa?repoId=" + repo.id + "&branchName=feature&tagName=&commitId="
                + "&baseBranchName=master&baseTagName=", none);

        CompareSummaryGitAction both = compare(CompareSummaryGitAction.class, "admin", "feature", "master");
        // With a base branch set, the base tag and the issue key both come back empty in the
        // redirect.
        both.setBaseTagName("v1");
        both.setIssueKey("NOPE-1");
        assertTrue(redirectBehindLicence(both, "GIJCompareSummaryGit").endsWith("&baseBranchName=master&baseTagName=&issueKey="));
    }

    @Test
    void aWrongBaseOrUnrelatedHistoriesAreShownAsTheCodeSays() throws Exception {
        // An unknown base branch or base tag fails validation with a message naming it.
        assertEquals(List.of("The branch nope does not exist."), validationErrors(compare(CompareDiffGitAction.class, "admin", "feature", "nope")));
        CompareDiffGitAction tag = compare(CompareDiffGitAction.class, "admin", "feature", null);
        tag.setBaseTagName("nope");
        assertEquals(List.of("The tag nope does not exist."), validationErrors(tag));

        CompareDiffGitAction unrelated = compare(CompareDiffGitAction.class, "admin", "unrelated", "master");
        // Unrelated histories still give success, and the page reports that there is no common
        // ancestor.
        assertEquals("success", runBehindLicence(unrelated));
        assertFalse(unrelated.hasMergeBase());
        assertTrue(render(unrelated).contains("The two revisions have no common ancestor."));
    }
}
