/* Stand-in for the host API (cancellable activity task): only what the plug-in calls. */
package com.atlassian.streams.spi;

import java.util.concurrent.Callable;

/** A task the host runs and may ask to stop. */
public interface CancellableTask<T> extends Callable<T> {
    /** The answer to a cancel request. */
    enum Result {
        CANCELLED
    }

    Result cancel();
}
