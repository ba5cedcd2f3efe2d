/*
 * Signals missing required credentials with a fixed localized message, reusing the advice key of
 * the missing-parameter exception.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class MissingCredentialsException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.missing.credentials.required");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.missing.required.param.advice";
    }

}
