/*
 * Closes an AutoCloseable and swallows any Throwable, even the NullPointerException a null
 * argument raises.
 */
package com.alnodex.common.indexer.disksorter;

public class CloseUtil {
    static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Throwable ignoredByDesign) {
            // ignored by design
        }
    }
}
