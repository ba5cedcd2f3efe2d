/* Stand-in for the host API (activity stream filter kinds): only what the plug-in calls. */
package com.atlassian.streams.api;

/** Kinds of activity stream filters. */
public final class StreamsFilterType {
    private StreamsFilterType() {
    }

    /** How a filter's values apply: the entry must have one of them, or none of them. */
    public enum Operator {
        IS,
        NOT
    }
}
