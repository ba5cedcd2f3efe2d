/*
 * Wrong commit info parameter: the title comes from a fixed text key, the caller's message is
 * returned as advice, and the caller chooses the HTTP status.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class CommitInfoParameterValueException extends GitPluginException {

    private String message;
    /**
     * May be null, in which case getStatus falls back to the inherited status.
     */
    private Response.Status status;

    public CommitInfoParameterValueException(final String message, final Response.Status status) {
        this.message = message;
        this.status = status;
    }

    @Override
    public String getMessage() {
        return getText("git.error.wrong-parameter-value.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return message;
    }

    @Override
    public Response.Status getStatus() {
        return (status == null)? super.getStatus(): status;
    }

}
