/* Stand-in for the host API (cache settings): only what the plug-in calls. */
package com.atlassian.cache;

/** How a cache behaves; a null value means not set. */
public interface CacheSettings {
    /** @return milliseconds an entry lives after its last read */
    Long getExpireAfterAccess();

    /** @return milliseconds an entry lives after it was written */
    Long getExpireAfterWrite();

    Integer getMaxEntries();

    Boolean getFlushable();

    Boolean getLocal();
}
