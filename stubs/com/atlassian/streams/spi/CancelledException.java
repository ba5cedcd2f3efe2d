/* Stand-in for the host API (cancelled activity task): only what the plug-in calls. */
package com.atlassian.streams.spi;

/** Thrown by a task that stops because it was cancelled. */
public class CancelledException extends RuntimeException {
    public CancelledException() {
        super("cancelled");
    }
}
