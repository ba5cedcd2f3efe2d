/* Stand-in for the host API (editable issue): only what the plug-in calls. */
package com.atlassian.jira.issue;

import java.sql.Timestamp;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;

public interface MutableIssue extends Issue {
    void setSummary(String summary);

    void setDescription(String description);

    void setIssueTypeObject(IssueType issueType);

    void setAssignee(ApplicationUser assignee);

    void setReporter(ApplicationUser reporter);

    void setCreated(Timestamp created);

    void setUpdated(Timestamp updated);

    void setEstimate(Long estimate);

    void setOriginalEstimate(Long originalEstimate);

    void setTimeSpent(Long timeSpent);

    /** Saves the changes made through the setters. */
    void store();
}
