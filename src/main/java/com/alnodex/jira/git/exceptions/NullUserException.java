/*
 * Signals that there is no current user. It has its own localized message and advice keys and
 * returns 401 UNAUTHORIZED, unlike the base class's BAD_REQUEST.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Exception for user authentification checking
 */
public class NullUserException extends GitPluginException {
    @Override
    public String getMessage() {
        return getText("git.error.current.user.is.null");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.current.user.is.null.advice";
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.UNAUTHORIZED;
    }
}
