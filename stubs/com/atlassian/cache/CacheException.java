/* Stand-in for the host API (cache failure): only what the plug-in calls. */
package com.atlassian.cache;

/** Thrown by a cache when loading or creating a value fails; the cause is the failure. */
public class CacheException extends RuntimeException {
    public CacheException(Throwable cause) {
        super(cause);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
