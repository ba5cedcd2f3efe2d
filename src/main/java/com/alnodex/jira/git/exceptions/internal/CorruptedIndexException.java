/*
 * Checked I/O exception that only wraps a cause, raised for a corrupted index.
 */
package com.alnodex.jira.git.exceptions.internal;

import java.io.IOException;

public class CorruptedIndexException extends IOException {
    public CorruptedIndexException(final Throwable cause) {
        super(cause);
    }
}
