package com.alnodex.common.indexer.disksorter;

import com.alnodex.common.util.Doneable;
import com.alnodex.common.util.collection.SilentAutoClosableArrayList;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

/**
 * DiskSorter, following the External Sorting algorithm.
 *
 * Strategy: lines are collected in memory, sorted and saved to temporary files,
 * then the sorted temporary files are merged several at a time
 * repeatedly until a single sorted file is left.
 */
public class DiskSorter implements Doneable {

    /**
     * regular keeps every line; uniqueLines drops lines the EqualityChecker judges equal, both
     * within each chunk and during merging.
     */
    public enum SortStyle {
        regular, uniqueLines
    }

    @Nonnull
    private final File destinationFile;

    @Nonnull
    private final TemporaryFileKeeper sortedSubFiles;

    @Nonnull
    private ArrayList<String> lines = new ArrayList<>();

    @Nonnull
    private final Comparator<String> comparator;

    @Nonnull
    private final EqualityChecker equalityChecker;

    @Nonnull
    private final SortStyle sortStyle;

    private final int maximumLinesInMemory;

    private final int filesToMergeAtOnce;

    /**
     * @param destinationFile Destination file. It will be overwritten.
     * @param comparator Used to rank the lines while sorting.
     * @param sortStyle Regular or Unique.
     * @param maximumLinesInMemory Maximum number of lines kept in memory before they are saved to a temporary file.
     * @param filesToMergeAtOnce Maximum number of sorted files merged at a time.
     */
    public DiskSorter(@Nonnull File destinationFile, @Nonnull Comparator<String> comparator,
                      @Nonnull SortStyle sortStyle,
                      int maximumLinesInMemory, int filesToMergeAtOnce) {
        // By default, lines that the comparator ranks level count as duplicates.
        this(destinationFile, comparator, new ComparatorBasedEqualityChecker(comparator),
              sortStyle, maximumLinesInMemory, filesToMergeAtOnce);
    }

    /**
     * Advanced constructor with equality checking.
     * @see DiskSorter#DiskSorter(File, Comparator, SortStyle, int, int)
     *
     * @param equalityChecker Used for removing duplicate entries.
     */
    public DiskSorter(@Nonnull File destinationFile, @Nonnull Comparator<String> comparator,
                      @Nonnull EqualityChecker equalityChecker,
                      @Nonnull SortStyle sortStyle,
                      int maximumLinesInMemory, int filesToMergeAtOnce) {
        this.destinationFile = destinationFile;
        this.sortedSubFiles = new TemporaryFileKeeper(destinationFile);
        this.comparator = comparator;
        this.equalityChecker = equalityChecker;
        this.sortStyle = sortStyle;
        this.maximumLinesInMemory = maximumLinesInMemory;
        this.filesToMergeAtOnce = filesToMergeAtOnce;
    }

    @Override
    public void close() {
        // Deletes the temporary files still kept. After a successful done() the result is no
        // longer in that list, so it survives.
        sortedSubFiles.close();
    }

    public void addFile(File fileToAdd) throws IOException {
        try (LineIterator lineIterator = new LineIterator(fileToAdd)) {
            while (lineIterator.hasNext()) {
                addLine(lineIterator.next());
            }
        }
    }

    public void addFile(File fileToAdd, Predicate<String> addLinePred) throws IOException {
        try (LineIterator lineIterator = new LineIterator(fileToAdd)) {
            while (lineIterator.hasNext()) {
                String line = lineIterator.next();
                if (addLinePred.apply(line)) {
                    addLine(line);
                }
            }
        }
    }

    /**
     * Lines matching the predicate are transformed and all others are added unchanged, so no line
     * is dropped.
     */
    public void addFile(File fileToAdd, Predicate<String> linePredicate,
                        Function<String, String> lineTransformer) throws IOException {
        try (LineIterator lineIterator = new LineIterator(fileToAdd)) {
            while (lineIterator.hasNext()) {
                String line = lineIterator.next();
                if (linePredicate.apply(line)) {
                    addLine(lineTransformer.apply(line));
                } else {
                    addLine(line);
                }
            }
        }
    }

    public void addLine(String line) throws IOException {
        // When the buffer is full, uniqueLines first drops exact duplicates (String.equals, not
        // the EqualityChecker). The chunk is written out only if more than half the limit remains.
        // Example: with a limit of 1000, 400 distinct lines keep accumulating, while 600 get
        // committed.
        if (lines.size() == maximumLinesInMemory) {
            if (sortStyle == SortStyle.uniqueLines) {
                // Suppress duplicate entries
                this.lines = this.lines.stream()
                        .distinct()
                        .collect(Collectors.toCollection(() -> new ArrayList<>()));
            }

            if (lines.size() > (maximumLinesInMemory >> 1)) {
                // Save sorted chunk of lines in a file after suppression
                commitLines();
            }
        }

        // Added after any commit, so the new line starts the next chunk.
        lines.add(line);
    }

    private void commitLines() throws IOException {
        if (this.lines.isEmpty()) {
            return;
        }

        // For regular style this is the buffer itself, sorted in place and cleared below.
        final List<String> linesToSave = sortStyle == DiskSorter.SortStyle.uniqueLines
                ? lines.stream()
                    // Suppress duplicate entries
                    .distinct()
                    .collect(Collectors.toList())
                : lines;

        linesToSave.sort(comparator);

        switch (sortStyle) {
            case regular:
                sortedSubFiles.writeNewTempFile(linesToSave);
                break;
            case uniqueLines:
                // Sorting first puts equal lines side by side, which the unique writer relies on.
                sortedSubFiles.writeNewTempFileUniqueLines(linesToSave, equalityChecker);
                break;
        }

        // Fail if the file just written turned out empty
        sortedSubFiles.checkLastTemporaryFileIsNotEmptyOrThrow();

        // Cleared only after a successful write, so a failed commit leaves the lines buffered.
        lines.clear();
    }

    @Override
    public void done() throws IOException {
        // Flushes the remainder, merges all chunks, then moves the single result onto the
        // destination.
        if (!lines.isEmpty()) {
            commitLines();
        }

        if (sortedSubFiles.size() == 0) {
            // Empty input --> no output file
            FileUtils.deleteQuietly(destinationFile);
            return;
        }

        // Combine already sorted files into final desirable sequence.
        merge();

        sortedSubFiles.checkLastTemporaryFileIsNotEmptyOrThrow(); // be aware of filesystem silent miswriting
        // After merging exactly one file remains, so first and last are the same file. It leaves
        // the keeper's list here.
        sortedSubFiles.renameFirstTemporaryFile(destinationFile);
    }

    /**
     * Each pass merges the oldest filesToOpen files into one new file appended at the end, then
     * deletes those inputs from the front. The count shrinks only when filesToMergeAtOnce is at
     * least 2. Example: 10 files merged 4 at once go 10, 7, 4, 1.
     */
    private void merge() throws IOException {
        while (sortedSubFiles.size() > 1) {
            int filesToOpen = Math.min(filesToMergeAtOnce, sortedSubFiles.size());

            // Open suitable number of files into readers.
            try (SilentAutoClosableArrayList<BufferedReader> readers = new SilentAutoClosableArrayList<>()) {

                int i = 0;
                for (File file : sortedSubFiles.getTempFiles()) {
                    if (i >= filesToOpen) {
                        break;
                    }

                    readers.add(new BufferedReader(new InputStreamReader(new FileInputStream(file))));
                    i ++;
                }

                // Merge the found files in separate file
                try (BufferedWriter writer = sortedSubFiles.newTempFileBufferedWriter();
                     SortedTapeMerger sortedTapeMerger = new SortedTapeMerger(comparator, equalityChecker,
                             writer,
                             sortStyle == SortStyle.uniqueLines)
                ) {
                    // Resources close in reverse order, merger then writer, so output is flushed
                    // before the emptiness check below.
                    sortedTapeMerger.go(readers);
                }

                // Fail if the merged file turned out empty
                sortedSubFiles.checkLastTemporaryFileIsNotEmptyOrThrow();
            }

            // Runs after the readers list is closed, so no input file is deleted while still open.
            while (filesToOpen > 0) {
                sortedSubFiles.deleteFirstFile(); // now these input files can be erased
                filesToOpen--;
            }
        }
    }
}
