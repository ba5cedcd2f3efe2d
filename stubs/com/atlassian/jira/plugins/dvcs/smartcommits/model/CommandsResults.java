/* Stand-in for the host API (results of running smart commit commands): only what the plug-in calls. */
package com.atlassian.jira.plugins.dvcs.smartcommits.model;

import java.util.ArrayList;
import java.util.List;

public interface CommandsResults {
    boolean hasCommands();

    boolean hasErrors();

    List<String> getAllErrors();

    /** A hint for the committer, or null. */
    String getFirstAdvice();

    /** The outcome of one command; errors are added to the list. */
    class CommandResult {
        private final List<String> errors = new ArrayList<>();

        public CommandResult() {
        }

        public List<String> getErrors() {
            return errors;
        }
    }
}
