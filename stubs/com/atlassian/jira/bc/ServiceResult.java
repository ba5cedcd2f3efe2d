/* Stand-in for the host API (result of a service call): only what the plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;

public interface ServiceResult {
    ErrorCollection getErrorCollection();

    WarningCollection getWarningCollection();

    boolean isValid();
}
