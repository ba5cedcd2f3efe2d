/*
 * Drives the plug-in's hosted Git server through the real git command line and raw HTTP requests.
 * Before all tests, the feature file is created and the cached check for it is cleared by
 * reflection, so the server is read as on; afterwards the file is deleted and the cache cleared
 * again. Each test creates its own hosted repository through hosted, which waits for its first
 * reindex, then clones, pushes or asks for refs as different users. git runs every command with a
 * private HOME and no system config, so the machine's own git settings can't affect the results.
 */
package com.alnodex.jira.git.services.server;

import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.atlassian.jira.component.ComponentAccessor;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hosted repositories over smart HTTP, driven by the git command line as a user would: the
 * plug-in's servlet behind its forward, authentication and client-version filters.
 */
class JiraGitServletTest {

    private static File feature;
    /**
     * Serves both as the parent folder for clones and as the HOME of every git process.
     */
    private static File userHome;

    /** The git server is switched on by its feature file in the plug-in's data folder, read once (as at a start). */
    @BeforeAll
    static void enableGitServer() throws Exception {
        TestHost.get();
        feature = new File(component(JiraUtils.class).getPluginDataPathInsideJiraHome(), "furious-wombat.feature");
        feature.getParentFile().mkdirs();
        Files.createFile(feature.toPath());
        // Without clearing the cached flag, the answer from before the file existed would be kept.
        readFeatureAgain();
        userHome = Files.createTempDirectory("git-user").toFile();
    }

    @AfterAll
    static void disableGitServer() throws Exception {
        Files.delete(feature.toPath());
        readFeatureAgain();
    }

    @Test
    void cloneCommitAndPushQueueTheReindex() throws Exception {
        int id = hosted("hosted-push", true, false);
        File work = new File(userHome, "hosted-push");
        git(userHome, 0, "clone", url("alice:alice", "hosted-push"), work.getPath());
        assertTrue(new File(work, "README.md").exists());
        Files.write(new File(work, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        git(work, 0, "add", "a.txt");
        git(work, 0, "commit", "-m", "DEMO-1 add a");
        // Web-hook entries are counted before the push, so the assertion shows that the push adds
        // exactly one.
        int queued = queued(id);
        git(work, 0, "push", "origin", "HEAD:master");
        assertEquals(queued + 1, queued(id));
        String head = git(work, 0, "rev-parse", "HEAD").trim();
        // Each ls-remote line starts with the hash, so this shows the remote master is now the
        // pushed head.
        assertTrue(git(work, 0, "ls-remote", "origin", "refs/heads/master").startsWith(head));
    }

    @Test
    void commitsMustReferenceAnIssueOfTheMappedProjects() throws Exception {
        // Validation is on and there is no initial commit, so the clone starts empty.
        hosted("hosted-keys", false, true);
        File work = new File(userHome, "hosted-keys");
        git(userHome, 0, "clone", url("admin:admin", "hosted-keys"), work.getPath());
        git(work, 0, "commit", "--allow-empty", "-m", "no issue key");
        // A commit without an issue key is refused, and git exits with 1.
        assertTrue(git(work, 1, "push", "origin", "HEAD:master").contains("must reference an issue of project DEMO, TEST"));
        // a ref that can't be read as commits is refused without letting the next one through unchecked
        assertTrue(git(work, 1, "push", "origin", "HEAD^{tree}:refs/tags/tree", "HEAD:refs/z/no-key")
                .contains("must reference an issue of project DEMO, TEST"));
        // Amending replaces the refused commit, so the same push of HEAD to master now passes.
        git(work, 0, "commit", "--amend", "--allow-empty", "-m", "TEST-1 with an issue key");
        git(work, 0, "push", "origin", "HEAD:master");
    }

    @Test
    void onlyAuthenticatedUsersWithAccessAreServed() throws Exception {
        hosted("hosted-auth", false, false);
        // A second repository that is not global and is mapped to a single project, used to check
        // access per user.
        TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json", "{\"displayName\":\"hosted-test\","
                + "\"repositoryKey\":\"hosted-test\",\"hosted\":true,\"global\":false,\"projectMappingIds\":[10001]}");
        // A request without an Authorization header gets 401 with a plain message, and a wrong
        // password gets 401 as well.
        TestHost.Response anonymous = refs("hosted-auth", Map.of());
        assertEquals(401, anonymous.status);
        assertEquals("User failed to authenticate", anonymous.body);
        assertEquals(401, refs("hosted-auth", login("alice:wrong")).status);
        assertEquals(200, refs("hosted-auth", login("bob:bob")).status);
        // bob authenticates but has no access to the mapped repository, and the answer is 401
        // rather than 403.
        assertEquals(401, refs("hosted-test", login("bob:bob")).status);
        assertEquals(200, refs("hosted-test", login("alice:alice")).status);
        // An empty credential.helper keeps git from using stored credentials, so the wrong
        // password in the URL makes the clone fail with exit code 128.
        git(userHome, 128, "-c", "credential.helper=", "clone", url("bob:wrong", "hosted-auth"), new File(userHome, "refused").getPath());
    }

    @Test
    void oldGitClientsAreRefusedAndToldByMailOnce() throws Exception {
        hosted("hosted-old", false, false);
        File mails = new File(System.getProperty("jira.home"), "mail");
        // Mails are files in the host's mail folder; the count taken first is the baseline.
        int before = mailsTo(mails, "bob@example.com");
        Map<String, String> old = with(login("bob:bob"), "User-Agent", "git/2.0.5");
        TestHost.Response refused = refs("hosted-old", old);
        assertEquals(400, refused.status);
        assertEquals("Unsupported Git client. Please upgrade your git to 2.1.0+", refused.body);
        // The first refusal sends one mail; the repeated request gets the same 400 but no second
        // mail.
        assertEquals(before + 1, mailsTo(mails, "bob@example.com"));
        assertEquals(400, refs("hosted-old", old).status);
        assertEquals(before + 1, mailsTo(mails, "bob@example.com"));
        // Version 2.1.0 is accepted, which the refusal message also names as the minimum.
        assertEquals(200, refs("hosted-old", with(login("bob:bob"), "User-Agent", "git/2.1.0")).status);
    }

    /** A hosted repository created over REST, once its first reindex has finished; returns its id. */
    private static int hosted(String key, boolean initialCommit, boolean validateCommits) throws Exception {
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"" + key + "\",\"repositoryKey\":\"" + key + "\",\"hosted\":true,\"global\":true,"
                        + "\"createInitialCommit\":" + initialCommit + ",\"commitsValidationRequired\":" + validateCommits + "}");
        int id = new ObjectMapper().readTree(created.body).get("id").asInt();
        ReindexQueueDao dao = component(ReindexQueueDao.class);
        // Polls every 100 ms, at most 300 times, while the queue holds an unfinished entry for
        // this id. After about 30 s it returns even if the reindex has not finished.
        for (int i = 0; i < 300 && dao.getReindexQueueItems(0, 100000, null, null, null, null, null).stream()
                .anyMatch(e -> e.getRepositoryId() == id && e.getFinished() == 0); i++) {
            Thread.sleep(100);
        }
        return id;
    }

    private static int queued(int id) {
        // Only web-hook entries for this repository id are counted.
        return (int) component(ReindexQueueDao.class).getReindexQueueItems(0, 100000, null, ReindexSource.WEB_HOOK, null, null, null)
                .stream().filter(e -> e.getRepositoryId() == id).count();
    }

    private static TestHost.Response refs(String key, Map<String, String> headers) throws Exception {
        return TestHost.send("GET", "/git/" + key + ".git/info/refs?service=git-upload-pack", headers, null);
    }

    private static Map<String, String> login(String userAndPassword) {
        return Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> with(Map<String, String> headers, String name, String value) {
        // Map.of returns an immutable map, so the headers are copied before a header is added.
        Map<String, String> all = new HashMap<>(headers);
        all.put(name, value);
        return all;
    }

    private static String url(String userAndPassword, String key) throws Exception {
        // The credentials are in the URL, so git can authenticate without a prompt.
        return "http://" + userAndPassword + "@localhost:" + TestHost.get().getPort() + "/git/" + key + ".git";
    }

    private static int mailsTo(File folder, String address) throws Exception {
        int count = 0;
        // listFiles returns null if the mail folder doesn't exist yet, which counts as no mail.
        for (File mail : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
            if (new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).contains("To: " + address)) {
                count++;
            }
        }
        return count;
    }

    /** Runs the git command line in a folder, checks its exit code and returns what it printed. */
    private static String git(File folder, int exitCode, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
        // HOME points at the test folder so the user's global git config is not read;
        // GIT_TERMINAL_PROMPT=0 makes git fail instead of waiting for a password.
        builder.environment().put("HOME", userHome.getPath());
        builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
        builder.environment().put("GIT_TERMINAL_PROMPT", "0");
        Process process = builder.start();
        // Error output is merged into standard output and read to the end before waitFor, so the
        // process can't block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    private static void readFeatureAgain() throws Exception {
        Field cached = JiraUtilsImpl.class.getDeclaredField("isTestFileKeyPresent");
        cached.setAccessible(true);
        // Setting the cached value back to null makes the next feature check look for the file
        // again.
        cached.set(component(JiraUtilsImpl.class), null);
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }
}
