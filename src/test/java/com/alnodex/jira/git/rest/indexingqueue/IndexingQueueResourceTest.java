/*
 * Exercises the reindex queue's admin REST endpoints (listing with filters, raising to the top,
 * reading a task log, cancelling, clearing) and the queue page. Items are put on the queue
 * directly through Indexing.queue() after connecting a repository, then checked only through HTTP
 * calls as admin. clear() runs after each test to empty the queue and log out, so queued items and
 * the action user from the page test do not carry over. tasks() asserts a 200 before parsing, so a
 * listing query the resource refuses fails the test at that call.
 */
package com.alnodex.jira.git.rest.indexingqueue;

import com.alnodex.jira.git.action.reindex.ViewIndexingQueueAction;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.OP_FLAG_NONE;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.OP_GIT_GC;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.PRIORITY_GC;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The administration of the reindex queue: its REST resource and its page. */
class IndexingQueueResourceTest {

    private static final String TASKS = "/rest/gitplugin/1.0/indexing/tasks";

    @AfterEach
    void clear() throws Exception {
        // Each test starts with only what it queues itself and what connecting a repository adds.
        queue().clearQueuedItems();
        // Undoes the logIn("admin") done by the page test.
        TestActions.logIn(null);
    }

    @Test
    void adminListsFiltersRaisesReadsCancelsAndClearsTasks() throws Exception {
        // Connecting the repository also queues an initial reindex, which the INITIAL_REINDEX
        // query below finds.
        int repoId = Indexing.connect("queued", Indexing.path(Indexing.repository("queued", "DEMO-1")), "");
        // 600000 ms is ten minutes ahead, so both items stay QUEUED while listing, raising and
        // cancelling are checked.
        long later = System.currentTimeMillis() + 600000;
        String reindex = queue().putToQueue(repoId, 1, 0, ReindexSource.WEB_HOOK, later, 24);
        String gc = queue().putToQueue(repoId, OP_GIT_GC, OP_FLAG_NONE, ReindexSource.PERIODIC_JOB, later, PRIORITY_GC);

        // The initial reindex is not among the QUEUED tasks; its log read below reports that it
        // finished.
        assertEquals(Arrays.asList(reindex, gc), ids("&status=QUEUED&filter=queued"));
        assertEquals(Arrays.asList(reindex), ids("&status=QUEUED&trigger=WEBHOOK&filter=queued"));
        assertEquals(Arrays.asList(gc), ids("&operationType=GIT_GC&filter=queued"));
        // A DONE status filter is refused with 400, and a non-admin user gets 403 for the same
        // listing.
        assertEquals(400, TestHost.get(TASKS + "?limit=10&status=DONE", "admin").status);
        assertEquals(403, TestHost.get(TASKS + "?limit=10", "bob").status);

        assertEquals("{\"success\":true}", post("/" + gc + "/top").body);
        // task(gc) re-reads the item after raising it, so this checks the stored priority, not the
        // POST answer.
        assertTrue(task(gc).getInt("priority") > 2);
        assertEquals("{\"success\":false}", post("/unknown/top").body);
        // get(0) needs at least one match, so this fails if the connect did not queue an initial
        // reindex.
        String initial = ids("&trigger=INITIAL_REINDEX&filter=queued").get(0);
        String log = TestHost.get(TASKS + "/" + initial + "/log", "admin").body;
        assertTrue(log.contains("Reindexing of repository " + repoId + " finished."), log);

        assertEquals(200, post("/" + reindex + "/cancel").status);
        // Cancelling an already cancelled task answers 400 with the message checked below.
        TestHost.Response again = post("/" + reindex + "/cancel");
        assertEquals(400, again.status);
        assertTrue(again.body.contains("The task cannot be cancelled."), again.body);
        assertEquals(Arrays.asList(gc), ids("&status=QUEUED&filter=queued"));
        assertEquals(200, post("/clear").status);
        assertEquals(Arrays.asList(), ids("&status=QUEUED&filter=queued"));
    }

    @Test
    void queuePageIsBehindTheLicenceAndItsLinkListsTheTasks() throws Exception {
        // Through HTTP the page only shows the licence notice, so the action is then created, run
        // and rendered directly as admin.
        String page = TestHost.get("/secure/GIJViewIndexingQueue.jspa", "admin").body;
        assertTrue(page.contains("no licence"), page);

        TestActions.logIn("admin");
        ViewIndexingQueueAction action = TestActions.create(ViewIndexingQueueAction.class);
        assertEquals("success", TestActions.execute(action));
        String view = TestActions.render("templates/plugins/git/views/GIJViewIndexingQueue.vm", action);
        // Captures the path and query of the first link to the tasks endpoint in the rendered
        // view; &amp; is turned back into & before it is requested.
        Matcher link = Pattern.compile("href=\"http://localhost(" + TASKS + "[^\"]*)\"").matcher(view);
        assertTrue(link.find(), view);
        TestHost.Response followed = TestHost.get(link.group(1).replace("&amp;", "&"), "admin");
        assertEquals(200, followed.status, followed.body);
        assertTrue(new JSONObject(followed.body).has("tasks"), followed.body);
    }

    private static TestHost.Response post(String path) throws Exception {
        return TestHost.call("POST", TASKS + path, "admin", null, null);
    }

    private static JSONArray tasks(String query) throws Exception {
        // Query fragments start with & because they are appended after limit=10.
        TestHost.Response response = TestHost.get(TASKS + "?limit=10" + query, "admin");
        assertEquals(200, response.status, response.body);
        return new JSONObject(response.body).getJSONArray("tasks");
    }

    private static List<String> ids(String query) throws Exception {
        JSONArray tasks = tasks(query);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++) {
            ids.add(tasks.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static JSONObject task(String id) throws Exception {
        // Uses the task id as the filter and takes the first match, so it relies on the filter
        // returning that task first.
        return tasks("&filter=" + id).getJSONObject(0);
    }
}
