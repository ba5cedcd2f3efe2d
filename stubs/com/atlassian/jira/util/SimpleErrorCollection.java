/* Stand-in for the host API (errors of an operation): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class SimpleErrorCollection implements ErrorCollection {
    private final List<String> errorMessages = new ArrayList<>();
    private final Set<Reason> reasons = EnumSet.noneOf(Reason.class);

    public SimpleErrorCollection() {
    }

    @Override
    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    @Override
    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public void addReason(Reason reason) {
        reasons.add(reason);
    }

    @Override
    public Set<Reason> getReasons() {
        return reasons;
    }

    @Override
    public boolean hasAnyErrors() {
        // Only messages count; the public class also counts per-field errors, which this stub
        // lacks.
        return !errorMessages.isEmpty();
    }
}
