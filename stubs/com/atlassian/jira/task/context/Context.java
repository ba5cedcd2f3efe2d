/* Stand-in for the host API (progress context of a long task): only what the plug-in calls. */
package com.atlassian.jira.task.context;

public interface Context {
}
