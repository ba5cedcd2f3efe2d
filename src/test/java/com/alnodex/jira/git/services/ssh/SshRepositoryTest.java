/*
 * Runs the plug-in's SSH paths against an in-process SSH git server that accepts only ACCEPTED's
 * public key and serves bare repositories under a temporary root. startServer makes a work
 * repository with one commit, clones it bare as repo.git, starts the server and appends its host
 * key to the user's known_hosts. The tests then call the REST endpoints for connection checks, key
 * validation, repository creation and the settings wizard. Keys are added through the key manager
 * and deleted again in finally blocks so stored keys do not carry over between tests. Commits are
 * compared as the master heads of the work repository and the plug-in's clone.
 */
package com.alnodex.jira.git.services.ssh;

import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.services.ssh.bean.SshKeyInfo;
import com.alnodex.jira.git.utils.EncryptedString;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SshGitServer;
import standin.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Repositories reached over SSH: an SSH server on a localhost port serves a bare repository made
 * here and accepts one key; the host machine knows the server's host key.
 */
class SshRepositoryTest {

    /**
     * Base path of every REST call in these tests.
     */
    private static final String REST = "/rest/gitplugin/1.0";

    /**
     * Both pairs are made when the class loads; the server is given only ACCEPTED's public key, so
     * REFUSED always fails to authenticate.
     */
    private static final KeyPair ACCEPTED = key();
    private static final KeyPair REFUSED = key();
    /**
     * root holds the bare repositories the server serves; work is the non-bare repository where
     * commits are made and then pushed from.
     */
    private static Path root;
    private static Path work;
    private static SshGitServer server;

    @BeforeAll
    static void startServer() throws Exception {
        TestHost.get();
        root = Files.createTempDirectory("ssh-root");
        work = Files.createTempDirectory("ssh-work");
        // The work repository needs a commit before it is cloned, so that the bare clone has a
        // master branch to serve.
        try (Git git = Git.init().setDirectory(work.toFile()).call()) {
            commit(git, "DEMO-1 first");
        }
        // The bare clone is named repo.git under root, the path that origin() puts in its URL.
        Git.cloneRepository().setBare(true).setURI(work.toUri().toString()).setDirectory(root.resolve("repo.git").toFile()).call().close();
        // The server binds port 0 and so takes a free port; URLs are therefore built from
        // getPort() once it has started.
        server = new SshGitServer(root.toFile(), Collections.singletonList(ACCEPTED.getPublic()));
        // Appends the server's host key line to known_hosts under the home folder JGit detects,
        // creating the file if absent, so the host knows the server's key before any SSH
        // connection.
        Path knownHosts = FS.DETECTED.userHome().toPath().resolve(".ssh/known_hosts");
        Files.createDirectories(knownHosts.getParent());
        Files.writeString(knownHosts, server.knownHostsLine() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void checkConnectionTriesTheStoredKeysThatNoRepositoryHolds() throws Exception {
        String check = "{\"origin\":\"" + origin() + "\"}";
        // Checks the connection while no stored key can reach the server.
        TestHost.Response without = TestHost.call("POST", REST + "/wizard/check-connection", "admin", "application/json", check);
        assertEquals(200, without.status, without.body);
        // Even with no key configured, the check reports success with type SSH and sets
        // sshKeyNotConfigured to true.
        assertTrue(without.body.contains("\"success\":true,\"type\":\"SSH\""), without.body);
        assertTrue(without.body.contains("\"sshKeyNotConfigured\":true"), without.body);

        // Storing ACCEPTED as a key of no repository turns the flag false; the finally deletes it
        // so later checks start without it.
        int keyId = keys().addSshKey("common", EncryptedString.make(TestKeys.pkcs8(ACCEPTED)), EncryptedString.NULL).getID();
        try {
            TestHost.Response with = TestHost.call("POST", REST + "/wizard/check-connection", "admin", "application/json", check);
            assertTrue(with.body.contains("\"sshKeyNotConfigured\":false"), with.body);
        } finally {
            keys().deleteSshKey(keyId);
        }
    }

    @Test
    void validateConnectsWithTheGivenKeyAndAsksForItsPassphrase() throws Exception {
        String key = TestKeys.openSsh(ACCEPTED, "secret");
        // An empty passphrase for an encrypted key gives success false with needPassphrase true in
        // the body, not an error.
        TestHost.Response noPassphrase = validate(key, "");
        assertEquals("{\"success\":false,\"needPassphrase\":true}", noPassphrase.body);
        TestHost.Response valid = validate(key, "secret");
        assertEquals("{\"success\":true,\"needPassphrase\":false}", valid.body);
    }

    @Test
    void clonesAndFetchesWithTheAssociatedKey() throws Exception {
        // Stores the encrypted OpenSSH key together with its passphrase, then creates a repository
        // whose sshKeyId names that key.
        int keyId = keys().addSshKey("clone", EncryptedString.make(TestKeys.openSsh(ACCEPTED, "secret")), EncryptedString.make("secret")).getID();
        TestHost.Response created = TestHost.call("POST", REST + "/repository", "admin", "application/json",
                "{\"displayName\":\"over-ssh\",\"origin\":\"" + origin() + "\",\"sshKeyId\":" + keyId + ",\"global\":true}");
        assertEquals(200, created.status, created.body);
        assertTrue(created.body.contains("\"sshKeyId\":" + keyId), created.body);
        // Takes the number at the start of the JSON body, e.g. {"id":7,... gives 7; (?s) lets .*
        // run across line breaks.
        String id = created.body.replaceFirst("(?s)^\\{\"id\":(\\d+),.*", "$1");
        // The folder of the plug-in's clone is read from the root member of the response.
        File clone = new File(created.body.replaceFirst("(?s).*\"root\":\"([^\"]+)\".*", "$1"));
        // Right after creation the clone must be at the work repository's master head.
        assertEquals(head(work.resolve(".git").toFile()), head(clone));

        try (Git git = Git.open(work.toFile())) {
            RevCommit next = commit(git, "DEMO-2 second");
            // Pushes straight to the bare repository on disk rather than over SSH, so only the
            // plug-in's own fetch uses the key.
            git.push().setRemote(root.resolve("repo.git").toUri().toString()).add("master").call();
            // Resetting the index leads the plug-in to fetch again; the clone is then polled until
            // the fetch has landed.
            assertEquals(200, TestHost.call("POST", REST + "/index/reset/" + id, "admin", null, null).status);
            // Polls at most 300 times, 100 ms apart, about 30 seconds, and stops as soon as the
            // clone's master equals the new commit.
            for (int i = 0; i < 300 && !next.equals(head(clone)); i++) {
                Thread.sleep(100);
            }
            assertEquals(next, head(clone));
        }
    }

    @Test
    void theWizardStoresTheGivenKeyAndClonesWithItAsTheKeyOfNoRepository() throws Exception {
        // A separate bare repository, wizard.git, keeps the wizard's clone apart from repo.git.
        Git.cloneRepository().setBare(true).setURI(work.toUri().toString()).setDirectory(root.resolve("wizard.git").toFile()).call().close();
        // LinkedHashMap keeps the form parts in insertion order in the multipart body.
        Map<String, String> parts = new LinkedHashMap<>();
        parts.put("mappingData", "{\"global\":true}");
        parts.put("origin", "ssh://git@localhost:" + server.getPort() + "/wizard.git");
        parts.put("doCheckOnly", "false");
        parts.put("keySource", TestKeys.openSsh(ACCEPTED, "secret"));
        parts.put("passphrase", "secret");
        parts.put("username", "");
        parts.put("password", "");
        parts.put("disableSslVerification", "false");
        TestHost.Response started = TestHost.call("PUT", REST + "/repository/single/wizard_settings", "admin",
                "multipart/form-data; boundary=part", multipart(parts));
        assertEquals(200, started.status, started.body);
        // For the origin path /wizard.git the wizard answers with repoName wizard.
        assertTrue(started.body.contains("\"repoName\":\"wizard\""), started.body);

        SshKeysService service = ComponentAccessor.getOSGiComponentInstanceOfType(SshKeysService.class);
        SshKeyInfo key = null;
        // Polls about 30 seconds for the key the wizard stored under the name "wizard key" until
        // it lists a repository.
        for (int i = 0; i < 300 && (key == null || key.getRepositories().isEmpty()); i++) {
            Thread.sleep(100);
            key = service.getOrderedKeys().stream().filter(k -> "wizard key".equals(k.getKeyName())).findFirst().orElse(null);
        }
        try {
            assertEquals(1, key.getRepositories().size());
            SshKeyInfo.RepositoryInfo repository = key.getRepositories().iterator().next();
            assertEquals("wizard", repository.getName());
            // The repository is listed under the key but is not linked, as the key is the key of
            // no repository.
            assertFalse(repository.isLinked());
        } finally {
            keys().deleteSshKey(key.getId());
        }
    }

    @Test
    void refusesMalformedKeysWrongPassphrasesAndKeysTheServerDoesNotAccept() throws Exception {
        // Text that is not a key is rejected with status 400 and the invalid-key title.
        TestHost.Response malformed = validate("not a key", "");
        assertEquals(400, malformed.status, malformed.body);
        assertTrue(malformed.body.contains("\"title\":\"The private key is not valid.\""), malformed.body);
        // A wrong passphrase and a key the server refuses both come back as an SSH connection
        // failure, not as an invalid key.
        TestHost.Response wrong = validate(TestKeys.openSsh(ACCEPTED, "secret"), "wrong");
        assertTrue(wrong.body.contains("\"title\":\"The SSH connection to the remote repository failed.\""), wrong.body);
        TestHost.Response refused = validate(TestKeys.pkcs8(REFUSED), "");
        assertTrue(refused.body.contains("\"title\":\"The SSH connection to the remote repository failed.\""), refused.body);

        int keyId = keys().addSshKey("refused", EncryptedString.make(TestKeys.pkcs8(REFUSED)), EncryptedString.NULL).getID();
        TestHost.Response clone = TestHost.call("POST", REST + "/repository", "admin", "application/json",
                "{\"displayName\":\"refused-over-ssh\",\"origin\":\"" + origin() + "\",\"sshKeyId\":" + keyId + ",\"global\":true}");
        // The key is deleted before the asserts, so a failing assert does not leave it stored;
        // creation with it must fail with 400 and add no repository.
        keys().deleteSshKey(keyId);
        assertEquals(400, clone.status, clone.body);
        assertTrue(clone.body.contains("is not a valid repository URL."), clone.body);
        assertFalse(TestHost.get(REST + "/repository", "admin").body.contains("refused-over-ssh"));
    }

    /**
     * Posts the wizard's validate form for repo.git with the given key text and passphrase and
     * empty username and password.
     */
    private static TestHost.Response validate(String key, String passphrase) throws Exception {
        Map<String, String> parts = new LinkedHashMap<>();
        parts.put("origin", origin());
        parts.put("keySource", key);
        parts.put("passphrase", passphrase);
        parts.put("username", "");
        parts.put("password", "");
        parts.put("disableSslVerification", "false");
        return TestHost.call("POST", REST + "/wizard/validate", "admin", "multipart/form-data; boundary=part", multipart(parts));
    }

    /**
     * Builds a multipart/form-data body whose boundary, part, matches the content type passed to
     * TestHost.call. Each part is a header line, a blank line and the value, each line ending in
     * CRLF, and --part-- closes the body.
     */
    private static String multipart(Map<String, String> parts) {
        StringBuilder body = new StringBuilder();
        parts.forEach((name, value) -> body.append("--part\r\nContent-Disposition: form-data; name=\"").append(name)
                .append("\"\r\n\r\n").append(value).append("\r\n"));
        return body.append("--part--\r\n").toString();
    }

    private static String origin() {
        // Read on every call, since the port is known only after the server has started.
        return "ssh://git@localhost:" + server.getPort() + "/repo.git";
    }

    private static KeyManager keys() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(KeyManager.class);
    }

    /**
     * Writes the message into file.txt, so each commit has its own change; author and committer
     * are fixed.
     */
    private static RevCommit commit(Git git, String message) throws Exception {
        Files.writeString(git.getRepository().getWorkTree().toPath().resolve("file.txt"), message, StandardCharsets.UTF_8);
        git.add().addFilepattern("file.txt").call();
        return git.commit().setMessage(message).setAuthor("A", "a@example.com").setCommitter("A", "a@example.com").call();
    }

    /**
     * Opens the given git folder and resolves refs/heads/master, which JGit gives as null if the
     * branch does not exist.
     */
    private static ObjectId head(File gitDir) throws Exception {
        try (Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).build()) {
            return repository.resolve("refs/heads/master");
        }
    }

    /**
     * Rethrows the checked exception unchecked, so the pair can initialise a static final field.
     */
    private static KeyPair key() {
        try {
            return TestKeys.rsa();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
