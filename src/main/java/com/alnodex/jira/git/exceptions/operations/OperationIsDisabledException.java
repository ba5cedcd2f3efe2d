/*
 * Signals a disabled operation; the caller's text becomes the advice and the message is null.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class OperationIsDisabledException extends GitPluginException {

    private final String advice;

    /**
     * Null text falls back to the inherited advice, which is read only once, during construction.
     */
    public OperationIsDisabledException(final String message) {
        this.advice = (message == null)? super.getAdvice(): message;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return advice;
    }
}
