package com.alnodex.common.indexer.disksorter;

import javax.annotation.Nonnull;

/**
 * In somewhat cases comparison and equality comparison might give different results.
 * This interface provides an instrument for checking
 * if 2 elements are *really* equal to each other.
 */
public interface EqualityChecker {
    /**
     * Only neighbouring lines in sorted order are checked, never all pairs.
     */
    boolean areEqual(@Nonnull String l1, @Nonnull String l2);
}
