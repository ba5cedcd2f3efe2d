package com.alnodex.common.indexer.disksorter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Comparator;
import java.util.PriorityQueue;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A merger that merges multiple input sorted BufferedReaders into a single target BufferedWriter,
 * optionally suppressing duplicate lines.
 */
@SuppressWarnings("WeakerAccess")
class SortedTapeMerger implements AutoCloseable {
    /**
     * Status of the tape during work.
     */
    private enum Status {
        InTheTape,
        EndOfTape,
    }

    /**
     * Same as PriorityQueue's own default; the queue grows as more readers arrive.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 11;

    @Nonnull
    private final PriorityQueue<MutablePair<BufferedReader, String>> inputTapes;

    @Nonnull
    private final Writer writer;

    private final boolean suppressDuplicates;

    @Nonnull
    private final Comparator<String> comparator;

    @Nonnull
    private final EqualityChecker equalityChecker;

    private String currentElement = null;


    /**
     * Each input must already be sorted by this same comparator, or the output is not sorted. The
     * writer stays open.
     */
    SortedTapeMerger(@Nonnull final Comparator<String> comparator,
                     @Nonnull final EqualityChecker equalityChecker,
                     @Nonnull Writer writer,
                     boolean suppressDuplicates) {
        this.writer = writer;

        // Provide all the input tapes ordered by the current leftover element
        this.inputTapes = new PriorityQueue<>(DEFAULT_INITIAL_CAPACITY,
                                              (o1, o2) -> comparator.compare(o1.getValue(), o2.getValue()));

        this.suppressDuplicates = suppressDuplicates;
        this.comparator  = comparator;
        this.equalityChecker  = equalityChecker;
    }

    /**
     * The queue holds each open tape keyed by its next unwritten line, smallest first. Output lags
     * one line behind in currentElement, so a duplicate can be detected before anything is
     * written.
     */
    public void go(Collection<BufferedReader> readers) throws IOException {
        for (BufferedReader reader : readers) {
            // Schedule a read for each of the reader

            // This will contain currently prepared next element an a tag where was it came from.
            MutablePair<BufferedReader, String> inputTape = new MutablePair<>(reader, null);

            // Immediately read first element of each file.
            // If opened file is also empty, it will be not scheduled to merge further.
            if (readNextElement(inputTape) == Status.EndOfTape) {
                // An empty input is closed at once and never enters the queue.
                inputTape.getLeft().close();
            } else {
                inputTapes.add(inputTape);
            }
        }

        // All reader has to have first loaded element
        while (!inputTapes.isEmpty()) {
            // Take a tape with lower next value
            final MutablePair<BufferedReader, String> inputTape = inputTapes.poll();

            // Write or accumulate element if needed
            write(inputTape);

            // Try to read a new element from the inputTape. Input tapes that have no elements are ignored
            if (readNextElement(inputTape) != Status.EndOfTape) {
                // Re-adding after setRight lets the queue place the tape by its new line. Changing
                // a queued element in place would not reorder it.
                inputTapes.add(inputTape); // return this input tape to the pool of tapes for the queue to be re-computed
            }
        }

        // Write leftover element
        if (currentElement != null) {
            // Writes the one line still held back; it is null only when every input was empty.
            writeLine(currentElement);
        }
    }

    private void writeLine(String element) throws IOException {
        writer.write(element);
        // Always '\n', whatever the platform line separator.
        writer.write("\n");
    }

    @Override
    public void close()  {
        // Note: writer is not managed by this instance

        // Close as much readers as possible
        for (MutablePair<BufferedReader, String> inputTape : inputTapes) {
            // Only tapes still queued are closed here; readers that reached their end had already
            // left the queue.
            CloseUtil.closeQuietly(inputTape.getLeft());
        }
    }

    private Status readNextElement(MutablePair<BufferedReader, String> inputTape) throws IOException {
        // Read a next element from the input reader.
        String line = inputTape.getLeft().readLine();
        if (line == null) {
            // This tape is finished
            // We do not perform stream closing here
            return Status.EndOfTape;
        }

        // Update current "next" element in the input tape
        inputTape.setRight(line);

        return Status.InTheTape;
    }

    private void write(MutablePair<BufferedReader, String> inputTape) throws IOException {
        final String newElement = inputTape.getRight();

        // If this is the very first element,
        // then the buffer must be empty.
        // So we shall accumulate the value instead of flushing it.
        if (currentElement == null) {
            currentElement = newElement;
            return;
        }

        // Equal lines arrive consecutively from the queue, so the first of each run is kept.
        if (suppressDuplicates && equalityChecker.areEqual(currentElement, newElement)) {
            return;
        }

        writeLine(currentElement);
        currentElement = newElement;
    }

}
