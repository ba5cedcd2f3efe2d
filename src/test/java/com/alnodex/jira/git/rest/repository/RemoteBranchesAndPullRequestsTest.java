/*
 * Creates GitHub and GitLab integrations over local servers and, through the plug-in's repository
 * REST resource, makes and deletes branches and opens pull or merge requests on them. connect
 * posts the integration, stores the admin's token on it and waits for the first index before
 * handing back the repository. Results are checked twice: in the servers' bare repositories on
 * disk through branch, and through each server's own API. The second test shows that refusals from
 * the remote, a duplicate request or a token that cannot see the repository, come back as error
 * responses and leave nothing behind.
 */
package com.alnodex.jira.git.rest.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.remote.RemoteRepositories.await;
import static standin.remote.RemoteRepositories.call;
import static standin.remote.RemoteRepositories.commit;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHost;
import standin.remote.GitHubServer;
import standin.remote.GitLabServer;
import standin.remote.RemoteServer;

/** Branches and pull or merge requests made on the stand-in GitHub and GitLab servers through the repository REST API. */
class RemoteBranchesAndPullRequestsTest {

    /**
     * Repository resource; branch, pull-request and token paths are built by appending an id to
     * it.
     */
    private static final String PATH = "/rest/gitplugin/1.0/repository/";
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    File folder;

    @Test
    void createsAndDeletesBranchesAndOpensPullRequestsOnTheRemote() throws Exception {
        // One repository per test, so connect's first repository is always shop/web.
        commit(folder, "shop/web", "feature", "DEMO-2 feature work");
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "shop").start(0);
        RemoteServer gitlab = new GitLabServer(folder).user("alice", "glpat-alice", "shop").start(0);
        try {
            // Each row holds the integration type, the token, the state the plug-in reports for a
            // new request, and the server's list endpoint for checking it.
            for (String[] service : new String[][] {{"GITHUB_SERVER", "tok-alice", "OPEN", "pulls?state=all"},
                    {"GITLAB_SERVER", "glpat-alice", "OPENED", "merge_requests"}}) {
                RemoteServer server = service[0].startsWith("GITHUB") ? github : gitlab;
                SingleGitManager repository = connect(service[0], server, service[1]);
                String branches = PATH + repository.getId() + "/branches?branchName=DEMO-2-fix";

                TestHost.Response made = TestHost.call("POST", branches + "&baseSha=main", "admin", "application/json", null);
                assertEquals(200, made.status, made.body);
                // Read from the server's bare repository, which shows the branch was pushed to the
                // remote.
                assertTrue(branch("shop/web", "DEMO-2-fix") != null);
                // Waits until the plug-in's clone has fetched the branch before it is deleted.
                await(() -> repository.getBranches().containsKey("DEMO-2-fix"));
                assertEquals(200, TestHost.call("DELETE", branches, "admin", "application/json", null).status);
                assertNull(branch("shop/web", "DEMO-2-fix"));

                TestHost.Response opened = TestHost.call("POST", PATH + repository.getId() + "/pullRequest", "admin", "application/json",
                        "{\"baseBranch\":\"main\",\"compareBranch\":\"feature\",\"title\":\"DEMO-2 feature\",\"issueKey\":\"DEMO-2\","
                                + "\"integrationType\":\"" + service[0] + "\"}");
                // GitHub reports a new pull request as OPEN and GitLab a new merge request as
                // OPENED, and the plug-in passes that state back.
                assertEquals(service[2], JSON.readTree(opened.body).path("state").asText(), opened.body);
                // GitHub's v3 API addresses owner/repo, while GitLab's v4 API takes the
                // URL-encoded project path "shop%2Fweb".
                String api = service[0].startsWith("GITHUB") ? "api/v3/repos/shop/web/" : "api/v4/projects/shop%2Fweb/";
                assertTrue(call(server, "GET", api + service[3], service[1], null).contains("\"title\":\"DEMO-2 feature\""));
            }
        } finally {
            github.stop();
            gitlab.stop();
        }
    }

    @Test
    void refusesWhatTheRemoteRefuses() throws Exception {
        commit(folder, "farm/barn", "feature", "DEMO-3 work");
        // The second account has no group and so no access to the farm repositories.
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "farm").user("bob", "tok-bob").start(0);
        RemoteServer gitlab = new GitLabServer(folder).user("alice", "glpat-alice", "farm").start(0);
        try {
            SingleGitManager onGithub = connect("GITHUB_SERVER", github, "tok-alice");
            SingleGitManager onGitlab = connect("GITLAB_SERVER", gitlab, "glpat-alice");
            String pullRequest = "{\"baseBranch\":\"main\",\"compareBranch\":\"feature\",\"title\":\"DEMO-3\",\"issueKey\":\"DEMO-3\","
                    + "\"integrationType\":\"%s\"}";
            // The first requests from feature into main are made without checking their responses;
            // only the repeats below are checked.
            TestHost.call("POST", PATH + onGithub.getId() + "/pullRequest", "admin", "application/json", String.format(pullRequest, "GITHUB_SERVER"));
            TestHost.call("POST", PATH + onGitlab.getId() + "/pullRequest", "admin", "application/json", String.format(pullRequest, "GITLAB_SERVER"));

            TestHost.Response again = TestHost.call("POST", PATH + onGithub.getId() + "/pullRequest", "admin", "application/json",
                    String.format(pullRequest, "GITHUB_SERVER"));
            // A duplicate on GitHub surfaces as the plug-in's MergeRequestCreationException, while
            // GitLab's own message is passed through.
            assertTrue(again.status >= 400 && again.body.contains("MergeRequestCreationException"), again.body);
            again = TestHost.call("POST", PATH + onGitlab.getId() + "/pullRequest", "admin", "application/json",
                    String.format(pullRequest, "GITLAB_SERVER"));
            assertTrue(again.status >= 400 && again.body.contains("Another open merge request already exists for this source branch"), again.body);

            // A non-admin Jira user stores, for the whole integration, the token of the account
            // that cannot see the repository.
            TestHost.call("PUT", PATH + integrationOf(onGithub) + "/pat", "alice", "application/json", "{\"pat\":\"tok-bob\"}");
            TestHost.Response unseen = TestHost.call("POST", PATH + onGithub.getId() + "/branches?branchName=x&baseSha=main", "alice",
                    "application/json", null);
            // That token's account cannot see the repository, so the remote answers Not Found and
            // no branch is created.
            assertTrue(unseen.status >= 400 && unseen.body.contains("Not Found"), unseen.body);
            assertNull(branch("farm/barn", "x"));
        } finally {
            github.stop();
            gitlab.stop();
        }
    }

    /** Connects the account's repositories as an integration with the admin's token and returns the first one once they are synchronised. */
    private static SingleGitManager connect(String type, RemoteServer server, String pat) throws Exception {
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/integration", "admin", "application/json",
                "{\"type\":\"" + type + "\",\"origin\":\"" + server.url() + "\",\"pat\":\"" + pat + "\",\"displayName\":\"" + type + "\"}");
        // The creation status is not checked here; a missing id reads as 0, and the PUT below then
        // fails.
        int id = JSON.readTree(created.body).path("integration").path("id").asInt();
        assertEquals(200, TestHost.call("PUT", PATH + id + "/pat", "admin", "application/json", "{\"pat\":\"" + pat + "\"}").status);
        AggregatedGitManager integration = (AggregatedGitManager) ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class)
                .getGitManager(id);
        // A last indexed date is set only once the first sync is done, so the repositories are
        // listed by then.
        await(() -> integration.getLastIndexedDate() != null);
        return integration.getRepositories().get(0);
    }

    private static int integrationOf(SingleGitManager repository) {
        // Searches every integration for the one that holds this repository; get() throws when
        // none does.
        return ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getAggregatedGitManagerList().stream()
                .filter(i -> i.getRepositories().contains(repository)).findFirst().get().getId();
    }

    private String branch(String path, String name) throws Exception {
        // Opens the server's bare repository for the path and answers the branch name if that ref
        // exists, otherwise null.
        try (org.eclipse.jgit.lib.Repository git = new FileRepositoryBuilder().setGitDir(new File(folder, path + ".git")).build()) {
            return git.exactRef("refs/heads/" + name) == null ? null : name;
        }
    }
}
