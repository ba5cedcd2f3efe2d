/*
 * Wraps any unexpected failure with the generic localized operation message and a 500
 * INTERNAL_SERVER_ERROR status.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Generic exception for any unknown error during read\write\branches\etc operation
 */
public class UnknownErrorException extends GitPluginException {
    public UnknownErrorException(Exception ex) {
        super(ex);
    }

    @Override
    public String getMessage() {
        return getText("git.error.operation");
    }

    /**
     * The advice is not translated but built from the cause: a java.io.IOException with message
     * "disk full" gives "java.io.IOException: disk full".
     */
    @Nonnull
    @Override
    public String getAdvice() {
        Throwable th = getCause();
        return String.format("%s: %s", th.getClass().getCanonicalName(), th.getMessage());
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
