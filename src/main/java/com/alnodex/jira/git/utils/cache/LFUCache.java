package com.alnodex.jira.git.utils.cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Least-frequently-used cache. When a new key comes to a full cache, entries not read for
 * {@code evictionMillis} are dropped first; if that frees no room, the
 * {@code evictionFactor * capacity} entries (at least one) with the fewest reads are dropped,
 * the least recently used first among equals. Expired entries are also never returned.
 * All methods are synchronized.
 */
public class LFUCache<K, V> {

    private final int capacity;
    private final float evictionFactor;
    private final long evictionMillis;
    private final Map<K, Entry<V>> map = new HashMap<>();

    /**
     * @param capacity       maximal number of entries (0 or less: nothing is kept)
     * @param evictionFactor part of the capacity dropped at once when the cache is full, e.g. 0.25F
     * @param evictionMillis entries not read for this long are dropped
     */
    public LFUCache(int capacity, float evictionFactor, long evictionMillis) {
        this.capacity = capacity;
        this.evictionFactor = evictionFactor;
        this.evictionMillis = evictionMillis;
    }

    public synchronized V get(K key) {
        Entry<V> entry = liveEntry(key, System.currentTimeMillis());
        if (entry == null) {
            return null;
        }
        entry.frequency++;
        entry.lastAccess = System.currentTimeMillis();
        return entry.value;
    }

    /**
     * @return the previous value of the key, or null
     */
    public synchronized V put(K key, V value) {
        long now = System.currentTimeMillis();
        Entry<V> entry = liveEntry(key, now);
        if (entry != null) {
            V previous = entry.value;
            entry.value = value;
            entry.frequency++;
            entry.lastAccess = now;
            return previous;
        }
        if (capacity <= 0) {
            return null;
        }
        if (map.size() >= capacity) {
            evict(now);
        }
        map.put(key, new Entry<>(value, now));
        return null;
    }

    public synchronized boolean containsKey(K key) {
        return liveEntry(key, System.currentTimeMillis()) != null;
    }

    public synchronized V remove(K key) {
        Entry<V> entry = map.remove(key);
        return entry == null ? null : entry.value;
    }

    /**
     * @return a copy of the keys
     */
    public synchronized Set<K> keySet() {
        return new HashSet<>(map.keySet());
    }

    public synchronized int size() {
        return map.size();
    }

    private Entry<V> liveEntry(K key, long now) {
        Entry<V> entry = map.get(key);
        if (entry != null && isExpired(entry, now)) {
            map.remove(key);
            return null;
        }
        return entry;
    }

    private boolean isExpired(Entry<V> entry, long now) {
        return evictionMillis > 0 && now - entry.lastAccess > evictionMillis;
    }

    private void evict(long now) {
        for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext(); ) {
            if (isExpired(it.next(), now)) {
                it.remove();
            }
        }
        if (map.size() < capacity) {
            return;
        }
        int count = Math.max(1, (int) (capacity * evictionFactor));
        List<Map.Entry<K, Entry<V>>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Comparator.<Map.Entry<K, Entry<V>>>comparingLong(e -> e.getValue().frequency)
                .thenComparingLong(e -> e.getValue().lastAccess));
        for (int i = 0; i < count && i < entries.size(); i++) {
            map.remove(entries.get(i).getKey());
        }
    }

    private static final class Entry<V> {
        private V value;
        private long frequency;
        private long lastAccess;

        private Entry(V value, long now) {
            this.value = value;
            this.lastAccess = now;
        }
    }
}
