/* Stand-in for the host API (home folder): only what the plug-in calls. */
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getDataDirectory();

    String getHomePath();

    String getLocalHomePath();
}
