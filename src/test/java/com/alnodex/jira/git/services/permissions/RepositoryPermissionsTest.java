/*
 * Checks over the plug-in's REST API which users see which repositories and what they can do with
 * their tokens. Before all tests, connect creates three local repositories with different global
 * and mapping flags, and their ids are kept in static fields that the tests and the final cleanup
 * share. visible keeps only names with the shared "perm-" prefix, so repositories made by other
 * tests don't disturb the expected lists. The secure-mode tests switch the global setting on and
 * turn it off in finally blocks, so later tests run with it off again.
 */
package com.alnodex.jira.git.services.permissions;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestHost;
import standin.remote.GitLabServer;
import standin.remote.RemoteRepositories;
import standin.remote.RemoteServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Who sees which repository (project mapping through the project permissions of the users' groups,
 * global repositories, secure mode with the users' tokens on an integration) and the users' personal access tokens,
 * over HTTP.
 */
class RepositoryPermissionsTest {

    private static final String REST = "/rest/gitplugin/1.0";
    private static final String JSON = "application/json";

    @TempDir
    static File folder;
    /**
     * Ids returned by the create call; the tests build per-repository URLs from them and
     * removeRepositories deletes each one.
     */
    private static int global;
    private static int testOnly;
    private static int unmapped;

    /**
     * Initialises a Git repository in a folder named after the repository, makes one commit whose
     * message starts with an issue key, then registers that folder as the origin. flags is spliced
     * into the JSON body as it stands, so it must be one or more complete JSON members with no
     * trailing comma. A missing id would read as 0, but the status assertion fails first.
     */
    private static int connect(String name, String flags) throws Exception {
        File dir = new File(folder, name);
        try (Git git = Git.init().setDirectory(dir).call()) {
            // setAllowEmpty lets the commit go through with nothing staged, so the repository gets
            // a head without any files being written.
            git.commit().setMessage("DEMO-1 " + name).setAllowEmpty(true).call();
        }
        TestHost.Response created = TestHost.call("POST", REST + "/repository", "admin", JSON,
                "{\"displayName\":\"" + name + "\",\"origin\":\"" + dir.getPath() + "\"," + flags + "}");
        assertEquals(200, created.status, created.body);
        return new ObjectMapper().readTree(created.body).path("id").asInt();
    }

    @BeforeAll
    static void connectRepositories() throws Exception {
        global = connect("perm-global", "\"global\":true");
        testOnly = connect("perm-test", "\"global\":false,\"projectMappingIds\":[10001]");
        unmapped = connect("perm-unmapped", "\"global\":false");
    }

    @AfterAll
    static void removeRepositories() throws Exception {
        for (int id : new int[] {global, testOnly, unmapped}) {
            // deleteFiles=false leaves the folders to the TempDir cleanup; the status is not
            // checked, so a failed delete doesn't fail the run.
            TestHost.call("DELETE", REST + "/repository?id=" + id + "&deleteFiles=false&sync=true", "admin", null, null);
        }
    }

    /** The names of this test's repositories in the list the user gets, sorted. */
    private static List<String> visible(String path, String user) throws Exception {
        TestHost.Response list = TestHost.get(REST + path, user);
        assertEquals(200, list.status, list.body);
        List<String> names = new ArrayList<>();
        for (JsonNode repository : new ObjectMapper().readTree(list.body).path("repositories")) {
            // Other repositories the host lists for the user are dropped; only this class's prefix
            // counts.
            if (repository.path("displayName").asText().startsWith("perm-")) {
                names.add(repository.path("displayName").asText());
            }
        }
        // Sorting makes the comparison independent of the order in which the server lists
        // repositories.
        Collections.sort(names);
        return names;
    }

    @Test
    void projectMappingDecidesWhoSeesARepository() throws Exception {
        // On the plain listing admin sees all three, alice sees the global one and the one mapped
        // to her project, and bob sees only the global one.
        assertEquals(List.of("perm-global", "perm-test", "perm-unmapped"), visible("/repository", "admin"));
        assertEquals(List.of("perm-global", "perm-test"), visible("/repository", "alice"));
        assertEquals(List.of("perm-global"), visible("/repository", "bob"));
        // The repository browser's list follows the mapping for administrators too.
        assertEquals(List.of("perm-global", "perm-test"), visible("/repository/all?filter=perm-", "admin"));
        assertEquals(List.of("perm-global"), visible("/repository/all?filter=perm-", "bob"));
        assertEquals(List.of("perm-global", "perm-test"), visible("/repository?projectKey=TEST", "alice"));

        // The info endpoint applies the same visibility: 200 for a user who can see the mapped
        // repository, 403 for one who can't.
        assertEquals(200, TestHost.get(REST + "/repository/" + testOnly + "/info", "alice").status);
        assertEquals(403, TestHost.get(REST + "/repository/" + testOnly + "/info", "bob").status);
        // An unknown project key gives 400 with a message naming the key, and bob's call shows
        // that a known key he has no access to gives 400 too.
        TestHost.Response unknownProject = TestHost.get(REST + "/repository?projectKey=NOPE", "alice");
        assertEquals(400, unknownProject.status);
        assertTrue(unknownProject.body.contains("There is no project with the key NOPE."), unknownProject.body);
        assertEquals(400, TestHost.get(REST + "/repository?projectKey=TEST", "bob").status);
    }

    @Test
    void secureModeHidesRepositoriesOutsideIntegrationsFromEveryone() throws Exception {
        try {
            // Once secure mode is on, these repositories belong to no integration, so the browser
            // list is empty even for admin and info is refused.
            assertEquals(200, TestHost.call("POST", REST + "/global-settings", "admin", JSON, "{\"secureMode\":true}").status);
            assertEquals(List.of(), visible("/repository/all?filter=perm-", "admin"));
            assertEquals(List.of(), visible("/repository/all?filter=perm-", "alice"));
            assertEquals(403, TestHost.get(REST + "/repository/" + global + "/info", "alice").status);
        } finally {
            // The reset sits in finally so a failed assertion can't leave secure mode on for other
            // tests; the check after the block confirms the list is back.
            TestHost.call("POST", REST + "/global-settings", "admin", JSON, "{\"secureMode\":false}");
        }
        assertEquals(List.of("perm-global", "perm-test"), visible("/repository/all?filter=perm-", "alice"));
    }

    @Test
    void secureModeFollowsEachUsersTokenAndKeepsItsAnswerWhileTheServiceIsDown() throws Exception {
        File served = new File(folder, "gitlab");
        RemoteRepositories.commit(served, "crew/app", "main", "DEMO-1 app");
        // The served folder holds one repository, and both users have a token in the same group,
        // so each can list it through the integration.
        RemoteServer gitlab = new GitLabServer(served).user("admin", "glpat-admin", "crew").user("alice", "glpat-alice", "crew").start(0);
        TestHost.Response created = TestHost.call("POST", REST + "/integration", "admin", JSON,
                "{\"type\":\"GITLAB_SERVER\",\"origin\":\"" + gitlab.url() + "\",\"pat\":\"glpat-admin\",\"displayName\":\"crew\"}");
        // The new integration's id is nested under integration.id in the response, not at the top
        // level.
        int integration = new ObjectMapper().readTree(created.body).path("integration").path("id").asInt();
        MultipleGitRepositoryManager repositories = ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class);
        // Waits until the integration's scan has registered at least one repository, then builds
        // that repository's info URL.
        String info = REST + "/repository/" + RemoteRepositories.await(() -> repositories.getAggregatedGitManager(integration)
                .getRepositories().stream().findAny().orElse(null)).getId() + "/info";
        GitRepositoryPermissionManager permissions = ComponentAccessor.getOSGiComponentInstanceOfType(GitRepositoryPermissionManager.class);
        // Reads the private executor field by reflection so that the test can wait on its
        // completed task count after asking for a renewal.
        Field renewals = GitRepositoryPermissionManagerImpl.class.getDeclaredField("executorScheduled");
        renewals.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) renewals.get(permissions);
        try {
            assertEquals(200, TestHost.call("POST", REST + "/global-settings", "admin", JSON, "{\"secureMode\":true}").status);
            // In secure mode, storing alice's own token on the integration is what lets her see
            // its repository. The status is awaited because the answer can take a while to change.
            assertEquals(200, TestHost.call("PUT", REST + "/repository/" + integration + "/pat", "alice", JSON, "{\"pat\":\"glpat-alice\"}").status);
            RemoteRepositories.await(() -> TestHost.get(info, "alice").status == 200);
            // bob has stored no token for the integration, so he is refused.
            assertEquals(403, TestHost.get(info, "bob").status);

            // A renewal (as an integration scan that found new repositories asks) whose listing fails because the
            // service is down leaves the answer the user's token gave.
            gitlab.stop();
            // Taken before the request, so the await below waits until at least one task finishes
            // after this point.
            long before = executor.getCompletedTaskCount();
            permissions.requestCacheUpdate(integration);
            RemoteRepositories.await(() -> executor.getCompletedTaskCount() > before);
            assertEquals(200, TestHost.get(info, "alice").status);
        } finally {
            TestHost.call("POST", REST + "/global-settings", "admin", JSON, "{\"secureMode\":false}");
            TestHost.call("DELETE", REST + "/integration/" + integration + "?sync=true", "admin", null, null);
            // Stopped again here in case the try block failed before the earlier stop.
            gitlab.stop();
        }
    }

    @Test
    void keepsEachUsersTokenForTheRepositoriesTheyCanRead() throws Exception {
        String pat = REST + "/repository/" + testOnly + "/pat";
        // Storing a token needs read access to the repository. Afterwards alice's token list names
        // exactly this repository id, while admin's stays empty.
        assertEquals(200, TestHost.call("PUT", pat, "alice", JSON, "{\"pat\":\"token-of-alice\"}").status);
        assertTrue(TestHost.get(REST + "/pat", "alice").body.contains("\"repoIds\":[" + testOnly + "]"));
        assertEquals("{\"success\":true,\"repoIds\":[]}", TestHost.get(REST + "/pat", "admin").body);
        // A token stored on a repository does not show up among the user's integration tokens.
        assertEquals("{\"integrations\":[],\"success\":true,\"areRepositoriesLoading\":false}",
                TestHost.get(REST + "/user-profile/integration-pats", "alice").body);

        // A user without access gets 403, and a repository id that doesn't exist gets 400.
        assertEquals(403, TestHost.call("PUT", pat, "bob", JSON, "{\"pat\":\"token-of-bob\"}").status);
        assertEquals(400, TestHost.call("PUT", REST + "/repository/999999/pat", "alice", JSON, "{\"pat\":\"x\"}").status);

        // Deleting the token empties alice's list again, so no token is left behind for later
        // tests.
        assertEquals(200, TestHost.call("DELETE", pat, "alice", null, null).status);
        assertEquals("{\"success\":true,\"repoIds\":[]}", TestHost.get(REST + "/pat", "alice").body);
    }
}
