/*
 * Carries a pair of i18n keys, one for the message and one for the advice, and translates both
 * into the current locale each time they are read. The no-argument constructor uses the generic
 * barrier keys.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;

/**
 * Wrapper for exceptions that must be shown as a barrier to a feature.
 */
public class GitPluginBarrierException extends GitPluginException {
    /**
     * Both fields hold i18n keys, not display text.
     */
    private final String message;
    private final String advice;

    public GitPluginBarrierException() {
        this("git.error.barrier.message", "git.error.barrier.advice");
    }

    public GitPluginBarrierException(String message, String advice) {
        this.message = message;
        this.advice = advice;
    }

    @Override
    public String getMessage() {
        return getText(message);
    }

    /**
     * Overrides getAdvice itself rather than getAdviceKey, so the base default advice key is never
     * consulted.
     */
    @Override
    @Nonnull
    public String getAdvice() {
        return getText(advice);
    }
}
