/* Stand-in for the host API (host version): only what the plug-in calls. */
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
    int[] getVersionNumbers();
}
