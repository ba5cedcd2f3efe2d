/* Stand-in for the host API (cache manager): only what the plug-in calls. */
package com.atlassian.cache;

/** Gives out named caches. */
public interface CacheManager {
    /** @param loader the loader of missing values, or null for none */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
