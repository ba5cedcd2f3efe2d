/*
 * Checks that indexing new commits moves the updated date of the issues their messages name
 * forward to the commit time. A repository with one commit is connected and indexed once, and that
 * first index must leave the issues unchanged. After that, a later commit moves the date only when
 * it is newer than the issue's last change. It moves nothing at all once the global touch-issue
 * setting is off. The finally block turns the setting back on for later tests.
 */
package com.alnodex.jira.git.services.issue;

import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestHost;
import standin.TestIndex;

import java.io.File;
import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.TestIndex.commit;

/** The updated date of the issues that new commits name, moved as the indexer runs behind the licence check. */
class UpdateIssueServiceTest {

    @TempDir
    File folder;

    @AfterEach
    void disconnect() throws Exception {
        TestIndex.disconnectAll();
    }

    /**
     * Reads the issue afresh from the issue manager on each call, so values taken before and after
     * an index can be compared.
     */
    private static Timestamp updated(String key) {
        return ComponentAccessor.getComponent(IssueManager.class).getIssueObject(key).getUpdated();
    }

    @Test
    void movesTheUpdatedDateOfTheNamedIssuesForwardToTheCommit() throws Exception {
        TestHost.get();
        GlobalSettingsManager settings = ComponentAccessor.getOSGiComponentInstanceOfType(GlobalSettingsManager.class);
        try (Git git = Git.init().setDirectory(folder).setInitialBranch("master").call()) {
            commit(git, "admin", "DEMO-4 Known before the first index");
            int id = TestIndex.connect(folder, "\"global\":true");
            Timestamp demo4 = updated("DEMO-4");
            TestIndex.index(id);
            assertEquals(demo4, updated("DEMO-4"), "the first index leaves the issues alone");
            Timestamp demo2 = updated("DEMO-2");
            Timestamp test2 = updated("TEST-2");

            RevCommit show = commit(git, "alice", "DEMO-4 Show it");
            // Dated at a fixed past time, earlier than DEMO-2's last change, so DEMO-2's date must
            // stay as it was.
            commit(git, "alice", "DEMO-2 Older than the issue's last change", DateTime.parse("2024-01-01T00:00:00Z").toDate());
            TestIndex.index(id);
            // Commit time is in seconds; multiplying by 1000L gives milliseconds in long
            // arithmetic before the Timestamp is built.
            assertEquals(new Timestamp(show.getCommitTime() * 1000L), updated("DEMO-4"));
            assertEquals(demo2, updated("DEMO-2"));

            settings.setTouchIssueLastUpdatedDate(false);
            commit(git, "alice", "TEST-2 Not touched");
            TestIndex.index(id);
            assertEquals(test2, updated("TEST-2"));
        } finally {
            settings.setTouchIssueLastUpdatedDate(true);
        }
    }
}
