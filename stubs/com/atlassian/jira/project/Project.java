/* Stand-in for the host API (project): only what the plug-in calls. */
package com.atlassian.jira.project;

import java.util.Collection;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface Project {
    Long getId();

    String getKey();

    String getName();

    Collection<IssueType> getIssueTypes();
}
