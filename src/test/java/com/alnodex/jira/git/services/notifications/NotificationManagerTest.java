/*
 * Checks the mails sent about new commits when a repository is indexed. It covers who gets one per
 * issue named in the messages, who gets one for commits without a key, and who is left out. Each
 * test connects a new repository in a temporary folder and indexes it once. It then records the
 * mails sent so far and compares only later ones. Watching goes through the REST watch resource,
 * profile changes are undone in finally, and the repository is disconnected after each test.
 */
package com.alnodex.jira.git.services.notifications;

import com.alnodex.jira.git.rest.UserProfileManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestHost;
import standin.TestIndex;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.TestIndex.commit;

/** Mails about new commits to the watchers of their issues and repository, sent as the indexer runs behind the licence check. */
class NotificationManagerTest {

    private static final String FORM = "application/x-www-form-urlencoded";

    @TempDir
    File folder;

    @AfterEach
    void disconnect() throws Exception {
        TestIndex.disconnectAll();
    }

    /**
     * PUT with form data; the body reports the new watched state and the watcher count.
     */
    private static TestHost.Response watch(String user, int id, boolean watched) throws Exception {
        return TestHost.call("PUT", "/rest/gitplugin/1.0/watch", user, FORM, "repoId=" + id + "&watched=" + watched);
    }

    /**
     * Sorted by each mail's string form, so the comparison does not depend on sending order.
     */
    private static List<TestIndex.Mail> sorted(List<TestIndex.Mail> mails) {
        return mails.stream().sorted((a, b) -> a.toString().compareTo(b.toString())).collect(Collectors.toList());
    }

    @Test
    void mailsNewCommitsToTheWatchersOfTheirIssuesAndOfTheRepository() throws Exception {
        try (Git git = Git.init().setDirectory(folder).setInitialBranch("master").call()) {
            commit(git, "admin", "DEMO-1 First");
            int id = TestIndex.connect(folder, "\"global\":true");
            TestIndex.index(id);
            // Mails sent so far, those from the first index included; mailsSince returns only the
            // ones sent after this snapshot.
            Set<String> before = TestIndex.mails();

            // bob becomes the repository's only watcher.
            assertEquals("{\"watched\":true,\"watchersCount\":1}", watch("bob", id, true).body);
            RevCommit fix = commit(git, "admin", "DEMO-1 Check the password length");
            commit(git, "admin", "Tidy up");
            commit(git, "admin", "TEST-2 Describe the release");
            TestIndex.index(id);

            // DEMO-1: its assignee and watcher alice, and bob who watches the repository; admin
            // made the commits; TEST-2 is hidden from bob; the commit without a key goes to bob.
            String repo = folder.getName();
            List<TestIndex.Mail> mails = sorted(TestIndex.mailsSince(before));
            assertEquals("[alice@example.com: [Git] New commits for DEMO-1 in " + repo + ": Login page rejects valid passwords, "
                    + "bob@example.com: [Git] New commits for DEMO-1 in " + repo + ": Login page rejects valid passwords, "
                    + "bob@example.com: [Git] New commits without an issue key in " + repo + "]", mails.toString());
            String body = mails.get(0).body;
            // The first mail in sorted order links the fix commit with its & escaped, and shows
            // the committer as Administrator.
            assertTrue(body.contains("/secure/GIJCommit.jspa?repoId=" + id + "&amp;commitId=" + fix.name())
                    && body.contains("Check the password length") && body.contains("Administrator"), body);
            // The third mail, the one for keyless commits, holds "Tidy up" and no DEMO-1 commit.
            assertTrue(mails.get(2).body.contains("Tidy up") && !mails.get(2).body.contains("DEMO-1"), mails.get(2).body);
        }
    }

    @Test
    void leavesOutUsersWhoTurnedCommitMailsOffOrStoppedWatching() throws Exception {
        TestHost.get();
        ApplicationUser alice = ComponentAccessor.getComponent(UserManager.class).getUserByName("alice");
        UserProfileManager profiles = ComponentAccessor.getOSGiComponentInstanceOfType(UserProfileManager.class);
        try (Git git = Git.init().setDirectory(folder).setInitialBranch("master").call()) {
            commit(git, "admin", "DEMO-1 First");
            int id = TestIndex.connect(folder, "\"global\":true");
            TestIndex.index(id);
            Set<String> before = TestIndex.mails();

            // Turns this user's commit mails off; the form also carries the other profile fields,
            // and finally resets all three settings.
            assertEquals(200, TestHost.call("POST", "/rest/gitplugin/1.0/user-profile", "alice", FORM,
                    "sendCommitEmails=false&issueTabRepoCommitsLimit=10&userEnableGitKrakenApp=true&userEnableGitLensApp=true").status);
            watch("bob", id, true);
            // Watching and then unwatching leaves the repository with no watchers.
            assertEquals("{\"watched\":false,\"watchersCount\":0}", watch("bob", id, false).body);
            commit(git, "admin", "DEMO-1 Count the characters");
            commit(git, "bob", "DEMO-1 Check the password length");
            TestIndex.index(id);

            // Of DEMO-1's reporter admin and assignee alice only admin wants the mail, of bob's commit.
            List<TestIndex.Mail> mails = TestIndex.mailsSince(before);
            assertEquals("[admin@example.com: [Git] New commits for DEMO-1 in " + folder.getName() + ": Login page rejects valid passwords]",
                    mails.toString());
            // The mail holds only bob's commit; the commit made by admin is not in admin's own
            // mail.
            assertTrue(mails.get(0).body.contains("Check the password length") && !mails.get(0).body.contains("Count the characters"),
                    mails.get(0).body);
        } finally {
            // Reset through the manager directly; -1 is the value written back for both app
            // settings.
            profiles.setSendCommitEmails(alice, true);
            profiles.setEnabledGitKrakenApp(alice, -1);
            profiles.setEnabledGitLensApp(alice, -1);
        }
    }
}
