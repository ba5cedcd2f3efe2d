/*
 * Treats two strings as equal exactly when the wrapped comparator ranks them the same, so equality
 * follows the sort order rather than String.equals.
 */
package com.alnodex.common.indexer.disksorter;

import java.util.Comparator;

import javax.annotation.Nonnull;

class ComparatorBasedEqualityChecker implements EqualityChecker {
    @Nonnull
    private final Comparator<String> comparator;

    ComparatorBasedEqualityChecker(@Nonnull Comparator<String> comparator) {
        this.comparator = comparator;
    }

    @Override
    public boolean areEqual(@Nonnull String l1, @Nonnull String l2) {
        if (comparator.compare(l1, l2) == 0) {
            return true;
        } else {
            return false;
        }
    }
}
