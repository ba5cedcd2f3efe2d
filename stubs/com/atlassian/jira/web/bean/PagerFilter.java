/* Stand-in for the host API (paging of search results): only what the plug-in calls. */
package com.atlassian.jira.web.bean;

public final class PagerFilter {
    private final int start;
    private final int max;

    private PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    /** All results from the first one. */
    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, Integer.MAX_VALUE);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
