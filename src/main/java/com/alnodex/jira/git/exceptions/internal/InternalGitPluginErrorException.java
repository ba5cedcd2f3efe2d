/*
 * Plugin exception for internal errors that always reports one fixed localized operation-error
 * message, carries the caller's free text as its advice, and maps to HTTP 500.
 */
package com.alnodex.jira.git.exceptions.internal;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class InternalGitPluginErrorException extends GitPluginException {

    private final String errorMsg;

    public InternalGitPluginErrorException(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * The message stays the same whatever errorMsg holds; the detail is only reachable through
     * getAdvice.
     */
    @Override
    public String getMessage() {
        return super.getText("git.error.operation");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return errorMsg;
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
