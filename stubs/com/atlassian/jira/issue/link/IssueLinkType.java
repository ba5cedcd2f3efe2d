/* Stand-in for the host API (issue link type): only what the plug-in calls. */
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    Long getId();
}
