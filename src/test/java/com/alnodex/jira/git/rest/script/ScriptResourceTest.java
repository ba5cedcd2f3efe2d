/*
 * Tests the REST endpoint that runs the script hooks kept under the Jira home in
 * data/git-plugin/scripts. Each test writes a hook file with hook(), posts JSON to it with run()
 * and checks the status and the body that come back. Files written to the home stay there between
 * tests, so each test works with its own hook names. The last test depends on a hook being looked
 * up and then found or missed again only after a five-second delay.
 */
package com.alnodex.jira.git.rest.script;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The test runner of the user's script hooks: POST /rest/gitplugin/1.0/script/..., as an administrator. */
class ScriptResourceTest {

    /**
     * Writes the script to <home>/data/git-plugin/scripts/<name>.js and replaces any earlier file.
     * A name such as smartcommit/label puts the file in a subfolder, and Files.writeString does
     * not create missing parent folders. The returned File lets a caller delete the hook later.
     */
    private static File hook(String name, String script) throws Exception {
        // Touches the shared test host before ComponentAccessor is asked for the home path.
        TestHost.get();
        File file = new File(ComponentAccessor.getComponent(JiraHome.class).getHomePath(), "data/git-plugin/scripts/" + name + ".js");
        Files.writeString(file.toPath(), script);
        return file;
    }

    private static TestHost.Response run(String hook, String user, String json) throws Exception {
        // The hook name, slashes included, becomes the rest of the URL path, and the given user
        // name is the one the request is sent as.
        return TestHost.call("POST", "/rest/gitplugin/1.0/script/" + hook, user, "application/json", json);
    }

    @Test
    void theExamplesAreCopiedIntoTheHomeAtStart() throws Exception {
        TestHost.get();
        File scripts = new File(ComponentAccessor.getComponent(JiraHome.class).getHomePath(), "data/git-plugin/scripts");
        // Compares the copy in the home with the classpath resource, read as UTF-8 text. If the
        // resource is absent, getResourceAsStream returns null and readAllBytes throws.
        try (InputStream shipped = getClass().getClassLoader().getResourceAsStream("scripts/script-examples.txt")) {
            assertEquals(new String(shipped.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(new File(scripts, "script-examples.txt").toPath()));
        }
        assertTrue(new File(scripts, "smartcommit").isDirectory());
    }

    @Test
    void runsEachHookOnceWithTheRequestOrItsDefaults() throws Exception {
        // Only commitComment is sent. The expected text shows the defaults the endpoint supplies:
        // the calling user as author, master as branch, and true for isNewForRepoAndCommit.
        hook("on-commit", "authorName + ': ' + commitComment + ' on ' + branchName + ' ' + commitProperties.isNewForRepoAndCommit()");
        assertEquals("{\"success\":true,\"scriptResult\":\"admin: DEMO-1 Fix on master true\"}",
                run("on-commit", "admin", "{\"commitComment\":\"DEMO-1 Fix\"}").body);

        // A hook that returns nothing answers the result it filled in.
        hook("on-user-resolution", "resolutionResult.setErrorMessage(resolutionResult.getErrorMessage() + 'run ' + authorEmail + ';')");
        // Nothing appears before 'run' in the expected message, so the default error message adds
        // no text. USE_STANDARD_SEARCH is the default result code.
        assertEquals("{\"success\":true,\"scriptResult\":{\"resultCode\":\"USE_STANDARD_SEARCH\",\"errorMessage\":\"run ann@example.com;\"}}",
                run("on-user-resolution", "admin", "{\"authorEmail\":\"ann@example.com\"}").body);

        // With only branchName given, the revision defaults to text starting 0000, the repository
        // name to "repository" and the id to 1.
        hook("on-branch-created", "branchName + ' ' + revision.substring(0, 4) + ' in ' + repositoryName + ' ' + repositoryId");
        assertEquals("{\"success\":true,\"scriptResult\":\"DEMO-2-x 0000 in repository 1\"}",
                run("on-branch-created", "admin", "{\"branchName\":\"DEMO-2-x\"}").body);

        // The default pullreqJson is wrapped in String() so JSON.parse receives a JavaScript
        // string. Its requestId is 1 and it has a merge title.
        hook("on-merge-req-updated", "var pr = JSON.parse(String(pullreqJson)); pr.requestId + ' ' + pr.title");
        assertEquals("{\"success\":true,\"scriptResult\":\"1 TST-1: Merge master to TST-1\"}",
                run("on-merge-req-updated", "admin", "{}").body);

        // Smartcommit hooks are given issue, command and commandResult. commandArgument becomes
        // argument 0, and the file name label becomes the command name, as the expected error text
        // shows.
        hook("smartcommit/label", "if (command.getArguments().get(0) == 'bad') commandResult.getErrors().add(issue.getKey() + ': no ' + command.getCommandName())");
        // A smartcommit hook that adds no errors gets back only success, with no scriptResult.
        assertEquals("{\"success\":true}", run("smartcommit/label", "admin", "{\"issueKey\":\"DEMO-1\",\"commandArgument\":\"good\"}").body);
        // Errors the hook adds turn into a 400 status, and each error appears in the title
        // followed by a newline.
        TestHost.Response refused = run("smartcommit/label", "admin", "{\"issueKey\":\"DEMO-1\",\"commandArgument\":\"bad\"}");
        assertEquals(400, refused.status);
        assertTrue(refused.body.contains("\"title\":\"DEMO-1: no label\\n\""), refused.body);
    }

    @Test
    void refusesMissingHooksScriptErrorsAndOtherUsers() throws Exception {
        // No test writes on-merge-req-created, so the endpoint reports it as not found.
        TestHost.Response missing = run("on-merge-req-created", "admin", "{}");
        assertEquals(400, missing.status);
        assertTrue(missing.body.contains("The script on-merge-req-created was not found."), missing.body);

        // A script that does not parse gives 500, with the script engine's SyntaxError text in the
        // body.
        hook("on-branch-updated", "var x = ;");
        TestHost.Response syntax = run("on-branch-updated", "admin", "{}");
        assertEquals(500, syntax.status);
        assertTrue(syntax.body.contains("SyntaxError: "), syntax.body);

        // A thrown error also gives 500. "main" in its message shows that branchName from the
        // request reached the script.
        hook("on-branch-deleted", "throw new Error('kept: ' + branchName)");
        TestHost.Response thrown = run("on-branch-deleted", "admin", "{\"branchName\":\"main\"}");
        assertEquals(500, thrown.status);
        assertTrue(thrown.body.contains("Error: kept: main"), thrown.body);

        // A user other than admin is refused with 403, even for a hook that exists.
        assertEquals(403, run("on-branch-deleted", "bob", "{}").status);
        assertEquals(400, run("on-commit", "admin", "{}").status, "commitComment is required");
    }

    @Test
    void aNewHookIsFoundAndADeletedOneGoneAfterFiveSeconds() throws Exception {
        // This lookup fails and leaves smartcommit/later recorded as missing.
        assertEquals(400, run("smartcommit/later", "admin", "{\"issueKey\":\"DEMO-1\",\"commandArgument\":\"a\"}").status);
        hook("smartcommit/later", "1");
        File gone = hook("smartcommit/gone", "1");
        // smartcommit/gone has not been looked up before, so the new file is found at once.
        assertEquals(200, run("smartcommit/gone", "admin", "{\"issueKey\":\"DEMO-1\",\"commandArgument\":\"a\"}").status);
        // The file now exists, but the earlier miss still answers.
        assertEquals(400, run("smartcommit/later", "admin", "{\"issueKey\":\"DEMO-1\",\"commandArgument\":\"a\"}").status,
                "the missing hook is remembered for a while");
        // After the file is deleted, the earlier successful lookup of smartcommit/gone still
        // stands.
        Files.delete(gone.toPath());

        // 5100 ms is just over the five seconds, so the next two lookups check the files again.
        Thread.sleep(5100);
        assertEquals(200, run("smartcommit/later", "admin", "{\"issueKey\":\"DEMO-1\",\"commandArgument\":\"a\"}").status);
        TestHost.Response deleted = run("smartcommit/gone", "admin", "{\"issueKey\":\"DEMO-1\",\"commandArgument\":\"a\"}");
        assertTrue(deleted.body.contains("The script smartcommit/gone was not found."), deleted.body);
    }
}
