package com.alnodex.jira.git.utils.cache;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * In order to make this cache thread-safe, all notable methods are synchronized.
 * In order to computeIfAbsent() possibly time-consuming operation, override methods as follows
 * <pre>
    public T getCachedValue(K key) {
        if (simpleCache.keySet().contains(key)) {
            return simpleCache.getCachedValue(key);
        }
        ReentrantLock lock = idMutexes.computeIfAbsent(key, k -> new ReentrantLock());
        try {
            lock.lock();
            return simpleCache.getCachedValue(key);
        } finally {
            lock.unlock();
        }
    }
 * </pre>
 */
public class SimpleCache<K, T> {

    private final LinkedHashMap<K, T> map;
    private final Function<K, T> loadFunction;

    public SimpleCache(int maxSize, @Nonnull Function<K, T> loadFunction) {
        // maxSize doubles as initial capacity; insertion order is kept, so eviction drops the
        // oldest inserted key, not the least recently read.
        map = new LinkedHashMap<K, T>(maxSize) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, T> eldest) {
                return size() > maxSize;
            };
        };

        this.loadFunction = loadFunction;
    }

    public T getCachedValue(K key) {
        synchronized (map) {
            // The loader runs while holding the map lock, blocking every other key; a null result
            // is not stored and is loaded again next call.
            return map.computeIfAbsent(key, loadFunction::apply);
        }
    }

    public void clear() {
        synchronized (map) {
            map.clear();
        }
    }

    public T updateCachedValue(K key) {
        synchronized (map) {
            // Removing first forces a reload; if the loader throws, the old value is already gone.
            map.remove(key);
            return map.computeIfAbsent(key, this.loadFunction::apply);
        }
    }

    @VisibleForTesting
    public int size() {
        return map.size();
    }

    @VisibleForTesting
    Set<K> keySet() {
        return map.keySet();
    }

    @VisibleForTesting
    Collection<T> values() {
        return map.values();
    }
}
