package com.alnodex.common.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * An object which can be closed at any time even if 'done()' has not been called.
 */
public interface Doneable extends Closeable {
    /**
     * Finishes the work; it is separate from close(), which may be called without it.
     */
    public void done() throws IOException;
}
