/*
 * Builds a hash key from a collection of integers by copying it into a sorted int array, so the
 * same elements in any order give equal keys; duplicates are kept, and the hash is computed once,
 * here.
 */
package com.alnodex.jira.git.utils.cache;

import java.util.Arrays;
import java.util.Collection;

public class IntArraySetKey {
    private final int[] arr;
    private final int hashCode;

    public IntArraySetKey(Collection<Integer> source) {
        arr = new int[source.size()];
        int i = 0;
        for (Integer in : source) {
            // Null maps to -1, so null and -1 match each other in equals and contains.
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
        IntArraySetKey that = (IntArraySetKey) o;
        if (hashCode != that.hashCode) return false;
        return Arrays.equals(arr, that.arr);
    }

    public boolean contains(Integer in) {
        return Arrays.binarySearch(arr, (in == null) ? -1 : in) >= 0;
    }

    public int[] getArr() {
        return arr;
    }
}
