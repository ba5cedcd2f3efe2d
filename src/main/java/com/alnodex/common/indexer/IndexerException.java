package com.alnodex.common.indexer;

/**
 * ich bin eine Ausnahme, die ueberall rauskommen kann...
 */
public class IndexerException extends Exception {

    /**
     * Checked exception for indexing failures; the second form keeps the cause.
     */
    public IndexerException(String message) {
        super(message);
    }

    public IndexerException(String message, Throwable e) {
        super(message, e);
    }
}
