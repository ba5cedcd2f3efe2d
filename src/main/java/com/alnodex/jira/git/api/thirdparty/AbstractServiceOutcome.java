/*
 * The shared base for the third-party result types: it hands the error and warning collections to
 * ServiceResultImpl and keeps the value. getReturnedValue and get both return that value as given.
 * Subclasses build failure results from getErrorCollection.
 */
package com.alnodex.jira.git.api.thirdparty;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.WarningCollection;

import javax.annotation.Nonnull;

/**
 * Impl of {@code com.atlassian.jira.bc.ServiceOutcome} where error/warning
 * collections and return value are obtained from constructor args.
 */
abstract class AbstractServiceOutcome<T> extends ServiceResultImpl implements ServiceOutcome<T> {

    /**
     * May be null. GetCommitsResult.error, for example, passes null here.
     */
    private final T value;

    protected AbstractServiceOutcome(@Nonnull ErrorCollection errorCollection, @Nonnull WarningCollection warningCollection, T value) {
        super(errorCollection, warningCollection);
        this.value = value;
    }

    @Override
    public T getReturnedValue() {
        return value;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * Builds a new collection with exactly one message. The reason is added only when non-null, so
     * error(message) yields a message and no reason.
     */
    protected static ErrorCollection getErrorCollection(String errorMessage, ErrorCollection.Reason reason) {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorMessage(errorMessage);
        if (reason != null) {
            errors.addReason(reason);
        }

        return errors;
    }
}
