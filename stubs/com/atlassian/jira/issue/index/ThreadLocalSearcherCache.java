/* Stand-in for the host API (per-thread issue searcher context): only what the plug-in calls. */
package com.atlassian.jira.issue.index;

/** Brackets a batch of issue searches on one thread; the stand-in host keeps no searchers to share. */
public final class ThreadLocalSearcherCache {
    private ThreadLocalSearcherCache() {
    }

    public static void startSearcherContext() {
    }

    public static void stopAndCloseSearcherContext() {
    }
}
