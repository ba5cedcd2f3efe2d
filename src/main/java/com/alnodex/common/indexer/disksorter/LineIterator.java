/*
 * Iterates over a file's lines, decoding the bytes as UTF-8, and can be opened in
 * try-with-resources through AutoCloseable.
 */
package com.alnodex.common.indexer.disksorter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * to customize the UTF-8 encoding.
 */
public class LineIterator extends org.apache.commons.io.LineIterator implements AutoCloseable {
        public LineIterator(File file) throws FileNotFoundException {
            // A missing or unopenable file throws FileNotFoundException here, before any line is
            // read.
            super(
                new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(file),
                        StandardCharsets.UTF_8
                    )
                )
            );
        }
}
