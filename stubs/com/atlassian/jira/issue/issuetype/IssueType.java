/* Stand-in for the host API (issue type): only what the plug-in calls. */
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();

    String getName();

    String getDescription();

    String getCompleteIconUrl();

    boolean isSubTask();
}
