package com.alnodex.jira.git.exceptions;

import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Happens when user tries to do any read/write/branches/etc operation with existing, but invalid remote url
 */
public class InvalidRemoteOperationException extends InvalidOriginException {
    /**
     * The origin and root are handed to the parent; only the advice and status differ.
     */
    public InvalidRemoteOperationException(String origin, Exception rootEx) {
        super(origin, rootEx);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.remote.advice";
    }

    /**
     * Pins 400 whatever status the parent class returns.
     */
    @Override
    public Response.Status getStatus() {
        return Response.Status.BAD_REQUEST;
    }
}
