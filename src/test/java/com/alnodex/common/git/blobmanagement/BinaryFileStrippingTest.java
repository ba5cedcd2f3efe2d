/*
 * Runs the plug-in end to end. A local source repository is served over the git protocol, the
 * global settings are set to strip *.bin and *.zip files, and a repository is connected through
 * the REST API. The test checks the clone's object database, its removedObjects.srt list and the
 * file-browsing endpoint. It then fetches a second commit and finally switches stripping off to
 * see a third binary kept. Settings are global to the host, so they are reset and the daemon
 * stopped in a finally block whatever the outcome.
 */
package com.alnodex.common.git.blobmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.atlassian.jira.component.ComponentAccessor;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.Daemon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHost;

/** Large binaries of a connected repository are left out of its clone, as the global settings say. */
class BinaryFileStrippingTest {

    private static final String SETTINGS = "/rest/gitplugin/1.0/global-settings";

    @TempDir
    Path dir;

    @Test
    void cloneAndFetchLeaveOutTheListedFilesAndBrowsingShowsThePlaceholder() throws Exception {
        Git source = Git.init().setBare(false).setDirectory(dir.resolve("src").toFile()).setInitialBranch("master").call();
        ObjectId big = commit(source, "big.bin", "DEMO-1 first");
        ObjectId text = source.getRepository().resolve("HEAD:readme.txt");
        Daemon daemon = serve(source.getRepository());
        // Type 1 strips files matching the comma-separated masks that follow; type 0, used later,
        // keeps every file.
        assertEquals(200, post(SETTINGS, "{\"processBinariesType\":1,\"filelistToProcess\":\"*.bin, *.zip\"}").status);
        try {
            TestHost.Response created = post("/rest/gitplugin/1.0/repository", "{\"displayName\":\"binaries\",\"origin\":\"git://127.0.0.1:"
                    + daemon.getAddress().getPort() + "/src.git\",\"global\":true}");
            assertEquals(200, created.status, created.body);
            // The creation response carries the new repository's id and root, and root is treated
            // below as the clone's git directory.
            int id = Integer.parseInt(field(created.body, "id"));
            File clone = new File(field(created.body, "root"));

            try (Repository repository = open(clone)) {
                assertFalse(repository.getObjectDatabase().has(big));
                assertTrue(repository.getObjectDatabase().has(text));
            }
            // Exactly the big blob's id, newline-terminated, because readme.txt matched no mask.
            assertEquals(big.name() + "\n", Files.readString(clone.toPath().resolve("removedObjects.srt")));
            TestHost.Response file = TestHost.get("/rest/gitplugin/1.0/files/" + id + "/master/big.bin", "admin");
            // Browsing a stripped file returns placeholder text naming its blob id instead of
            // failing.
            assertEquals("The content of file " + big.name() + " is not kept.", file.body);
            assertEquals("hello\n", TestHost.get("/rest/gitplugin/1.0/files/" + id + "/master/readme.txt", "admin").body);

            ObjectId second = commit(source, "more.bin", "DEMO-2 second");
            SingleGitManager manager = (SingleGitManager) ComponentAccessor
                    .getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getGitManager(id);
            // A fetch through the repository's own manager applies the same stripping to the newly
            // arrived objects.
            assertTrue(manager.fetch(NullProgressMonitor.INSTANCE, null));
            try (Repository repository = open(clone)) {
                assertFalse(repository.getObjectDatabase().has(second));
                // The new commit itself arrived; only its binary blob was left out.
                assertTrue(repository.getObjectDatabase().has(repository.resolve("refs/heads/master")));
            }
            assertTrue(TestHost.get("/rest/gitplugin/1.0/files/" + id + "/master/more.bin", "admin").body.contains(second.name()));

            // keeping all files again: a fetched binary stays
            post(SETTINGS, "{\"processBinariesType\":0}");
            ObjectId third = commit(source, "last.bin", "DEMO-3 third");
            assertTrue(manager.fetch(NullProgressMonitor.INSTANCE, null));
            try (Repository repository = open(clone)) {
                assertTrue(repository.getObjectDatabase().has(third));
            }
            // Deleting synchronously together with its files removes the clone before the finally
            // block resets the settings.
            TestHost.call("DELETE", "/rest/gitplugin/1.0/repository?id=" + id + "&deleteFiles=true&sync=true", "admin", "application/json", null);
        } finally {
            post(SETTINGS, "{\"processBinariesType\":0}");
            daemon.stop();
        }
    }

    /** Commits readme.txt and a new random binary file; returns the binary's blob id. */
    private static ObjectId commit(Git git, String binary, String message) throws Exception {
        File work = git.getRepository().getWorkTree();
        // readme.txt gets the same content each time, so its blob keeps the id checked in the
        // clone.
        Files.writeString(work.toPath().resolve("readme.txt"), "hello\n");
        byte[] bytes = new byte[300_000];
        // Seeding with the file name's hash makes each binary's 300000 bytes the same on every
        // run.
        new Random(binary.hashCode()).nextBytes(bytes);
        Files.write(work.toPath().resolve(binary), bytes);
        git.add().addFilepattern(".").call();
        git.commit().setMessage(message).setAuthor("alice", "alice@example.com").call();
        return git.getRepository().resolve("HEAD:" + binary);
    }

    /** Serves the repository as git://127.0.0.1:PORT/src.git. */
    private static Daemon serve(Repository repository) throws Exception {
        // Port 0 lets the system pick a free loopback port, which daemon.getAddress() reports for
        // the clone URL.
        Daemon daemon = new Daemon(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        daemon.setRepositoryResolver((client, name) -> {
            if (!name.endsWith("src.git")) {
                throw new RepositoryNotFoundException(name);
            }
            // The daemon closes each repository the resolver returns once a request is served, so
            // the open count is raised first and the source stays usable for later commits.
            repository.incrementOpen();
            return repository;
        });
        daemon.start();
        return daemon;
    }

    private static Repository open(File gitDir) throws Exception {
        return new FileRepositoryBuilder().setGitDir(gitDir).build();
    }

    private static TestHost.Response post(String path, String json) throws Exception {
        return TestHost.call("POST", path, "admin", "application/json", json);
    }

    private static String field(String json, String name) {
        // Takes the value after "name": with an optional opening quote, up to the next quote or
        // comma; for {"id":3,"root":"/tmp/r"} it yields 3 and /tmp/r.
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",]*)").matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }
}
