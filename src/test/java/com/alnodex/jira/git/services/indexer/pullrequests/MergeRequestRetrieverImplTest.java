/*
 * Runs GitHub- and GitLab-style servers locally over a folder of git repositories and creates pull
 * and merge requests through their REST APIs. Each server is then connected as an integration with
 * a personal token, and the test checks what the index stored or what the issue view shows.
 * connect creates the integration, waits until it has indexed and found repositories, reindexes
 * the first repository and returns it. reindex queues a manual reindex and blocks until the queue
 * has processed it. states reads the stored request states from the DAO. Each test stops its
 * servers in finally.
 */
package com.alnodex.jira.git.services.indexer.pullrequests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.remote.RemoteRepositories.await;
import static standin.remote.RemoteRepositories.branch;
import static standin.remote.RemoteRepositories.call;
import static standin.remote.RemoteRepositories.commit;

import com.alnodex.jira.git.ao.dao.MergeRequestDao;
import com.alnodex.jira.git.ao.model.MergeRequestEntity;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHost;
import standin.remote.GitHubServer;
import standin.remote.GitLabServer;
import standin.remote.RemoteServer;

/**
 * Pull and merge requests of the stand-in GitHub and GitLab servers, fetched by the reindex of the
 * integration's repositories and linked to issues by the merge-request index.
 */
class MergeRequestRetrieverImplTest {

    /**
     * Shared Jackson mapper, used only to read the reply trees in connect.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A fresh folder for each test holds the repositories the servers serve, so names such as
     * zoo/app or park/app never meet a repository left by another test.
     */
    @TempDir
    File folder;

    @Test
    void pullAndMergeRequestsAreFetchedAndShownForTheirIssue() throws Exception {
        // Creates a branch feature in zoo/app that differs from main, so the pull request has a
        // head to compare.
        commit(folder, "zoo/app", "feature", "work");
        // start(0) lets the system pick a free port; url() then gives the base address the server
        // actually listens on.
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "zoo").start(0);
        RemoteServer gitlab = new GitLabServer(folder).user("alice", "glpat-alice", "zoo").start(0);
        try {
            call(github, "POST", "api/v3/repos/zoo/app/pulls", "tok-alice", "{\"title\":\"DEMO-4 on GitHub\",\"head\":\"feature\",\"base\":\"main\"}");
            // GitLab addresses the project by its URL-encoded path, so zoo/app is sent as
            // zoo%2Fapp. In both requests the title carries DEMO-4, which is what links the
            // request to the issue.
            call(gitlab, "POST", "api/v4/projects/zoo%2Fapp/merge_requests", "glpat-alice",
                    "{\"title\":\"DEMO-4 on GitLab\",\"source_branch\":\"feature\",\"target_branch\":\"main\"}");
            // connect has already reindexed each repository, but linking the requests to DEMO-4 is
            // done by this explicit merge-request index update.
            for (SingleGitManager repository : new SingleGitManager[] {connect("GITHUB_SERVER", github, "tok-alice"),
                    connect("GITLAB_SERVER", gitlab, "glpat-alice")}) {
                // behind the licence gate: the merge-request step of the index update
                ComponentAccessor.getOSGiComponentInstanceOfType(MergeRequestIndexManager.class).updateMergeRequestIndex(repository);
            }

            // showHidden is given once per group, so both the GitHub group and the GitLab group
            // appear in the one response.
            String shown = TestHost.get("/rest/gitplugin/1.0/issuegitdetails/issue/DEMO-4/pullRequest?showHidden=PULL_REQUESTS_GROUP"
                    + "&showHidden=MERGE_REQUESTS_GROUP", "admin").body;
            assertTrue(shown.contains("\"title\":\"DEMO-4 on GitHub\"") && shown.contains("\"title\":\"DEMO-4 on GitLab\""), shown);
            // Links follow each platform's web form, /pull/1 on GitHub and /-/merge_requests/1 on
            // GitLab. The number is 1 because each is the first request of its repository.
            assertTrue(shown.contains(github.url() + "zoo/app/pull/1") && shown.contains(gitlab.url() + "zoo/app/-/merge_requests/1"), shown);
        } finally {
            github.stop();
            gitlab.stop();
        }
    }

    @Test
    void statesFollowTheRemoteAndEveryPageIsRead() throws Exception {
        // There are 101 branches and requests, more than one page of 100 holds. A reader that
        // stops after the first page would count 100 and fail the size checks below.
        for (int i = 1; i <= 101; i++) {
            commit(folder, "park/app", "b" + i, "work " + i);
        }
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "park").start(0);
        RemoteServer gitlab = new GitLabServer(folder).user("alice", "glpat-alice", "park").start(0);
        try {
            for (int i = 1; i <= 101; i++) {
                call(github, "POST", "api/v3/repos/park/app/pulls", "tok-alice", "{\"title\":\"PR " + i + "\",\"head\":\"b" + i + "\",\"base\":\"main\"}");
                call(gitlab, "POST", "api/v4/projects/park%2Fapp/merge_requests", "glpat-alice",
                        "{\"title\":\"MR " + i + "\",\"source_branch\":\"b" + i + "\",\"target_branch\":\"main\"}");
            }
            SingleGitManager onGithub = connect("GITHUB_SERVER", github, "tok-alice");
            SingleGitManager onGitlab = connect("GITLAB_SERVER", gitlab, "glpat-alice");
            // states is keyed by external id, so 101 entries for each platform means every page
            // was fetched and stored.
            assertEquals(101, states(onGithub).size());
            assertEquals(101, states(onGitlab).size());

            // Adds a commit on b1 and moves main to it, so b1 is contained in main and request 1
            // becomes merged.
            branch(folder, "park/app", "main", commit(folder, "park/app", "b1", "more work"));
            // Passing null removes branch b2, so request 2 loses its head and becomes closed.
            // Request 3 is left untouched and stays open.
            branch(folder, "park/app", "b2", null);
            reindex(onGithub);
            reindex(onGitlab);

            assertEquals("MERGED CLOSED OPEN", states(onGithub).get("1") + " " + states(onGithub).get("2") + " " + states(onGithub).get("3"));
            // GitLab names the open state "opened", so the same three cases read OPENED here,
            // against OPEN on GitHub.
            assertEquals("MERGED CLOSED OPENED", states(onGitlab).get("1") + " " + states(onGitlab).get("2") + " " + states(onGitlab).get("3"));
        } finally {
            github.stop();
            gitlab.stop();
        }
    }

    @Test
    void theUpdatedHookGetsTheStateBeforeAndAfterTheUpdate() throws Exception {
        // Calls the host once so its components, JiraHome among them, can be looked up before the
        // hook file is written.
        TestHost.get();
        File hook = new File(ComponentAccessor.getComponent(JiraHome.class).getHomePath(), "data/git-plugin/scripts/on-merge-req-updated.js");
        // The script parses the old and new request JSON and writes "old -> new" state into a
        // system property named after the title. The hook runs in the same JVM, so the test can
        // read the property back after the second reindex.
        Files.writeString(hook.toPath(), "var o = JSON.parse(String(oldPullreqJson)), n = JSON.parse(String(pullreqJson));"
                + "java.lang.System.setProperty('hook.' + n.title, o.requestState + ' -> ' + n.requestState)");
        commit(folder, "hooked/app", "feature", "work");
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "hooked").start(0);
        try {
            SingleGitManager repository = connect("GITHUB_SERVER", github, "tok-alice");
            // A missing hook is remembered for five seconds (an earlier test may have asked for it), and hooks run for
            // requests created after the repository was connected, in GitHub's whole seconds.
            Thread.sleep(5100);
            call(github, "POST", "api/v3/repos/hooked/app/pulls", "tok-alice", "{\"title\":\"DEMO-5 hooked\",\"head\":\"feature\",\"base\":\"main\"}");
            // The first reindex stores the request as OPEN. The next line moves main to the new
            // head of feature, so the second reindex sees it MERGED and the hook fires with both
            // states.
            reindex(repository);
            branch(folder, "hooked/app", "main", commit(folder, "hooked/app", "feature", "more work"));
            reindex(repository);
            assertEquals("OPEN -> MERGED", System.getProperty("hook.DEMO-5 hooked"));
        } finally {
            github.stop();
        }
    }

    /** The integration of the account's repositories, with the admin's token, and its first repository once reindexed. */
    static SingleGitManager connect(String type, RemoteServer server, String pat) throws Exception {
        // The JSON is built by concatenation, so type, origin and pat must not contain quotes or
        // backslashes.
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/integration", "admin", "application/json",
                "{\"type\":\"" + type + "\",\"origin\":\"" + server.url() + "\",\"pat\":\"" + pat + "\",\"displayName\":\"" + type + "\"}");
        // path(...).asInt() gives 0 instead of throwing when the reply has no integration id.
        int id = JSON.readTree(created.body).path("integration").path("id").asInt();
        // The same token is set again through the repository PAT endpoint, using the integration's
        // id.
        TestHost.call("PUT", "/rest/gitplugin/1.0/repository/" + id + "/pat", "admin", "application/json", "{\"pat\":\"" + pat + "\"}");
        AggregatedGitManager integration = (AggregatedGitManager) ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class)
                .getGitManager(id);
        // Polls until the integration has a last-indexed date and at least one repository; without
        // this wait, get(0) below could find an empty list.
        await(() -> integration.getLastIndexedDate() != null && !integration.getRepositories().isEmpty());
        // Reindexes the first repository, so its requests are stored before the caller reads
        // states or the issue view.
        reindex(integration.getRepositories().get(0));
        return integration.getRepositories().get(0);
    }

    /** The stored states of the repository's pull or merge requests, by id. */
    static Map<String, String> states(SingleGitManager repository) {
        // TreeMap orders the ids as strings ("1", "10", "100", "101", "11", …). The tests only
        // look ids up, so that order is not relied on.
        Map<String, String> states = new TreeMap<>();
        // streamByRepoId hands each stored entity of the repository to the callback, which casts
        // it to read its id and state.
        ComponentAccessor.getOSGiComponentInstanceOfType(MergeRequestDao.class).streamByRepoId(repository.getId(),
                entity -> states.put(((MergeRequestEntity) entity).getExternalId(), ((MergeRequestEntity) entity).getMergeRequestState()));
        return states;
    }

    static void reindex(SingleGitManager repository) {
        // putToQueueReindex returns the queue item's id. waitForReindexQueueProcessed blocks on
        // that id, so anything read afterwards reflects this reindex.
        String item = ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueManager.class)
                .putToQueueReindex(repository.getId(), ReindexSource.MANUAL, 24);
        ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).waitForReindexQueueProcessed(item, true);
    }
}
