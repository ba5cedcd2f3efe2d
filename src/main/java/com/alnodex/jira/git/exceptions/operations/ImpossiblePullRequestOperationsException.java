/*
 * Plugin exception for pull request operations that cannot be carried out; it holds the operations
 * status data together with an advice text and answers with HTTP 500.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.services.comments.OperationsStatusData;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class ImpossiblePullRequestOperationsException extends GitPluginException {

    private final String advice;
    private final OperationsStatusData status;

    /**
     * A null message falls back to the inherited advice; that fallback is computed once, here in
     * the constructor, and stays fixed afterwards.
     */
    public ImpossiblePullRequestOperationsException(final String message, final OperationsStatusData status) {
        this.advice = (message == null)? super.getAdvice(): message;
        this.status = status;
    }

    /**
     * Returns null, so the explanation is carried only by getAdvice and the status data.
     */
    @Override
    public String getMessage() {
        return null;
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return advice;
    }

    public OperationsStatusData getOperationsStatus() {
        return status;
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

}
