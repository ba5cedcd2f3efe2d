/* Stand-in for the host API (issue): only what the plug-in calls. */
package com.atlassian.jira.issue;

import java.sql.Timestamp;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Read-only view of an issue: ids, key, fields, project, parent and people.
 */
public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    Long getProjectId();

    Project getProjectObject();

    IssueType getIssueType();

    boolean isSubTask();

    Issue getParentObject();

    Priority getPriority();

    Status getStatus();

    Resolution getResolution();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    Timestamp getUpdated();
}
