/* Stand-in for the host API (issue status category): only what the plug-in calls. */
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {
    String getColorName();
}
