/* Stand-in for the host API (issue index): only what the plug-in calls. */
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public interface IssueIndexManager {
    void reIndex(Issue issue) throws IndexException;
}
