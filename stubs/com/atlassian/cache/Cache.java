/* Stand-in for the host API (cache): only what the plug-in calls. */
package com.atlassian.cache;

import java.util.function.Supplier;

/** A named cache; a cache made with a loader loads missing values itself. */
public interface Cache<K, V> {
    /** @return the value, loaded by the cache's loader when missing; null without a loader */
    V get(K key);

    /** @return the value, created by the supplier and kept when missing */
    V get(K key, Supplier<? extends V> supplier);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
