/* Stand-in for the host API (one change of an issue field): only what the plug-in calls. */
package com.atlassian.jira.issue.history;

public class ChangeItemBean {
    private final String fromString;

    public ChangeItemBean(String fromString) {
        this.fromString = fromString;
    }

    /** The value the field had before the change. */
    public String getFromString() {
        return fromString;
    }
}
