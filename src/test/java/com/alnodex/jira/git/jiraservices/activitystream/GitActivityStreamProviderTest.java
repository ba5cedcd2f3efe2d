/*
 * Sets up, once in the shared host, a repository "app" with three commits on top of its first one:
 * DEMO-1, TEST-1, and DEMO-2 made by Bob. It connects and reindexes it. One test loads the
 * activity page with the stream turned on and restores the setting afterwards. Another runs the
 * entry chain step by step: the index query for DEMO's keys, ChangesHelper's revision data for
 * project 10000's repositories, then the provider's private buildStreamsEntry through reflection,
 * reduced to text. The last test drives the index query through revisions, which fixes the project
 * keys to DEMO's and the user to admin and varies only the filters and the maximum.
 */
package com.alnodex.jira.git.jiraservices.activitystream;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.streams.api.StreamsEntry;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The activity stream of a project's commits. The provider's task stops at the licence check; its
 * work is run from the first call behind it, as the task runs it: the index query with the
 * stream's filters, the revision data, and one entry per revision (the provider's own entry
 * builder), rendered by the entry's renderer.
 */
class GitActivityStreamProviderTest {

    private static RevCommit byAlice;
    private static RevCommit byBob;
    private static RevCommit otherProject;
    /**
     * The id the repository gets when connected; the commit links in the entries carry it.
     */
    private static int repoId;

    @BeforeAll
    static void indexRepository() throws Exception {
        TestHost.get();
        Git git = Indexing.repository("app", "first commit");
        byAlice = Indexing.commit(git, "login.txt", "DEMO-1 login fix");
        otherProject = Indexing.commit(git, "other.txt", "TEST-1 in the other project");
        // The third commit is made with plain JGit so that Bob can be set as both its author and
        // committer.
        Files.write(git.getRepository().getWorkTree().toPath().resolve("health.txt"), "ok\n".getBytes());
        git.add().addFilepattern("health.txt").call();
        PersonIdent bob = new PersonIdent("Bob", "bob@example.com");
        byBob = git.commit().setMessage("DEMO-2 health check").setAuthor(bob).setCommitter(bob).call();
        repoId = Indexing.connect("app", Indexing.path(git), "");
        Indexing.reindex(repoId, 0);
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }

    /** The project's keys (with former ones), as the task collects them from its project filter. */
    private static Set<String> demoKeys() {
        Project demo = component(ProjectManager.class).getProjectObjByKeyIgnoreCase("DEMO");
        // Includes every key the project has had, so commits under a former key still match.
        return new HashSet<>(component(ProjectManager.class).getAllProjectKeys(demo.getId()));
    }

    /**
     * emails and keys select commits and notEmails and notKeys exclude them, as the last test
     * shows, and max caps how many come back.
     */
    private static List<String> revisions(Set<String> emails, Set<String> notEmails, Set<String> keys, Set<String> notKeys, int max)
            throws Exception {
        ApplicationUser admin = component(UserManager.class).getUserByName("admin");
        return component(GitPluginIndexManager.class).getLogEntriesByFilters(demoKeys(), emails, notEmails, keys, notKeys, admin, max)
                .stream().map(RevisionInfo::getRevisionName).collect(Collectors.toList());
    }

    @Test
    void theStreamPageOffersTheCommitFilterAndStaysEmptyWithoutLicence() throws Exception {
        GlobalSettingsManager settings = component(GlobalSettingsManager.class);
        Boolean enabled = settings.getEnabledActivityStream();
        // The setting is saved first and restored in the finally block, so the other tests see the
        // host as it was.
        settings.setEnabledActivityStream(true);
        try {
            String page = TestHost.get("/activity?key=DEMO", "admin").body;
            // The page offers the feed and its commit filter but holds no entry, because the
            // licence check stops the provider.
            assertTrue(page.contains("<h2>Git Plugin Feed</h2>") && page.contains("commit:post: Git commit"), page);
            assertFalse(page.contains("class=\"entry\""), page);
        } finally {
            settings.setEnabledActivityStream(enabled);
        }
    }

    @Test
    void eachCommitOfTheProjectIsAnEntryWithItsAuthorCommitAndIssues() throws Exception {
        TestActions.logIn("admin");
        ApplicationUser admin = component(UserManager.class).getUserByName("admin");
        GitPluginIndexManager index = component(GitPluginIndexManager.class);
        List<RevisionInfo> logEntries = index.getLogEntriesByFilters(demoKeys(), Collections.emptySet(), Collections.emptySet(),
                Collections.emptySet(), Collections.emptySet(), admin, 10);
        List<RevisionData> revisions = component(ChangesHelper.class).buildGitRevisionsData(index, logEntries,
                new HashSet<>(component(MultipleGitRepositoryManager.class).getMappingRepositoriesForProjects(Collections.singleton(10000L))));

        // Created by the host so the provider gets its dependencies injected.
        GitActivityStreamProvider provider = (GitActivityStreamProvider) TestHost.get().create(GitActivityStreamProvider.class);
        // buildStreamsEntry is private, so it is reached through reflection and opened with
        // setAccessible.
        Method buildStreamsEntry = GitActivityStreamProvider.class.getDeclaredMethod("buildStreamsEntry", RevisionData.class);
        buildStreamsEntry.setAccessible(true);
        List<String> entries = new ArrayList<>();
        for (RevisionData revision : revisions) {
            StreamsEntry entry = (StreamsEntry) buildStreamsEntry.invoke(provider, revision);
            // Each entry becomes one line of text: id, first author's user name, then the rendered
            // title and summary HTML.
            entries.add(entry.getId() + " by " + entry.getAuthors().get(0).getUsername() + ": " + entry.getRenderer().renderTitleAsHtml(entry)
                    + entry.getRenderer().renderSummaryAsHtml(entry).get());
        }

        // Only DEMO-1 and DEMO-2 become entries; the TEST-1 commit and the first commit do not.
        assertEquals(2, entries.size(), entries.toString());
        // If Bob's entry is missing, the whole list is used instead, so the failing check shows
        // all entries.
        String bobs = entries.stream().filter(e -> e.startsWith(byBob.name())).findFirst().orElse(entries.toString());
        // The entry links the author's profile under the host user bob, whose display name is Bob
        // Brown.
        assertTrue(bobs.startsWith(byBob.name() + " by bob: <a href=\"http://localhost/secure/ViewProfile.jspa?name=bob\">Bob Brown</a>"), bobs);
        assertTrue(bobs.contains("<a href=\"http://localhost/secure/GIJCommit.jspa?commitId=" + byBob.name() + "&amp;repoId=" + repoId + "\">commit</a>"), bobs);
        // Lists the issue link and each changed file with its counts: health.txt added one line.
        assertTrue(bobs.contains("<a href=\"http://localhost/browse/DEMO-2\">DEMO-2</a>") && bobs.contains("<li>health.txt (+1 ~0 -0)</li>"), bobs);
        assertTrue(entries.stream().anyMatch(e -> e.startsWith(byAlice.name() + " by alice: ")), entries.toString());
    }

    @Test
    void theStreamsFiltersSelectByAuthorAndIssueUpToTheMaximum() throws Exception {
        Set<String> none = Collections.emptySet();
        // Bob's address as the host resolves it from the user bob.
        String bobsEmail = component(GitJiraUsersUtil.class).getAuthorInfoByJiraName("bob").getEmail();
        assertEquals(Collections.singletonList(byBob.name()), revisions(Collections.singleton(bobsEmail), none, none, none, 10));
        assertEquals(Collections.singletonList(byAlice.name()), revisions(none, Collections.singleton(bobsEmail), none, none, 10));
        assertEquals(Collections.singletonList(byAlice.name()), revisions(none, none, Collections.singleton("DEMO-1"), none, 10));
        assertEquals(Collections.singletonList(byBob.name()), revisions(none, none, none, Collections.singleton("DEMO-1"), 10));
        // With no filters and a maximum of 1, one revision comes back even though two match.
        assertEquals(1, revisions(none, none, none, none, 1).size());
        // The TEST-1 commit never matches, because only DEMO's keys are queried.
        assertFalse(revisions(none, none, none, none, 10).contains(otherProject.name()));
    }
}
