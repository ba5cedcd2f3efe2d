/*
 * Checks that indexing runs the user's JavaScript hooks for commits and for branches being
 * created, updated and deleted. Each hook script appends a line to a temp file with its own file
 * name, the branch and one value. The repository is created and indexed once as a baseline, then
 * changed on two branches plus one deleted branch, and indexed again. The sorted lines then show
 * which hooks ran and with which arguments. The repository id is kept in a field so that the
 * after-each cleanup can delete it.
 */
package com.alnodex.jira.git.services.scripting;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.TestGit;
import standin.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The user's commit and branch hooks as indexing runs them (behind the licence: started at the indexer). */
class ScriptTriggersTest {

    private int id;

    @AfterEach
    void removeRepository() throws Exception {
        TestHost.call("DELETE", "/rest/gitplugin/1.0/repository?id=" + id + "&deleteFiles=false&sync=true", "admin", null, null);
    }

    @Test
    void indexingRunsTheCommitHookAndTheHookOfEachBranchChange() throws Exception {
        TestHost.get();
        File scripts = new File(ComponentAccessor.getComponent(JiraHome.class).getHomePath(), "data/git-plugin/scripts");
        File calls = File.createTempFile("hooks", ".txt");
        // Script template that appends the script's own file name (the regex strips the path), the
        // branch name and a %s slot to the calls file. The quotes around %s close and reopen the
        // script string, so each hook can fill the slot with a script expression.
        String append = "Java.type('java.nio.file.Files').writeString(Java.type('java.nio.file.Paths').get('" + calls
                + "'), __FILE__.replace(/.*\\//, '') + ' ' + branchName + ' %s\\n', Java.type('java.nio.file.StandardOpenOption').APPEND);";
        // The commit hook fails after its call: indexing and the other hooks go on.
        Files.writeString(new File(scripts, "on-commit.js").toPath(), String.format(append, "' + commitComment + '") + " throw 'failed';");
        for (String hook : new String[] {"on-branch-created", "on-branch-updated", "on-branch-deleted"}) {
            // Branch hooks record the type of revision; the expected lines show "string" for
            // created and updated branches and "undefined" for the deleted one.
            Files.writeString(new File(scripts, hook + ".js").toPath(), String.format(append, "' + (typeof revision) + '"));
        }

        File dir = TestGit.repository();
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"hooks\",\"origin\":\"" + dir + "\",\"global\":true}");
        id = new ObjectMapper().readTree(created.body).get("id").getIntValue();
        index(id);
        assertEquals("", Files.readString(calls.toPath()), "the first indexing runs no hook");

        try (Git git = Git.open(dir)) {
            // The author and committer date is set a minute ahead of now for both new commits.
            PersonIdent ann = new PersonIdent("Ann", "ann@example.com", new Date(System.currentTimeMillis() + 60_000), TimeZone.getDefault());
            git.checkout().setCreateBranch(true).setName("topic").call();
            git.commit().setMessage("DEMO-2 On topic").setAllowEmpty(true).setAuthor(ann).setCommitter(ann).call();
            git.checkout().setName("master").call();
            git.commit().setMessage("DEMO-1 On master").setAllowEmpty(true).setAuthor(ann).setCommitter(ann).call();
            // The expected lines show that the repository from TestGit has a feature branch. Force
            // deletes it even if it is not merged.
            git.branchDelete().setBranchNames("feature").setForce(true).call();
        }
        index(id);

        // Sorted because the test does not check the order in which the hooks run.
        List<String> lines = Files.readAllLines(calls.toPath()).stream().sorted().collect(Collectors.toList());
        assertEquals(List.of("on-branch-created.js topic string", "on-branch-deleted.js feature undefined",
                "on-branch-updated.js master string", "on-commit.js master DEMO-1 On master", "on-commit.js topic DEMO-2 On topic"), lines);
    }

    /** The work the licence holds back, as the reindex queue runs it. */
    private static void index(int id) throws Exception {
        // Runs the updater directly on the repository's single-repository manager instead of
        // waiting for the reindex queue, which the licence holds back.
        ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexUpdater.class).updateIndexLocally("script-test",
                ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getSingleGitManager(id),
                new ReindexProgressMonitor(), Locale.ENGLISH, 0, true, false);
    }
}
