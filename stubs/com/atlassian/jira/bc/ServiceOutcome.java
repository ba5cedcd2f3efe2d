/* Stand-in for the host API (result of a service call with a value): only what the plug-in calls. */
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> extends ServiceResult {
    T getReturnedValue();

    T get();
}
