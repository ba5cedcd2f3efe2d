package com.alnodex.jira.git.action;

/**
 * Range checks of numeric input (lengths, intervals, limits).
 */
public final class NumberValidationUtil {

    private NumberValidationUtil() {
    }

    /**
     * Boxed arguments are unboxed: callers check for null first.
     *
     * @return true if {@code min <= value <= max}
     */
    public static boolean isInRange(long value, long min, long max) {
        return value >= min && value <= max;
    }

    /**
     * Range without its lower bound, as used for page windows: the window of page n is
     * {@code (n * size, (n + 1) * size]}, so a running total equal to a bound belongs to the
     * page that ends there.
     *
     * @return true if {@code min < value <= max}
     */
    public static boolean isInOpenRange(int value, int min, int max) {
        return value > min && value <= max;
    }
}
