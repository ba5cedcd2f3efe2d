/* Stand-in for the host API (index locations): only what the plug-in calls. */
package com.atlassian.jira.config.util;

public interface IndexPathManager {
    String getPluginIndexRootPath();
}
