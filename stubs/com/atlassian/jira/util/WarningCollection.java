/* Stand-in for the host API (warnings of an operation): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collection;

public interface WarningCollection {
    void addWarning(String warning);

    Collection<String> getWarnings();
}
