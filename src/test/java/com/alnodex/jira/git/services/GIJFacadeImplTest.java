/*
 * Exercises the plug-in's Java facade and its CommitService and PullRequestService, reached
 * through ComponentAccessor the way other plug-ins reach them. A local repository with two empty
 * commits and a branch is built in a temporary folder, connected globally through the facade with
 * admin as the current user, and then indexed directly, because doReindex queues nothing without a
 * licence. Lookups by issue key are then checked for commits, branches and per-user access. The
 * finally block deletes the repository and clears the current user, so later tests start without
 * either.
 */
package com.alnodex.jira.git.services;

import com.alnodex.jira.git.api.thirdparty.CommitService;
import com.alnodex.jira.git.api.thirdparty.PullRequestService;
import com.alnodex.jira.git.rest.publicmodels.Commit;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.alnodex.jira.git.services.scriptrunner.models.Branch;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HostServices;
import standin.TestHost;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Java API other plug-ins call through the host's component registry, as a logged-in user. */
class GIJFacadeImplTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards.
     */
    @TempDir
    File folder;

    @Test
    void givesTheCommitsAndBranchesOfAnIssue() throws Exception {
        File dir = new File(folder, "api-repo");
        String revision;
        // The order of steps matters. The DEMO-4 commit comes first and the TEST-2 commit goes on
        // top of it, and the branch starts at the DEMO-4 commit, so master holds both commits and
        // DEMO-4-dashboard holds only the first.
        try (Git git = Git.init().setDirectory(dir).call()) {
            revision = git.commit().setMessage("DEMO-4 Show the last commit").setAllowEmpty(true).call().getName();
            git.commit().setMessage("TEST-2 Something else").setAllowEmpty(true).call();
            git.branchCreate().setName("DEMO-4-dashboard").setStartPoint(revision).call();
        }
        HostServices host = TestHost.services();
        ApplicationUser admin = ComponentAccessor.getComponent(UserManager.class).getUserByName("admin");
        // The facade calls below run with admin as the host's current user. The finally block
        // resets it to null.
        host.setCurrentUser(admin);
        GIJFacade facade = ComponentAccessor.getOSGiComponentInstanceOfType(GIJFacade.class);
        Repository repository = new Repository(null, "api-repo");
        repository.setOrigin(dir.getPath());
        repository.setGlobal(true);
        int id = facade.createRepository(repository).getId();
        try {
            // An empty string from doReindex means nothing was queued.
            assertEquals("", facade.doReindex(id), "no licence: nothing is queued");
            // The work the licence holds back, as the reindex queue runs it.
            ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexUpdater.class).updateIndexLocally("api-test",
                    ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getSingleGitManager(id),
                    new ReindexProgressMonitor(), Locale.ENGLISH, 0, true, false);

            // Only the DEMO-4 commit matches. The later commit is in the same history but carries
            // another key.
            assertEquals(List.of(revision + " DEMO-4 Show the last commit"), facade.getCommitsForIssue("DEMO-4").stream()
                    .map((Commit c) -> c.getRevision() + " " + c.getMessage()).collect(Collectors.toList()));
            // Both the branch named after the issue and master are returned. Sorting makes the
            // check independent of the order the facade returns them in.
            assertEquals(List.of("DEMO-4-dashboard", "master"), facade.getBranchesForIssue("DEMO-4").stream()
                    .map(Branch::getName).sorted().collect(Collectors.toList()));

            IssueService issues = ComponentAccessor.getComponent(IssueService.class);
            Issue issue = issues.getIssue(admin, "DEMO-4").getIssue();
            CommitService commitService = ComponentAccessor.getOSGiComponentInstanceOfType(CommitService.class);
            CommitService.GetCommitsResult commits = commitService.getCommitsForUser(admin, issue, false);
            assertTrue(commits.isValid() && commits.isAllRepositoryAccessVerified());
            assertEquals(revision, commits.getReturnedValue().iterator().next().getRevision());
            ApplicationUser bob = ComponentAccessor.getComponent(UserManager.class).getUserByName("bob");
            // bob's request for TEST-2 is not valid, whereas admin's request above was valid and
            // had access to every repository verified.
            assertFalse(commitService.getCommitsForUser(bob, issues.getIssue(admin, "TEST-2").getIssue(), false).isValid());
            // List.copyOf turns the returned collection into a List, so it can be compared with
            // List.of().
            assertEquals(List.of(), List.copyOf(ComponentAccessor.getOSGiComponentInstanceOfType(PullRequestService.class)
                    .getPullRequestsForUser(admin, issue).getReturnedValue()));
        } finally {
            // Runs even when an assertion fails, so the repository does not stay connected for
            // later tests.
            facade.deleteRepository(id, false);
            host.setCurrentUser(null);
        }
    }
}
