/* Stand-in for the host API (issue priority): only what the plug-in calls. */
package com.atlassian.jira.issue.priority;

public interface Priority {
    String getName();

    String getDescription();

    String getCompleteIconUrl();

    Long getSequence();
}
