package com.alnodex.jira.git.utils;

/**
 * The default implementation of the {@link Clock} that uses {@link System}.
 */
public class SystemClock implements Clock {

    /**
     * @return the current system millisecond time
     */
    @Override
    public long getCurrentMilliseconds() {
        return System.currentTimeMillis();
    }

    /**
     * Returns a new instance on every call, since instances hold no state.
     */
    public static Clock getInstance() {
        return new SystemClock();
    }
}
