/*
 * Checks that smart commit commands in commit messages and notes run when new commits are indexed.
 * Each test creates a repository in a fresh temp folder, connects and indexes it through
 * TestIndex, records the issues' current comments and work logs, adds commits and indexes again.
 * It then compares the result registered for each commit, and the issues' entries, with what it
 * expects. Commits already present at the first indexing are not processed, and every repository
 * is disconnected after each test.
 */
package com.alnodex.jira.git.services.smartcommits;

import com.alnodex.jira.git.ao.dao.SmartCommitsDao;
import com.alnodex.jira.git.ao.model.SCRegistration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HostData;
import standin.TestHost;
import standin.TestIndex;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.TestIndex.commit;

/**
 * Smart commit commands of indexed commits, run by the host's smart-commit service as the indexer
 * runs the processor behind the licence check.
 */
class SmartCommitsProcessorTest {

    @TempDir
    File folder;

    @AfterEach
    void disconnect() throws Exception {
        TestIndex.disconnectAll();
    }

    private static HostData.IssueImpl issue(String key) {
        // The cast to the host's issue type gives access to the comments and work logs as stored.
        return (HostData.IssueImpl) ComponentAccessor.getComponent(IssueManager.class).getIssueObject(key);
    }

    /** The comments and work logs of the issue, as "author: text" and "author logged N min: text". */
    private static List<String> entries(String key) {
        return Stream.concat(issue(key).getComments().stream(), issue(key).getWorklogs().stream())
                .map(e -> e.toString().replaceFirst("^\\S+ \\S+ ", "")).collect(Collectors.toList());
    }

    private static SCRegistration.Result result(RevCommit commit) {
        SCRegistration registration = ComponentAccessor.getOSGiComponentInstanceOfType(SmartCommitsDao.class)
                .getSmartCommit(commit.name(), commit.getCommitTime());
        return registration == null ? null : registration.getResult();
    }

    @Test
    void runsTheCommandsOfMessagesAndNotesOnceNewCommitsAreIndexed() throws Exception {
        try (Git git = Git.init().setDirectory(folder).setInitialBranch("master").call()) {
            // This commit exists before the first indexing, so it is registered as IGNORED and its
            // comment is never added.
            RevCommit known = commit(git, "admin", "DEMO-2 #comment Known before the first index");
            int id = TestIndex.connect(folder, "\"global\":true");
            TestIndex.index(id);
            List<String> demo1 = entries("DEMO-1");
            List<String> demo2 = entries("DEMO-2");

            // The first line names two issues, so its comment and its time of 1h 30m (logged as 90
            // minutes) go to both. The second line moves DEMO-1 to In Progress.
            RevCommit fix = commit(git, "admin", "DEMO-1 DEMO-2 #comment Fixed it #time 1h 30m Tests\nDEMO-1 #start-progress");
            // A note on the same commit carries a command of its own, which also runs, but only
            // for DEMO-2.
            git.notesAdd().setObjectId(fix).setMessage("DEMO-2 #comment From a note").call();
            TestIndex.index(id);

            assertEquals(SCRegistration.Result.IGNORED, result(known));
            assertEquals(SCRegistration.Result.DETECTED_AND_PROCESSED, result(fix));
            assertEquals("In Progress", issue("DEMO-1").getStatus().getName());
            demo1.addAll(List.of("admin: Fixed it", "admin logged 90 min: Tests"));
            assertEquals(demo1.stream().sorted().collect(Collectors.toList()), entries("DEMO-1").stream().sorted().collect(Collectors.toList()));
            demo2.addAll(List.of("admin: Fixed it", "admin: From a note", "admin logged 90 min: Tests"));
            assertEquals(demo2.stream().sorted().collect(Collectors.toList()), entries("DEMO-2").stream().sorted().collect(Collectors.toList()));

            // Indexed again, the commit's commands do not run again; a new commit's do.
            commit(git, "admin", "DEMO-1 #stop-progress");
            TestIndex.index(id);
            assertEquals("Open", issue("DEMO-1").getStatus().getName());
            // stop-progress moves DEMO-1 back to Open but adds no entry, so the count stays the
            // same.
            assertEquals(demo1.size(), entries("DEMO-1").size());
        }
    }

    @Test
    void mailsTheAuthorWhatItsCommandsCouldNotDo() throws Exception {
        try (Git git = Git.init().setDirectory(folder).setInitialBranch("master").call()) {
            commit(git, "admin", "First");
            // Mapped to a single project, so a command for an issue outside it is refused.
            int id = TestIndex.connect(folder, "\"global\":false,\"projectMappingIds\":[10000]");
            TestIndex.index(id);
            List<String> demo3 = entries("DEMO-3");
            List<String> test2 = entries("TEST-2");
            Set<String> before = TestIndex.mails();

            // bob may not edit DEMO-3, DEMO-4 has no frobnicate transition, TEST-2 is outside the
            // mapping and carol is no user of the host. None of these commands adds an entry.
            RevCommit notEditable = commit(git, "bob", "DEMO-3 #comment Mine");
            RevCommit wrong = commit(git, "admin", "DEMO-4 #frobnicate\nTEST-2 #comment Not mapped");
            commit(git, "carol", "DEMO-3 #comment By no user of the host");
            TestIndex.index(id);

            assertEquals(SCRegistration.Result.DETECTED_AND_ERROR, result(notEditable));
            assertEquals(SCRegistration.Result.DETECTED_AND_ERROR, result(wrong));
            assertEquals(demo3, entries("DEMO-3"));
            assertEquals(test2, entries("TEST-2"));
            List<TestIndex.Mail> mails = TestIndex.mailsSince(before).stream()
                    .filter(m -> m.subject.startsWith("[Git] Smart commit")).sorted((a, b) -> a.to.compareTo(b.to)).collect(Collectors.toList());
            assertEquals("[admin@example.com: [Git] Smart commit commands failed for DEMO-4, "
                    + "bob@example.com: [Git] Smart commit commands failed for DEMO-3, "
                    + "carol@example.com: [Git] Smart commit commands failed for DEMO-3]", mails.toString());
            String admin = mails.get(0).body;
            // The admin's mail names the commit, quotes the transition HTML-escaped, reports the
            // unmapped issue and suggests a valid command.
            assertTrue(admin.contains(wrong.name()) && admin.contains("No transition &#39;frobnicate&#39; for DEMO-4 in status Resolved.")
                    && admin.contains("The issue TEST-2 is not in a project of the repository") && admin.contains("#reopen-issue"), admin);
            assertTrue(mails.get(1).body.contains("bob cannot edit the issue DEMO-3."), mails.get(1).body);
            assertTrue(mails.get(2).body.contains("No user has the e-mail address carol@example.com"), mails.get(2).body);
        }
    }

    @Test
    void leavesCommandsAloneWhereSmartCommitsAreOffOrTheCommitIsOld() throws Exception {
        try (Git git = Git.init().setDirectory(folder).setInitialBranch("master").call()) {
            commit(git, "admin", "First");
            // Smart commits are off when the repository is created, so a commit indexed while they
            // are off gets no registration.
            int id = TestIndex.connect(folder, "\"global\":true,\"smartCommitsEnabled\":false");
            TestIndex.index(id);
            List<String> demo2 = entries("DEMO-2");

            RevCommit off = commit(git, "admin", "DEMO-2 #comment While smart commits are off");
            TestIndex.index(id);
            // Smart commits are switched back on, but the next commit is dated 20 days back and is
            // left alone as too old.
            TestHost.call("PUT", "/rest/gitplugin/1.0/repository", "admin", "application/json", "{\"id\":" + id + ",\"smartCommitsEnabled\":true}");
            RevCommit old = commit(git, "admin", "DEMO-2 #comment Long ago", DateTime.now().minusDays(20).toDate());
            TestIndex.index(id);

            assertNull(result(off));
            assertNull(result(old));
            assertEquals(demo2, entries("DEMO-2"));
        }
    }
}
