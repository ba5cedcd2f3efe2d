package com.alnodex.jira.git.exceptions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Generic exception thrown by git repository managers (e.g. GitRepositoryManager or other related classes).
 * Represent any error (technical or operational errors) during read/write/ssh/http operations.
 * Could contains any parameters related to error (exception message).
 * Must not contains stack trace cause it may be shown to the webUI
 */
public abstract class GitPluginException extends RuntimeException {

    public GitPluginException() {
    }

    public GitPluginException(Throwable e) {
        super(e);
    }

    public GitPluginException(String message) {
        super(message);
    }

    public GitPluginException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * The stored message is treated as an i18n key; subclasses that pass no message override this.
     */
    @Override
    public String getMessage() {
        return getText(super.getMessage());
    }

    /**
     * Try to recover after this error?
     */
    @Nonnull
    public String getAdvice() {
        return getText(getAdviceKey());
    }

    @Nonnull
    protected String getAdviceKey() {
        return "git.error.operation.advice";
    }

    /**
     * Getting text for the current locale (language)
     */
    protected String getText(String key, Object... values) {
        return getI18nHelper().getText(key, values);
    }

    private I18nHelper getI18nHelper() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    /**
     * Default REST status is 400; subclasses override for auth, availability or server errors.
     */
    public Response.Status getStatus() {
        return Response.Status.BAD_REQUEST;
    }
}
