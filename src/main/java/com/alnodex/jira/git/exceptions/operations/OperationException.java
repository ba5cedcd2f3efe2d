/*
 * General operation failure carrying a caller-supplied message, with or without a cause, and
 * paired with the generic operation-advice key.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class OperationException extends GitPluginException {

    public OperationException(final String string) {
        super(string);
    }

    /**
     * Use this form to keep the underlying failure attached as the cause.
     */
    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.operation.advice";
    }

}
