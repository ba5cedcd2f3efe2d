/* Stand-in for the host API (warnings of an operation): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleWarningCollection implements WarningCollection {
    private final List<String> warnings = new ArrayList<>();

    public SimpleWarningCollection() {
    }

    @Override
    public void addWarning(String warning) {
        warnings.add(warning);
    }

    @Override
    public Collection<String> getWarnings() {
        return warnings;
    }
}
