/*
 * Configuration import failure like the key-based variant, but it takes ready advice text rather
 * than a key; the title uses the same fixed text key.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class ConfigurationImportMessageException extends GitPluginException {

    private final String advice;

    public ConfigurationImportMessageException(final String advice) {
        this.advice = advice;
    }

    @Override
    public String getMessage() {
        return getText("git.import.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return advice;
    }

}
