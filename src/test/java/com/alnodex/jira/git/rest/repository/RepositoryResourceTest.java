/*
 * Exercises the repository REST resource for plain Git repositories: connecting by path, by file
 * URL or as a bare clone in the plug-in's data folder, listing, changing, disabling, removing and
 * refusing bad input. connect, send and get wrap TestHost calls as admin and parse bodies with the
 * Jackson 1 (org.codehaus) mapper. The tests share one host, so repositories left by other tests
 * stay listed. Names therefore carry a nanoTime prefix or key, and checks use contains or counts
 * taken before the test. DEMO and TEST are the ids of the projects with those keys, as the
 * projectKey queries show.
 */
package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.services.indexer.revisions.Indexing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import standin.TestGit;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Connecting, listing, changing and removing repositories over the REST API, as an administrator. */
class RepositoryResourceTest {

    static final String REST = "/rest/gitplugin/1.0/repository";
    /**
     * Project ids used in projectMappingIds; the projectKey=DEMO and projectKey=TEST queries
     * expect them to match those keys.
     */
    private static final long DEMO = 10000;
    private static final long TEST = 10001;

    /** Connects a repository and answers its stored properties. */
    static JsonNode connect(String json) throws Exception {
        // connect asserts 200, so a refused connection fails the test here rather than handing
        // back an error body.
        TestHost.Response created = send("POST", REST, json);
        assertEquals(200, created.status, created.body);
        return new ObjectMapper().readTree(created.body);
    }

    static TestHost.Response send(String method, String path, String json) throws Exception {
        // All calls are made as admin with a JSON content type; json may be null for calls without
        // a body.
        return TestHost.call(method, path, "admin", "application/json", json);
    }

    static JsonNode get(String path) throws Exception {
        TestHost.Response response = TestHost.get(path, "admin");
        assertEquals(200, response.status, response.body);
        return new ObjectMapper().readTree(response.body);
    }

    /**
     * Keeps the listing's order, which the paging check compares against.
     */
    private static List<String> names(JsonNode repositories) {
        List<String> names = new ArrayList<>();
        repositories.forEach(repository -> names.add(repository.get("displayName").getTextValue()));
        return names;
    }

    @Test
    void connectsAPlainPathAFileUrlAndABareRepositoryClonedIntoTheHome() throws Exception {
        File plain = TestGit.repository();
        JsonNode byPath = connect("{\"displayName\":\"by-path\",\"origin\":\"" + plain + "\",\"global\":true}");
        assertEquals(plain.getPath(), byPath.get("root").getTextValue());
        // A repository connected by path is used where it lies, and fetches stay off.
        assertFalse(byPath.get("enableFetches").getBooleanValue());

        JsonNode byUrl = connect("{\"displayName\":\"by-url\",\"origin\":\"file://" + plain + "\",\"global\":true}");
        assertEquals(plain.getPath(), byUrl.get("root").getTextValue());

        File bare = TestGit.bareRepository();
        // A relative realRoot with absoluteRoot false puts the clone under data/git-plugin in the
        // home.
        JsonNode cloned = connect("{\"displayName\":\"cloned\",\"origin\":\"" + bare + "\",\"realRoot\":\"cloned-"
                + bare.getName() + "\",\"absoluteRoot\":false,\"enableFetches\":true,\"global\":true}");
        File clone = new File(cloned.get("root").getTextValue());
        assertTrue(clone.getPath().endsWith("data/git-plugin/cloned-" + bare.getName()), clone.getPath());
        // A bare clone has HEAD and refs at its top level instead of a .git folder.
        assertTrue(new File(clone, "HEAD").isFile() && new File(clone, "refs").isDirectory(), "a bare clone");

        int id = cloned.get("id").getIntValue();
        assertEquals("INITIALIZED", cloned.get("state").getTextValue());
        assertEquals("true", TestHost.get(REST + "/" + id + "/active", "admin").body);
        assertEquals("No errors were logged for this repository.", TestHost.get(REST + "/" + id + "/log", "admin").body);
        assertEquals("cloned", get(REST + "/" + id + "/info").get("displayName").getTextValue());

        // Once its origin is gone, the next update of the clone fails and the log tells why.
        FileUtils.deleteDirectory(bare);
        // The index reset starts an update of the clone, which must fetch from the deleted origin.
        assertEquals(200, TestHost.call("POST", "/rest/gitplugin/1.0/index/reset/" + id, "admin", null, null).status);
        String log = "";
        // Polls every 100 ms, up to 300 times or about 30 seconds, until the log names the missing
        // origin.
        for (int wait = 0; wait < 300 && !log.contains(bare + ": not found."); wait++) {
            Thread.sleep(100);
            log = TestHost.get(REST + "/" + id + "/log", "admin").body;
        }
        assertTrue(log.startsWith("Error updating the repository 'cloned' (repoId=" + id + ")"), log);
    }

    @Test
    void listsRepositoriesOfAProjectPagedSortedFilteredAndTheirBranches() throws Exception {
        String origin = TestGit.repository().getPath();
        // The prefix is unique per run, so the filter and the contains checks see only this test's
        // two repositories.
        String prefix = "listed-" + System.nanoTime();
        // The "-b" repository is mapped to DEMO and the "-a" one below to TEST.
        int second = connect("{\"displayName\":\"" + prefix + "-b\",\"origin\":\"" + origin
                + "\",\"global\":false,\"projectMappingIds\":[" + DEMO + "]}").get("id").getIntValue();
        connect("{\"displayName\":\"" + prefix + "-a\",\"origin\":\"" + origin + "\",\"global\":false,\"projectMappingIds\":[" + TEST + "]}");

        assertTrue(names(get(REST + "?projectKey=DEMO").get("repositories")).contains(prefix + "-b"));
        assertFalse(names(get(REST + "?projectKey=DEMO").get("repositories")).contains(prefix + "-a"));
        // count is the size of the page, not the total, so limit=1 gives 1.
        assertEquals(1, get(REST + "?offset=0&limit=1").get("count").getIntValue());

        // Sorted ascending, the filtered list is "-a" then "-b"; offset 1 with limit 1 leaves only
        // "-b", while total still counts both.
        JsonNode page = get(REST + "/all?offset=1&limit=1&sort=displayName&order=ASC&filter=" + prefix);
        assertEquals(2, page.get("total").getIntValue());
        assertEquals(List.of(prefix + "-b"), names(page.get("repositories")));

        // Without revision indexing the branches are read from git rather than from the index.
        send("PUT", REST, "{\"id\":" + second + ",\"revisionIndexing\":false}");
        JsonNode branches = get(REST + "/branches?repoId=" + second);
        // The repository from TestGit has the branches feature and master.
        assertEquals("[\"feature\",\"master\"]", branches.get("branches").toString());
    }

    @Test
    void changesNameMainBranchProjectMappingAndTheDisabledState() throws Exception {
        int id = connect("{\"displayName\":\"to-change\",\"origin\":\"" + TestGit.repository() + "\",\"global\":true}")
                .get("id").getIntValue();

        // One PUT renames the repository, sets its main branch, makes it non-global and maps it to
        // TEST alone.
        TestHost.Response changed = send("PUT", REST, "{\"id\":" + id + ",\"displayName\":\"changed\",\"mainBranch\":\"feature\","
                + "\"global\":false,\"projectMappingIds\":[" + TEST + "]}");
        assertEquals(200, changed.status, changed.body);
        JsonNode repository = new ObjectMapper().readTree(changed.body);
        assertEquals("changed", repository.get("displayName").getTextValue());
        assertEquals("feature", repository.get("mainBranch").getTextValue());
        assertEquals("[" + TEST + "]", repository.get("projectMappingIds").toString());
        assertTrue(names(get(REST + "?projectKey=TEST").get("repositories")).contains("changed"));
        // Its DEMO listing no longer shows it, since it is no longer global.
        assertFalse(names(get(REST + "?projectKey=DEMO").get("repositories")).contains("changed"));

        // Disables a single repository by id; the batch call below takes ids in the body.
        assertEquals(200, send("PUT", REST + "/" + id + "/disable?disable=true", null).status);
        assertTrue(find(id).get("disabled").getBooleanValue());
        assertEquals(200, send("POST", REST + "/all/disable?disable=false", "{\"repoIds\":[" + id + "]}").status);
        assertFalse(find(id).get("disabled").getBooleanValue());
        // One unknown id refuses the whole batch.
        assertEquals(400, send("POST", REST + "/all/disable?disable=true", "{\"repoIds\":[" + id + ",999999]}").status);
        // The refused batch left the repository enabled.
        assertFalse(find(id).get("disabled").getBooleanValue());
    }

    private static JsonNode find(int id) throws Exception {
        // Scans the full listing; answers null when no repository there has the id.
        for (JsonNode repository : get(REST).get("repositories")) {
            if (repository.get("id").getIntValue() == id) {
                return repository;
            }
        }
        return null;
    }

    @Test
    void removesARepositoryAndItsCloneWhenAsked() throws Exception {
        File bare = TestGit.bareRepository();
        JsonNode cloned = connect("{\"displayName\":\"to-remove\",\"origin\":\"" + bare + "\",\"realRoot\":\"removed-"
                + bare.getName() + "\",\"absoluteRoot\":false,\"enableFetches\":true,\"global\":true}");
        int id = cloned.get("id").getIntValue();
        // The first reindex of a new repository fetches into the clone: the removal waits for it.
        Indexing.awaitQueued(id);
        // deleteFiles removes the clone from disk as well; sync makes the call return only after
        // the removal is done.
        assertEquals(200, send("DELETE", REST + "?id=" + id + "&deleteFiles=true&sync=true", null).status);
        assertFalse(new File(cloned.get("root").getTextValue()).exists());
        assertEquals(null, find(id));
        // The resource answers 400 for an id that no longer exists.
        assertEquals(400, TestHost.get(REST + "/" + id + "/active", "admin").status);

        File plain = TestGit.repository();
        int kept = connect("{\"displayName\":\"kept-files\",\"origin\":\"" + plain + "\",\"global\":true}").get("id").getIntValue();
        // Without deleteFiles only the record goes, and the repository on disk is left where it
        // was.
        assertEquals(200, send("DELETE", REST + "?id=" + kept + "&sync=true", null).status);
        assertEquals(null, find(kept));
        assertTrue(new File(plain, ".git").isDirectory());
    }

    @Test
    void refusesMistakesWithTheCodesOwnMessages() throws Exception {
        // Repositories left by other tests are counted first, so the check at the end looks only
        // at this test's effect.
        int before = get(REST).get("repositories").size();
        String key = "key" + System.nanoTime();
        // A hosted repository, identified by a key instead of an origin; it is the only one this
        // test adds.
        connect("{\"displayName\":\"hosted\",\"hosted\":true,\"repositoryKey\":\"" + key + "\",\"global\":true}");

        // The empty origin is inserted between two spaces, which gives the double space in the
        // message.
        assertRefused("{\"displayName\":\"x\",\"origin\":\"\",\"global\":true}", "The origin  is not a valid repository URL.");
        assertRefused("{\"displayName\":\"x\",\"origin\":\"/no/such/folder\",\"global\":true}",
                "The origin /no/such/folder is not a valid repository URL.");
        assertRefused("{\"displayName\":\"x\",\"origin\":\"git://127.0.0.1:1/none.git\",\"global\":true}",
                "The origin git://127.0.0.1:1/none.git is not a valid repository URL.");
        assertRefused("{\"displayName\":\"again\",\"hosted\":true,\"repositoryKey\":\"" + key + "\",\"global\":true}",
                "The repository key " + key + " is already used.");
        assertRefused("{\"displayName\":\"x\",\"origin\":\"" + TestGit.repository() + "\",\"global\":false,\"projectMappingIds\":[99]}",
                "There are no projects with the IDs 99.");
        assertRefused("{\"displayName\":\" \",\"origin\":\"" + TestGit.repository() + "\",\"global\":true}",
                "The parameter displayName must not be blank.");
        assertEquals(before + 1, get(REST).get("repositories").size());
        // A user without admin rights is refused with 403 whatever the body holds.
        assertEquals(403, TestHost.call("POST", REST, "alice", "application/json", "{\"displayName\":\"x\"}").status);
    }

    private static void assertRefused(String json, String message) throws Exception {
        TestHost.Response refused = send("POST", REST, json);
        assertEquals(400, refused.status, refused.body);
        JsonNode error = new ObjectMapper().readTree(refused.body);
        // The expected text may be in either the title or the message; a missing field appears as
        // "null" in the joined text.
        assertTrue((error.get("title") + " " + error.get("message")).contains(message), refused.body);
    }
}
