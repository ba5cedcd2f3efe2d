/*
 * Tests reindexing through the v1 and v2 REST resources and through the webwork actions behind the
 * reindex pages. REST starts queue nothing without a licence, so tasks are put straight into the
 * reindex queue. Their status, reset flags, children and effect on the issue keys of commits are
 * then read back. Page actions are created and executed through TestActions inside a request built
 * by request(), logged in as admin or bob; logOut clears both after every test. New tasks are told
 * apart by comparing entity ids taken before and after each call.
 */
package com.alnodex.jira.git.rest;

import com.alnodex.jira.git.action.reindex.ReindexGitRepositoriesAction;
import com.alnodex.jira.git.action.reindex.StartReindexGitRepositoriesAction;
import com.alnodex.jira.git.action.repository.ResetAllLastIndexedRevisionsAction;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;
import webwork.action.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.alnodex.jira.git.services.indexer.revisions.Indexing.commits;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Manual and API reindex: the REST resources of both versions and the reindex pages. Starting a
 * reindex is behind the licence check; the tests go on from the queue call the check would have let
 * through.
 */
class ReindexResourceTest {

    private static final String INDEX = "/rest/gitplugin/1.0/index";

    /**
     * Clears the logged-in user and the servlet request after each test, so no test inherits the
     * action context of another.
     */
    @AfterEach
    void logOut() throws Exception {
        TestActions.logIn(null);
        ServletActionContext.setRequest(null);
    }

    @Test
    void startIsRefusedWithoutLicenceAndTheStatusReadsTheQueue() throws Exception {
        int repoId = Indexing.connect("manual", Indexing.path(Indexing.repository("manual", "DEMO-1")), "");
        Set<String> before = ids(ReindexSource.MANUAL);

        // The v1 start takes a form-encoded repoId. Without a licence it answers 200 with an empty
        // threadId.
        assertEquals("", json(TestHost.call("POST", INDEX, "admin", "application/x-www-form-urlencoded", "repoId=" + repoId)).getString("threadId"));
        TestHost.Response v2 = TestHost.call("POST", "/rest/gitplugin/2.0/reindex", "admin", "application/json", "{\"repoId\":" + repoId + ",\"priority\":5}");
        assertEquals("", json(v2).getString("threadId"));
        assertEquals(before, ids(ReindexSource.MANUAL), "nothing was queued");
        // A priority of 0 is refused with 400, while 5 passed validation above.
        assertEquals(400, TestHost.call("POST", "/rest/gitplugin/2.0/reindex", "admin", "application/json", "{\"repoId\":" + repoId + ",\"priority\":0}").status);
        // An unknown repository id is refused with 400 as well.
        assertEquals(400, TestHost.call("POST", INDEX, "admin", "application/x-www-form-urlencoded", "repoId=99999").status);

        // Queues directly, at priority 24, the task a licensed start would queue, so the status
        // resources have a real task to read.
        String taskId = queue().putToQueueReindex(repoId, ReindexSource.MANUAL, 24);
        Indexing.await(taskId);
        // The v1 and the v2 status resources both report the same finished task.
        for (String status : new String[] {INDEX, "/rest/gitplugin/2.0/reindex"}) {
            JSONObject done = json(TestHost.get(status + "?repoId=" + repoId + "&threadId=" + taskId, "admin"));
            assertTrue(done.getBoolean("finished"));
            assertEquals(100.0, done.getDouble("completionPercentage"));
            assertTrue(done.getJSONArray("messages").toString().contains("Reindexing of repository " + repoId + " finished."));
        }
        // An unknown thread id is answered with 200, marked unfinished, with a not-found message.
        JSONObject unknown = json(TestHost.get(INDEX + "?threadId=unknown", "admin"));
        assertFalse(unknown.getBoolean("finished"));
        assertTrue(unknown.getJSONArray("messages").toString().contains("No indexing task was found."));
    }

    @Test
    void resetRebuildsTheIndexOfTheRepositoryFromScratch() throws Exception {
        Git git = Indexing.repository("reset", "DEMO-1 noted");
        RevCommit commit = git.log().call().iterator().next();
        // The commit names DEMO-1 in its message and DEMO-2 only in a git note.
        git.notesAdd().setObjectId(commit).setMessage("also DEMO-2").call();
        int repoId = Indexing.connect("reset", Indexing.path(git), "");
        Indexing.reindex(repoId, 0);
        String issues = "/rest/gitplugin/1.0/repository/" + repoId + "/commits/" + commit.name() + "/issues";
        // Links the commit to TEST-1 by hand through the commit issues resource.
        TestHost.call("POST", issues, "admin", "application/json", "{\"changeStrs\":[\"a:TEST-1\"]}");
        git.notesRemove().setObjectId(commit).call();
        Indexing.reindex(repoId, 0);
        // An ordinary reindex after the note is removed still finds DEMO-2; the reset below must
        // clear it.
        assertEquals(Collections.singletonList(commit.name()), commits(repoId, "DEMO-2"), "a removed note leaves its key");

        String taskId = json(TestHost.call("POST", INDEX + "/reset/" + repoId, "admin", "application/json", null)).getString("threadId");
        ReindexQueueEntity reset = entity(taskId);
        // The reset is queued with operation flags 1, the value the reset-all tests also check.
        assertEquals(1, reset.getOperationFlags());
        assertEquals(ReindexSource.ON_RESET_REPOSITORY, reset.getReindexSource());
        Indexing.await(taskId);
        Indexing.indexBehindGate(taskId, repoId, 1);

        // After the reset only the keys still in the repository remain, and the manual TEST-1 link
        // is applied again.
        assertEquals(Collections.emptyList(), commits(repoId, "DEMO-2"));
        assertEquals(Collections.singletonList(commit.name()), commits(repoId, "DEMO-1"));
        assertEquals(Collections.singletonList(commit.name()), commits(repoId, "TEST-1"), "manual links are applied again");
        // A user without rights, bob here, gets 403 from the reset resources.
        assertEquals(403, TestHost.call("POST", INDEX + "/reset/" + repoId, "bob", "application/json", null).status);
    }

    @Test
    void resetAllQueuesEveryRepositoryWithTheResetFlag() throws Exception {
        int repoId = Indexing.connect("all", Indexing.path(Indexing.repository("all", "DEMO-1")), "");
        String taskId = json(TestHost.call("POST", INDEX + "/reset/all", "admin", "application/json", null)).getString("threadId");
        Indexing.await(taskId);

        // Children of the reset-all task are read by parent id after it has finished; the
        // connected repository must be among them with flag 1.
        List<ReindexQueueEntity> children = queue().getItems(null, 1000, null, null, null, null, taskId).stream()
                .filter(item -> taskId.equals(item.getParentId())).collect(Collectors.toList());
        assertTrue(children.stream().anyMatch(item -> item.getRepositoryId() == repoId && item.getOperationFlags() == 1), children.toString());
        assertEquals(403, TestHost.call("POST", INDEX + "/reset/all", "bob", "application/json", null).status);
    }

    @Test
    void reindexPagesAreBehindTheLicenceAndQueueWhatTheyAreAskedFor() throws Exception {
        int repoId = Indexing.connect("pages", Indexing.path(Indexing.repository("pages", "DEMO-1")), "");
        // Over HTTP all three pages render the no-licence text, so the actions below are created
        // and executed directly.
        for (String page : new String[] {"GIJStartReindexGitRepositories", "GIJReindexGitRepositories", "GIJResetAllLastIndexedRevisions"}) {
            assertTrue(TestHost.get("/secure/" + page + ".jspa", "admin").body.contains("no licence"), page);
        }
        TestActions.logIn("admin");

        Set<String> before = ids(ReindexSource.MANUAL);
        // A repoId parameter starts a reindex of that repository only.
        request(Collections.singletonMap("repoId", String.valueOf(repoId)));
        StartReindexGitRepositoriesAction start = TestActions.create(StartReindexGitRepositoriesAction.class);
        assertEquals("none", TestActions.execute(start));
        assertEquals("GIJReindexGitRepositories!progress.jspa", start.getRedirectUrl());
        ReindexQueueEntity one = added(before, ReindexSource.MANUAL);
        assertEquals(repoId, one.getRepositoryId());
        assertEquals(ReindexSource.MANUAL, one.getReindexSource());

        before = ids(ReindexSource.MANUAL);
        // A reindex parameter without repoId queues one task for all repositories, with repository
        // id 0.
        request(Collections.singletonMap("reindex", ""));
        assertEquals("none", TestActions.execute(TestActions.create(StartReindexGitRepositoriesAction.class)));
        ReindexQueueEntity everyRepository = added(before, ReindexSource.MANUAL);
        assertEquals(0, everyRepository.getRepositoryId());
        Indexing.await(everyRepository.getEntityId());

        // With nothing running, the progress view answers input, reports NA as the start date and
        // renders the no-reindex text.
        ReindexGitRepositoriesAction progress = TestActions.create(ReindexGitRepositoriesAction.class);
        assertEquals("success", TestActions.execute(progress));
        assertEquals("input", progress.doProgress());
        assertEquals("NA", progress.getReindexStartDate());
        String view = TestActions.render("templates/plugins/git/views/GIJReindexGitRepositories.vm", progress);
        assertTrue(view.contains("No reindex is running."), view);

        before = ids(ReindexSource.ON_RESET_REPOSITORY);
        // The reset-all page queues one all-repository task with the reset source and flag 1, then
        // redirects to the repositories page.
        ResetAllLastIndexedRevisionsAction reset = TestActions.create(ResetAllLastIndexedRevisionsAction.class);
        assertEquals("none", TestActions.execute(reset));
        assertEquals("GIJViewGitRepositories.jspa", reset.getRedirectUrl());
        ReindexQueueEntity all = added(before, ReindexSource.ON_RESET_REPOSITORY);
        assertEquals(0, all.getRepositoryId());
        assertEquals(1, all.getOperationFlags());

        TestActions.logIn("bob");
        // For bob the same action answers permissionviolation.
        assertEquals("permissionviolation", TestActions.execute(TestActions.create(ResetAllLastIndexedRevisionsAction.class)));
    }

    /**
     * Builds a request proxy that answers getParameter from the map, with null for absent names,
     * and throws UnsupportedOperationException for any other method.
     */
    private static void request(Map<String, String> parameters) {
        ServletActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(ReindexResourceTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getParameter")) {
                        return parameters.get((String) args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
    }

    /**
     * Fails on any status but 200, with the body as the message, then parses the body with
     * org.json.
     */
    private static JSONObject json(TestHost.Response response) {
        assertEquals(200, response.status, response.body);
        return new JSONObject(response.body);
    }

    /** The tasks of that source, so that the scheduled ones the host may run meanwhile do not count. */
    private static List<ReindexQueueEntity> items(ReindexSource source) {
        return queue().getItems(null, 10000, null, null, null, null, null).stream()
                .filter(item -> item.getReindexSource() == source).collect(Collectors.toList());
    }

    private static Set<String> ids(ReindexSource source) {
        return items(source).stream().map(ReindexQueueEntity::getEntityId).collect(Collectors.toSet());
    }

    /** The one top-level task of that source queued since. */
    private static ReindexQueueEntity added(Set<String> before, ReindexSource source) {
        // Only top-level entries, those with no parent id, count, and exactly one of them must be
        // new.
        List<ReindexQueueEntity> added = items(source).stream()
                .filter(item -> !before.contains(item.getEntityId()) && item.getParentId() == null).collect(Collectors.toList());
        assertEquals(1, added.size(), added.toString());
        return added.get(0);
    }

    /**
     * Reads at most one queue entry with the task id as the last filter and takes it; an empty
     * answer throws IndexOutOfBoundsException.
     */
    private static ReindexQueueEntity entity(String taskId) {
        return queue().getItems(null, 1, null, null, null, null, taskId).get(0);
    }
}
