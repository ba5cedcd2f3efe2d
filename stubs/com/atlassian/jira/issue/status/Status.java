/* Stand-in for the host API (issue status): only what the plug-in calls. */
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {
    String getId();

    String getName();

    Long getSequence();

    StatusCategory getStatusCategory();
}
