/* Stand-in for the host API (issue resolution): only what the plug-in calls. */
package com.atlassian.jira.issue.resolution;

public interface Resolution {
    String getName();
}
