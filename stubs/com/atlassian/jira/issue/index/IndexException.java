/* Stand-in for the host API (issue indexing failure): only what the plug-in calls. */
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {
    public IndexException(String message) {
        super(message);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
