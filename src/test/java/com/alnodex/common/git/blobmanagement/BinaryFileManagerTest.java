/*
 * Checks that BinaryFileManager deletes matching blobs from a freshly packed repository and lists
 * their ids in removedObjects.srt in the git directory. It also checks that JGit then serves a
 * template message for those blobs. Each test sets up a repository in a temporary folder, writes
 * files, commits them and garbage-collects them into a pack, then runs removeBinaryFiles and
 * inspects the object database and the list file. The mask is a glob array in two tests and a
 * single regex string in the third, and a true last constructor argument turns it into a list of
 * files to keep. JGitAspects state is static, so its active flag is saved per test and restored
 * afterwards.
 */
package com.alnodex.common.git.blobmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which blobs are left out of a repository's packs, and what JGit then reads in their place. */
class BinaryFileManagerTest {

    @TempDir
    Path dir;

    private Git git;
    private FileRepository repository;
    /**
     * Read when JUnit creates the test instance, once per test method by default, so each test
     * restores the value it found.
     */
    private final boolean wasActive = JGitAspects.active.get();

    @BeforeEach
    void repository() throws Exception {
        git = Git.init().setDirectory(dir.toFile()).setInitialBranch("master").call();
        repository = (FileRepository) git.getRepository();
        JGitAspects.setBaseDir(dir.resolve("base").toString());
    }

    @AfterEach
    void close() {
        JGitAspects.active.set(wasActive);
        git.close();
    }

    @Test
    void masksMatchFileNamesOfAnyCaseInAnyFolderButNoLinks() throws Exception {
        ObjectId png = write("a.png", "image");
        ObjectId nested = write("dir/B.PNG", "other image");
        ObjectId text = write("c.txt", "text");
        // A link whose name matches *.png; the test expects it to survive, since links are not
        // masked.
        Files.createSymbolicLink(dir.resolve("link.png"), dir.resolve("c.txt"));
        commitAndPack();
        // Resolved from the commit because the link's blob content is the link target that git add
        // recorded.
        ObjectId link = repository.resolve("HEAD:link.png");

        new BinaryFileManager(repository, null, null, null, new String[] {"*.png"}, false).removeBinaryFiles();

        // Both the top-level lower-case file and the upper-case one in a subfolder are listed, in
        // sorted hex order.
        assertEquals(sorted(png, nested), removed());
        assertFalse(has(png) || has(nested));
        assertTrue(has(text) && has(link));
    }

    @Test
    void keepOnlySpecifiedRemovesEveryOtherFileAndLaterRunsAddToTheList() throws Exception {
        ObjectId text = write("c.txt", "text");
        ObjectId png = write("a.png", "image");
        commitAndPack();
        // In keep-only mode every file not matching *.txt is removed, which here is just a.png.
        new BinaryFileManager(repository, null, null, null, new String[] {"*.txt"}, true).removeBinaryFiles();
        assertEquals(List.of(png.name()), removed());

        Thread.sleep(1100);
        ObjectId zip = write("b.zip", "archive");
        commitAndPack();
        new BinaryFileManager(repository, null, null, null, new String[] {"*.txt"}, true).removeBinaryFiles();

        // The second run appends, so the list holds the earlier png id and the new zip id, still
        // sorted, though the png blob was already gone.
        assertEquals(sorted(png, zip), removed());
        assertTrue(has(text));
        assertFalse(has(zip));
    }

    @Test
    void removedBlobsReadAsThePlaceholderWhileActiveAndAsTheLoadErrorOtherwise() throws Exception {
        ObjectId png = write("a.png", "image");
        commitAndPack();
        // Here the mask is one regex string instead of a glob array.
        new BinaryFileManager(repository, null, null, null, "[a-z]\\.png", false).removeBinaryFiles();
        // $objectId in each template is replaced by the blob's hex name, as the assertions show.
        JGitAspects.setEmptyContentTemplateMessage("kept out: $objectId");
        JGitAspects.setContentLoadErrorTemplateMessage("not loaded: $objectId");

        try (ObjectReader reader = repository.newObjectReader()) {
            JGitAspects.active.set(true);
            ObjectLoader loader = reader.open(png);
            assertEquals("kept out: " + png.name(), new String(loader.getCachedBytes(), StandardCharsets.UTF_8));
            // The reported size is the placeholder's length, so a size read before loading agrees
            // with the bytes served.
            assertEquals(("kept out: " + png.name()).length(), reader.getObjectSize(png, ObjectReader.OBJ_ANY));

            // With the flag off, the same removed blob reads as the load-error template instead.
            JGitAspects.active.set(false);
            assertEquals("not loaded: " + png.name(), new String(reader.open(png).getCachedBytes(), StandardCharsets.UTF_8));
            ObjectId unknown = ObjectId.fromString("0123456789012345678901234567890123456789");
            // Only removed blobs get a message; an id the repository never had still fails as
            // missing.
            assertThrows(MissingObjectException.class, () -> reader.open(unknown));
        }
    }

    private ObjectId write(String path, String content) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // idFor only computes the blob id from the content and stores nothing; the object enters
        // the repository through git add.
        return repository.newObjectInserter().idFor(Constants.OBJ_BLOB, content.getBytes(StandardCharsets.UTF_8));
    }

    private void commitAndPack() throws Exception {
        git.add().addFilepattern(".").call();
        git.commit().setMessage("files").setAuthor("alice", "alice@example.com").call();
        // GC moves the loose objects into a pack, so removal is exercised on a packed repository.
        new GC(repository).gc();
    }

    private boolean has(ObjectId id) {
        return repository.getObjectDatabase().has(id);
    }

    private List<String> removed() throws Exception {
        // One hex id per line in the repository's git directory.
        return Files.readAllLines(new File(repository.getDirectory(), "removedObjects.srt").toPath());
    }

    private static List<String> sorted(ObjectId... ids) {
        return Stream.of(ids).map(ObjectId::name).sorted().collect(Collectors.toList());
    }
}
