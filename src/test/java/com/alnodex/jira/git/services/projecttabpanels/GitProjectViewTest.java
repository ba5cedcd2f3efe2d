/*
 * Checks the Git commits shown for a project. Before all tests, one repository is created with
 * commits for two projects and indexed, and the commits are kept in static fields so they can be
 * found in the rendered HTML. The first test requests the real project page, where the licence
 * check is in effect. view builds the web panel's context by hand and renders its template
 * directly, so it gets past that check and shows the listed commits.
 */
package com.alnodex.jira.git.services.projecttabpanels;

import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The project's Git commits: the project tab of the old project navigation (bob's, by his feature
 * flag) and the web panel of the new one, both behind the licence check; their work is run from
 * the first call behind it, the context provider of the web panel.
 */
class GitProjectViewTest {

    private static final String NO_LICENCE = "There is no licence for the Git plug-in.";

    private static RevCommit demo1;
    private static RevCommit demo2;
    private static RevCommit test1;

    @BeforeAll
    static void indexRepository() throws Exception {
        TestHost.get();
        Git git = Indexing.repository("api", "first commit");
        demo1 = Indexing.commit(git, "a.txt", "DEMO-1 first fix");
        test1 = Indexing.commit(git, "b.txt", "TEST-1 in the other project");
        demo2 = Indexing.commit(git, "c.txt", "DEMO-2 health check");
        // The empty string is passed as the connect options; reindexing then makes all three
        // commits available to the project views.
        Indexing.reindex(Indexing.connect("api", Indexing.path(git), ""), 0);
    }

    /** The project's view past the licence check: the web panel's context provider, its view rendered. */
    private static String view(String projectKey) throws Exception {
        TestActions.logIn("admin");
        Map<String, Object> context = new HashMap<>();
        // The map carries the user and the project in the form the panel's context provider reads;
        // the project is looked up by key, ignoring case.
        context.put("user", ComponentAccessor.getComponent(UserManager.class).getUserByName("admin"));
        context.put("project", ComponentAccessor.getComponent(ProjectManager.class).getProjectObjByKeyIgnoreCase(projectKey));
        GitProjectViewContextProvider provider = (GitProjectViewContextProvider) TestHost.get().create(GitProjectViewContextProvider.class);
        return TestHost.services().render("templates/plugins/git/projecttabpanels/view.vm", provider.getContextMap(context));
    }

    @Test
    void theProjectPageShowsTheLicenceMessageInTheOldNavigationAndHidesTheNewPanel() throws Exception {
        // bob gets the old navigation, where the tab shows its heading and the licence message;
        // admin gets the new one, where the panel is left out entirely.
        String old = TestHost.get("/projects/DEMO", "bob").body;
        assertTrue(old.contains("<h2>Git Commits</h2>") && old.contains(NO_LICENCE), old);
        String current = TestHost.get("/projects/DEMO", "admin").body;
        assertFalse(current.contains("Git Commits") || current.contains("git-project-view-panel") || current.contains(NO_LICENCE), current);
    }

    @Test
    void theViewListsTheLatestCommitsOfTheProjectUpToTheCommitsPerPage() throws Exception {
        String demo = view("DEMO");
        assertTrue(demo.contains("Git commits of Demo project"), demo);
        assertTrue(demo.contains(">" + demo1.name() + "</a>") && demo.contains(">" + demo2.name() + "</a>"), demo);
        assertTrue(demo.contains("<td>api</td>") && demo.contains("<td>Alice Adams</td>"), demo);
        // The TEST-1 commit mentions only the other project's issue, so it is left out of DEMO's
        // list, and the reverse holds for TEST.
        assertFalse(demo.contains(test1.name()), demo);
        String test = view("TEST");
        assertTrue(test.contains(test1.name()) && !test.contains(demo1.name()), test);

        GlobalSettingsManager settings = ComponentAccessor.getOSGiComponentInstanceOfType(GlobalSettingsManager.class);
        // The page size is saved here and restored in finally, so other tests see the original
        // setting.
        int perPage = settings.getMaxShowedGitCommitsPerPage();
        settings.setMaxShowedGitCommitsPerPage(1);
        try {
            // Counts links to the commit page by splitting on the link target. With limit -1, a
            // link at the very end still produces a piece, so N links always give N+1 pieces. A
            // page size of 1 must give exactly one link.
            assertEquals(1, view("DEMO").split("GIJCommit.jspa", -1).length - 1);
        } finally {
            settings.setMaxShowedGitCommitsPerPage(perPage);
        }
    }
}
