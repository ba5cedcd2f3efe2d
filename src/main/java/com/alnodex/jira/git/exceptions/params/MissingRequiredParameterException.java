/*
 * Signals a missing required parameter; the stored key is translated first and then inserted into
 * the localized message, with the shared missing-parameter advice key.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class MissingRequiredParameterException extends GitPluginException {

    private final String parameterKey;

    public MissingRequiredParameterException(final String parameterKey) {
        this.parameterKey = parameterKey;
    }

    @Override
    public String getMessage() {
        return getText("git.error.missing.required.param", getText(parameterKey));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.missing.required.param.advice";
    }

}
