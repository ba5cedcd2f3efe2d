/* Stand-in for the host API (progress contexts): only what the plug-in calls. */
package com.atlassian.jira.task.context;

public final class Contexts {
    private static final Context NULL_CONTEXT = new Context() {
    };

    private Contexts() {
    }

    /** A context that reports progress nowhere. */
    public static Context nullContext() {
        return NULL_CONTEXT;
    }
}
