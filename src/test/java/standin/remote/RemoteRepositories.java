package standin.remote;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * For the tests: bare repositories for the stand-in hosting services, changed as a push would
 * change them, calls on the services' API as their users, and waiting for what runs in the
 * background.
 */
public final class RemoteRepositories {

    private RemoteRepositories() {
    }

    /**
     * Adds a commit to the branch of {@code <folder>/<path>.git}, the bare repository made with a
     * first commit on main when new; a new branch starts at main. Returns the commit id.
     */
    public static String commit(File folder, String path, String branch, String message) throws Exception {
        File dir = new File(folder, path + ".git");
        if (!dir.exists()) {
            Git.init().setBare(true).setDirectory(dir).setInitialBranch("main").call().close();
            if (!"main".equals(branch)) {
                commit(folder, path, "main", "first commit");
            }
        }
        try (Repository git = new FileRepositoryBuilder().setGitDir(dir).build(); ObjectInserter inserter = git.newObjectInserter()) {
            ObjectId parent = git.resolve("refs/heads/" + branch);
            parent = parent != null ? parent : git.resolve("refs/heads/main");
            TreeFormatter tree = new TreeFormatter();
            tree.append("log.txt", FileMode.REGULAR_FILE, inserter.insert(Constants.OBJ_BLOB, message.getBytes(StandardCharsets.UTF_8)));
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(inserter.insert(tree));
            if (parent != null) {
                commit.setParentId(parent);
            }
            PersonIdent alice = new PersonIdent("Alice", "alice@example.org");
            commit.setAuthor(alice);
            commit.setCommitter(alice);
            commit.setMessage(message);
            ObjectId id = inserter.insert(commit);
            inserter.flush();
            branch(folder, path, branch, id.name());
            return id.name();
        }
    }

    /** Points the branch at the commit, or deletes it when the commit is null. */
    public static void branch(File folder, String path, String branch, String commit) throws IOException {
        try (Repository git = new FileRepositoryBuilder().setGitDir(new File(folder, path + ".git")).build()) {
            RefUpdate update = git.updateRef("refs/heads/" + branch);
            update.setForceUpdate(true);
            if (commit == null) {
                update.delete();
            } else {
                update.setNewObjectId(ObjectId.fromString(commit));
                update.update();
            }
        }
    }

    /** A call on the service's API with the user's token; the body of the answer, or an IOException naming the status. */
    public static String call(RemoteServer server, String method, String path, String token, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IOException(status + " " + body);
            }
            return body;
        }
    }

    /** Waits (a minute at most) until the probe answers something other than null or false. */
    /** Waits until the probe answers the expected value; after a minute, fails with what it answered last. */
    public static <T> void awaitEquals(T expected, Callable<T> probe) throws Exception {
        T answer = probe.call();
        for (int i = 0; i < 600 && !expected.equals(answer); i++) {
            Thread.sleep(100);
            answer = probe.call();
        }
        assertEquals(expected, answer);
    }

    public static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 600; i++) {
            T answer = probe.call();
            if (answer != null && !Boolean.FALSE.equals(answer)) {
                return answer;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("still waiting after a minute");
    }
}
