package standin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;

/** Git repositories for the tests, made with JGit in temporary folders. */
public final class TestGit {

    private TestGit() {
    }

    /** A repository with a commit on "master" and one more on "feature". */
    public static File repository() throws Exception {
        File dir = Files.createTempDirectory("repo").toFile();
        try (Git git = Git.init().setDirectory(dir).setInitialBranch("master").call()) {
            commit(git, "a.txt", "DEMO-1 first");
            git.checkout().setCreateBranch(true).setName("feature").call();
            commit(git, "b.txt", "TEST-1 second");
            git.checkout().setName("master").call();
        }
        return dir;
    }

    /** A bare clone of a new {@link #repository()}. */
    public static File bareRepository() throws Exception {
        File dir = Files.createTempDirectory("bare").toFile();
        Git.cloneRepository().setURI(repository().toURI().toString()).setDirectory(dir).setBare(true).call().close();
        return dir;
    }

    private static void commit(Git git, String file, String message) throws Exception {
        Files.write(new File(git.getRepository().getWorkTree(), file).toPath(), message.getBytes());
        git.add().addFilepattern(file).call();
        git.commit().setMessage(message).setAuthor("Ann", "ann@example.com").setCommitter("Ann", "ann@example.com").call();
    }
}
