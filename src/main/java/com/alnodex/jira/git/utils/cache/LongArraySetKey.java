package com.alnodex.jira.git.utils.cache;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Order-insensitive key of a set of longs: values are sorted and null is stored as -1, so
 * {3, null, 1} becomes [-1, 1, 3].
 */
public class LongArraySetKey {
    private final long[] arr;
    private final int hashCode;

    public LongArraySetKey(Set<Long> source) {
        arr = new long[source.size()];
        int i = 0;
        for (Long in : source) {
            arr[i] = (in == null) ? -1 : in;
            i++;
        }
        Arrays.sort(arr);
        hashCode = Arrays.hashCode(arr);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LongArraySetKey that = (LongArraySetKey) o;
        if (hashCode != that.hashCode) return false;
        return Arrays.equals(arr, that.arr);
    }

    /**
     * @return a new set of the values, in ascending order
     */
    public Set<Long> toSet() {
        Set<Long> set = new LinkedHashSet<>(arr.length);
        for (long value : arr) {
            set.add(value);
        }
        return set;
    }
}
