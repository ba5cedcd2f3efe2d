/* Stand-in for the host API (issue factory): only what the plug-in calls. */
package com.atlassian.jira.issue;

public interface IssueFactory {
    MutableIssue cloneIssue(Issue issue);
}
