/* Stand-in for the host API (result of a service call): only what the plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;

public class ServiceResultImpl implements ServiceResult {
    private final ErrorCollection errorCollection;
    private final WarningCollection warningCollection;

    public ServiceResultImpl(ErrorCollection errorCollection, WarningCollection warningCollection) {
        this.errorCollection = errorCollection;
        this.warningCollection = warningCollection;
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    @Override
    public WarningCollection getWarningCollection() {
        return warningCollection;
    }

    /** Valid when no error was collected. */
    @Override
    public boolean isValid() {
        return !errorCollection.hasAnyErrors();
    }
}
