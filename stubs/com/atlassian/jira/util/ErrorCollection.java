/* Stand-in for the host API (errors of an operation): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Set;

public interface ErrorCollection {
    void addErrorMessage(String message);

    Collection<String> getErrorMessages();

    void addReason(Reason reason);

    Set<Reason> getReasons();

    boolean hasAnyErrors();

    /** Why an operation failed. */
    enum Reason {
        FORBIDDEN,
        SERVER_ERROR,
        VALIDATION_FAILED
    }
}
