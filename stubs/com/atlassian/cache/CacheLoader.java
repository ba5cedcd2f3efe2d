/* Stand-in for the host API (cache loader): only what the plug-in calls. */
package com.atlassian.cache;

/** Creates the value of a key missing from a cache. */
public interface CacheLoader<K, V> {
    V load(K key);
}
