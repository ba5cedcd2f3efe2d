/*
 * Records the HTTP status code and reason phrase returned when an AWS SNS subscription
 * confirmation fails, and reports 503 SERVICE_UNAVAILABLE.
 */
package com.alnodex.jira.git.exceptions.external;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class AwsSnsErrorDuringConfirmationRequestException extends GitPluginException {
    private final int httpErrorCode;
    private final String httpReasonPhrase;

    public AwsSnsErrorDuringConfirmationRequestException(int httpErrorCode, String httpReasonPhrase) {
        this.httpErrorCode = httpErrorCode;
        this.httpReasonPhrase = httpReasonPhrase;
    }

    /**
     * Builds the advice directly from both stored values instead of going through an advice key.
     * The code is turned into text first, so 403 with "Forbidden" fills the message arguments with
     * "403" and "Forbidden".
     */
    @Nonnull
    @Override
    public String getAdvice() {
        return getText("git.errors.external-service.aws.error-during-subscription-confirmation",
                String.valueOf(httpErrorCode), httpReasonPhrase);
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.SERVICE_UNAVAILABLE;
    }
}
