/*
 * Configuration import failure with a fixed localized title and an advice key chosen by the
 * caller, so that each import problem can point to its own advice.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class ConfigurationImportException extends GitPluginException {

    private final String adviceKey;

    public ConfigurationImportException(final String adviceKey) {
        this.adviceKey = adviceKey;
    }

    @Override
    public String getMessage() {
        return getText("git.import.error.title");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return adviceKey;
    }

}
