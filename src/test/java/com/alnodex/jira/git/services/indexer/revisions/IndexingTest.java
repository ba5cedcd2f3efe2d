package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.services.ReindexSource;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.IndexPathManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.Daemon;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.alnodex.jira.git.services.indexer.revisions.Indexing.commit;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.commits;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.connect;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.queue;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.reindex;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.repository;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fetching and indexing the commits of connected repositories and linking them to issues. The
 * queued reindex runs as the host wires it and stops at the indexer's licence gate; the index
 * update the gate would have run is then run with the same task id.
 */
class IndexingTest {

    private static final String REST = "/rest/gitplugin/1.0";

    /**
     * Shared by all tests: origins is the folder the daemon serves, and each test that uses it
     * creates a repository there under its own name.
     */
    private static Path origins;
    private static Daemon daemon;

    @BeforeAll
    static void serve() throws Exception {
        // Reaches the host before the daemon starts, so the host is up when the first test
        // connects.
        TestHost.get();
        origins = Files.createTempDirectory("origins");
        daemon = Indexing.serve(origins);
    }

    @AfterAll
    static void stop() {
        daemon.stop();
    }

    @Test
    void queuedReindexFetchesStopsAtTheGateAndTheIndexerLinksTheCommitsOfEveryBranch() throws Exception {
        // Created inside origins so the daemon serves it under the name "fetched".
        Git git = repository(origins.resolve("fetched"), "DEMO-1 first");
        RevCommit first = git.log().call().iterator().next();
        git.checkout().setCreateBranch(true).setName("dev").call();
        RevCommit onDev = commit(git, "dev.txt", "TEST-1 work on dev");
        git.tag().setName("v1").setMessage("release").call();
        git.checkout().setName("main").call();
        int repoId = connect("fetched", Indexing.url(daemon, "fetched"), "");
        // This commit is made after connecting, so it can only reach the index through the fetch
        // of the queued task. Seeing it linked to DEMO-1 below proves that fetch ran.
        RevCommit pushed = commit(git, "later.txt", "DEMO-1 pushed after the clone");

        String taskId = queue().putToQueueReindex(repoId, ReindexSource.MANUAL, 24);
        Indexing.await(taskId);
        assertEquals(Collections.emptyList(), commits(repoId, "DEMO-1"), "the licence gate stops the task before the index");

        Indexing.indexBehindGate(taskId, repoId, 0);
        // Compared as sets, because the endpoint's order of the two DEMO-1 commits is not
        // asserted.
        assertEquals(new HashSet<>(Arrays.asList(first.name(), pushed.name())), new HashSet<>(commits(repoId, "DEMO-1")));
        assertEquals(Collections.singletonList(onDev.name()), commits(repoId, "TEST-1"));
        JSONObject commit = new JSONObject(TestHost.get(REST + "/commits?repoId=" + repoId + "&issueKey=TEST-1&offset=0&limit=20", "admin").body)
                .getJSONArray("repositories").getJSONObject(0).getJSONArray("commits").getJSONObject(0);
        // The dev commit reports branch dev and its single changed file dev.txt.
        assertEquals("dev", commit.getJSONArray("branches").getJSONObject(0).getString("name"));
        assertEquals("dev.txt", commit.getJSONArray("files").getJSONObject(0).getString("path"));
        // v1 was tagged on the TEST-1 commit of dev, so the tag view of TEST-1 lists it.
        String tags = TestHost.get(REST + "/issuegitdetails/issue/TEST-1/tag?tagsPerRepository=5", "admin").body;
        assertTrue(tags.contains("\"name\":\"v1\""), tags);
        String indexRoot = ComponentAccessor.getComponent(IndexPathManager.class).getPluginIndexRootPath();
        assertTrue(new File(indexRoot, "jira-git-revisions").isDirectory());
    }

    @Test
    void nextReindexAddsPushedCommitsAndDropsForcePushedOnes() throws Exception {
        // Each repository(...) call makes a new temporary folder, so several tests can name their
        // repository "repo" without clashing.
        Git git = repository("repo", "DEMO-1 first");
        git.checkout().setCreateBranch(true).setName("dev").call();
        RevCommit old = commit(git, "a.txt", "TEST-2 to be rewritten");
        // Connected by working-tree path, so later commits in the same Git object are seen by the
        // next reindex without a push.
        int repoId = connect("pushed", Indexing.path(git), "");
        reindex(repoId, 0);
        assertEquals(Collections.singletonList(old.name()), commits(repoId, "TEST-2"));

        RevCommit added = commit(git, "b.txt", "TEST-1 pushed");
        reindex(repoId, 0);
        assertEquals(Collections.singletonList(added.name()), commits(repoId, "TEST-1"));

        // A hard reset of dev to main leaves old and added reachable from no branch, as a force
        // push would. The next reindex therefore drops their links to TEST-2 and TEST-1.
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef("main").call();
        RevCommit rewritten = commit(git, "c.txt", "DEMO-2 rewritten");
        reindex(repoId, 0);
        assertEquals(Collections.emptyList(), commits(repoId, "TEST-2"));
        assertEquals(Collections.emptyList(), commits(repoId, "TEST-1"));
        assertEquals(Collections.singletonList(rewritten.name()), commits(repoId, "DEMO-2"));
    }

    @Test
    void manualLinksOverrideTheKeysOfTheMessage() throws Exception {
        Git git = repository("repo", "DEMO-3 linked by its message");
        String hash = git.log().call().iterator().next().name();
        int repoId = connect("linked", Indexing.path(git), "");
        reindex(repoId, 0);
        // The per-commit issues endpoint, used both to read and to change the keys linked to this
        // one commit.
        String issues = REST + "/repository/" + repoId + "/commits/" + hash + "/issues";
        assertEquals("[\"DEMO-3\"]", new JSONObject(TestHost.get(issues, "admin").body).getJSONArray("issueKeys").toString());

        // bob is refused with 403, while admin's change goes through. With a:DEMO-4 and d:DEMO-3,
        // the result read back below is [DEMO-4].
        assertEquals(403, TestHost.call("POST", issues, "bob", "application/json", "{\"changeStrs\":[\"a:DEMO-4\"]}").status);
        assertEquals(200, TestHost.call("POST", issues, "admin", "application/json", "{\"changeStrs\":[\"a:DEMO-4\",\"d:DEMO-3\"]}").status);
        // the change queued a reindex of the repository; it stops at the gate like every other
        String taskId = queue().getItems(null, 1000, null, null, null, null, null).stream()
                .filter(item -> item.getRepositoryId() == repoId && item.getReindexSource() == ReindexSource.COMMIT_OPERATION)
                .findFirst().get().getEntityId();
        // The change's task is awaited, then the index update runs with that same task id, as it
        // does for a normal reindex.
        Indexing.await(taskId);
        Indexing.indexBehindGate(taskId, repoId, 0);

        assertEquals("[\"DEMO-4\"]", new JSONObject(TestHost.get(issues, "admin").body).getJSONArray("issueKeys").toString());
        assertEquals(Collections.emptyList(), commits(repoId, "DEMO-3"));
        assertEquals(Collections.singletonList(hash), commits(repoId, "DEMO-4"));
    }

    @Test
    void issueKeysAreFoundInAnyCaseInMessagesAndNotes() throws Exception {
        Git git = repository("repo", "Start");
        // Lower-case demo-1 still links to DEMO-1, and a second key in the same message links the
        // same commit to TEST-1.
        RevCommit lower = commit(git, "a.txt", "fix demo-1 and TEST-1 together");
        // A key inside a browse URL counts as well.
        RevCommit url = commit(git, "b.txt", "see http://localhost/browse/TEST-2");
        RevCommit noted = commit(git, "c.txt", "No key in the message");
        // The message has no key, but a git note on the commit links it to DEMO-2.
        git.notesAdd().setObjectId(noted).setMessage("reviewed for DEMO-2").call();
        // DEMO1, DEMO- 1 and DEMO-1x are not keys. There is no key to query this commit by, so the
        // check below reads its issues endpoint directly.
        RevCommit none = commit(git, "d.txt", "No key at all, not even DEMO1, DEMO- 1 or DEMO-1x");
        int repoId = connect("keys", Indexing.path(git), "");
        reindex(repoId, 0);

        assertEquals(Collections.singletonList(lower.name()), commits(repoId, "DEMO-1"));
        assertEquals(Collections.singletonList(lower.name()), commits(repoId, "TEST-1"));
        assertEquals(Collections.singletonList(url.name()), commits(repoId, "TEST-2"));
        assertEquals(Collections.singletonList(noted.name()), commits(repoId, "DEMO-2"));
        String issues = TestHost.get(REST + "/repository/" + repoId + "/commits/" + none.name() + "/issues", "admin").body;
        assertEquals("[]", new JSONObject(issues).getJSONArray("issueKeys").toString());
    }

    @Test
    void branchesAreIndexedFromWhereTheyLeaveMainAndChangeRefsOnlyWhenAsked() throws Exception {
        Git git = repository("repo", "DEMO-1 on main");
        RevCommit base = git.log().call().iterator().next();
        git.checkout().setCreateBranch(true).setName("dev").call();
        RevCommit onDev = commit(git, "a.txt", "DEMO-1 on dev");
        git.checkout().setName("main").call();
        // Checks out base as a detached HEAD, so the change and tagged commits made next sit on no
        // branch.
        git.checkout().setName(base.name()).call();
        RevCommit change = commit(git, "b.txt", "DEMO-2 change under review");
        // A refs/changes ref is the only ref pointing at the change commit, so that commit is
        // reachable only through it.
        RefUpdate changeRef = git.getRepository().updateRef("refs/changes/01/1/1");
        changeRef.setNewObjectId(change);
        changeRef.update();
        RevCommit tagged = commit(git, "c.txt", "DEMO-3 only in a tag");
        // A lightweight tag v2 is the only ref to the tagged commit.
        git.tag().setName("v2").setAnnotated(false).call();
        git.checkout().setName("main").call();
        int plain = connect("branches", Indexing.path(git), "");
        // The same folder is connected a second time with refSpecChanges set, so only this
        // repository also fetches refs/changes.
        int gerrit = connect("changes", Indexing.path(git), ",\"refSpecChanges\":true");
        reindex(plain, 0);
        reindex(gerrit, 0);

        JSONObject demo1 = new JSONObject(TestHost.get(REST + "/commits?repoId=" + plain + "&issueKey=DEMO-1&offset=0&limit=20", "admin").body);
        // Pairs each commit id with the branch it should report. indexOf(id) + 1 finds the name:
        // base is at 0, so it expects "main" at 1, and onDev at 2 expects "dev" at 3.
        List<Object> branches = Arrays.asList(base.name(), "main", onDev.name(), "dev");
        for (Object commit : demo1.getJSONArray("repositories").getJSONObject(0).getJSONArray("commits")) {
            JSONObject c = (JSONObject) commit;
            // base is also reachable from dev, yet each DEMO-1 commit reports exactly one branch:
            // the one on which it was first made after leaving main.
            assertEquals(branches.get(branches.indexOf(c.getString("commitId")) + 1), c.getJSONArray("branches").getJSONObject(0).getString("name"));
            assertEquals(1, c.getJSONArray("branches").length());
        }
        assertEquals(Collections.emptyList(), commits(plain, "DEMO-2"));
        // The change commit is indexed only in the repository that asked for refs/changes.
        assertEquals(Collections.singletonList(change.name()), commits(gerrit, "DEMO-2"));
        assertEquals(Collections.emptyList(), commits(plain, "DEMO-3"));
        assertEquals(Collections.emptyList(), commits(gerrit, "DEMO-3"), tagged.name() + " is only reachable from a tag");
    }
}
