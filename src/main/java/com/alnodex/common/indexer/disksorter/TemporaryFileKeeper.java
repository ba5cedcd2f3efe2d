/*
 * Creates, tracks and removes the temporary files of an external sort, placing them beside a
 * target file and naming them after it. Each new file is appended to one ordered list, so callers
 * read and delete the oldest files from the front and check the newest at the back.
 * renameFirstTemporaryFile moves the front file onto the target, and close deletes whatever is
 * still listed.
 */
package com.alnodex.common.indexer.disksorter;

import com.alnodex.common.util.SilentMiswritingException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

/**
 * This class takes care of temporary files used by a disk sorter.
 */
class TemporaryFileKeeper implements AutoCloseable {
    private final File directory;

    private final String tempFilePrefix;

    /**
     * Oldest first: getNewTempFile appends, while deleteFirstFile and renameFirstTemporaryFile
     * take from the front.
     */
    private final LinkedList<File> tempFiles = new LinkedList<>();


    TemporaryFileKeeper(@Nonnull File fileToBeNear) {
        // The absolute path is needed because a bare name such as "out.txt" has a null parent;
        // made absolute, its parent is the working directory.
        directory = fileToBeNear.getAbsoluteFile().getParentFile();
        tempFilePrefix = fileToBeNear.getName();
    }

    void writeNewTempFile(@Nonnull Collection<String> lines) throws IOException {
        try (Writer writer = new BufferedWriter(new FileWriter(getNewTempFile()))) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        }
    }

    void writeNewTempFileUniqueLines(@Nonnull Collection<String> lines,
                                         @Nonnull EqualityChecker equalityChecker) throws IOException {
        try (Writer writer = new BufferedWriter(new FileWriter(getNewTempFile()))) {
            // For correct uniqueness check we accumulate last written line
            String lastWrittenLine = null;

            for (String line : lines) {
                // Only adjacent lines are compared, so duplicates vanish only when the input is
                // sorted, e.g. [a, a, b, a] writes a, b, a.
                if (lastWrittenLine != null && equalityChecker.areEqual(lastWrittenLine, line)) {
                    // It makes no sense to write duplicated lines.
                    continue;
                }

                writer.write(line);
                writer.write('\n');
                lastWrittenLine = line;
            }
        }
    }

    private File getNewTempFile() {
        // For a target named out.txt this gives out.txt followed by a random UUID and ".tmp"; the
        // file is listed before any writer creates it, so close removes it even if writing fails.
        File tempFile = new File(directory, tempFilePrefix + UUID.randomUUID().toString() + ".tmp");
        tempFiles.add(tempFile);
        return tempFile;
    }

    @Override
    public void close() {
        for (File file : tempFiles) {
            FileUtils.deleteQuietly(file);
        }
    }

    void checkLastTemporaryFileIsNotEmptyOrThrow() throws SilentMiswritingException {
        // Each written line adds at least a '\n', so zero length means all content was lost;
        // getLast throws NoSuchElementException when no file was ever listed.
        if (tempFiles.getLast().length() == 0) {
            throw new SilentMiswritingException("Content was lost silently after saving to file: "
                    + tempFiles.getLast());
        }
    }

    void renameFirstTemporaryFile(File destinationFile) throws IOException {
        // Rename to final (overwriting existing if needed)
        File sourceFile = tempFiles.pop();
        long sourceLength = sourceFile.length();

        // Move the existing destination aside until the new content is in place
        File oldDestinationFile = new File(destinationFile.getAbsolutePath() + ".old." +
                UUID.randomUUID().toString().toLowerCase());

        // The existing destination moves to a unique .old path first, so its content survives if
        // the next rename fails.
        if (destinationFile.exists() && !destinationFile.renameTo(oldDestinationFile)) {
            throw new IOException("Could not rename " + destinationFile
                    + " to " + oldDestinationFile);
        }

        // renameTo reports failure by returning false, not by throwing; the source is already
        // popped from the list, so close will not delete it.
        if (!sourceFile.renameTo(destinationFile)) {
            throw new IOException("Could not rename " + sourceFile
                    + " to " + destinationFile);
        }


        long destinationLength = destinationFile.length();
        // Preliminary check if the destination is proper
        if (destinationLength != sourceLength) {
            // On any length mismatch the .old file is kept and named in the message, so the
            // previous content can be recovered.
            if (destinationLength == 0) {
                throw new SilentMiswritingException("Content was lost after saving to file: "
                        + destinationFile + "\nThe previous content was moved to " +
                        oldDestinationFile
                );
            }

            throw new SilentMiswritingException("Content length mismatch after saving to file: "
                    + destinationFile + "\nThe previous content was moved to " +
                    oldDestinationFile
            );
        }

        if (oldDestinationFile.exists() && !oldDestinationFile.delete()) {
            throw new IOException("Could not delete " + oldDestinationFile);
        }
    }

    public int size() {
        return tempFiles.size();
    }

    void deleteFirstFile() throws IOException {
        // Takes the oldest file, the same one merge opened first; the entry leaves the list even
        // if deletion fails.
        File fileToDelete = tempFiles.remove(0);
        if (!fileToDelete.delete()) {
            throw new IOException("Could not delete " + fileToDelete.toString());
        }
    }

    LinkedList<File> getTempFiles() {
        return tempFiles;
    }

    /**
     * The new file becomes the list's last entry, which checkLastTemporaryFileIsNotEmptyOrThrow
     * inspects once the caller closes this writer.
     */
    BufferedWriter newTempFileBufferedWriter() throws IOException {
        return new BufferedWriter(new FileWriter(getNewTempFile()));
    }
}
