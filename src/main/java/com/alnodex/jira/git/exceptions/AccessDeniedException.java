package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * When user has not enough rights for an operation (e.g. has no admin privileges)
 */
public class AccessDeniedException extends GitPluginException {
    /**
     * Only the message is overridden by subclasses; the advice key and the 403 status are
     * inherited unchanged.
     */
    @Override
    public String getMessage() {
        return getText("git.error.access.denied");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.access.denied.advice";
    }

    /**
     * Mapped to 403 Forbidden in REST responses.
     */
    @Override
    public Response.Status getStatus() {
        return Response.Status.FORBIDDEN;
    }
}
