/*
 * Wraps a malformed AWS SNS notification. The base constructor stores the cause and its message,
 * but getMessage returns the generic external-service title, the advice names the wrong message
 * format, and the status is 503.
 */
package com.alnodex.jira.git.exceptions.external;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class AwsSnsWrongNotificationException extends GitPluginException {
    /**
     * The cause must not be null, because its message is read during construction.
     */
    public AwsSnsWrongNotificationException(@Nonnull Throwable ex) {
        super(ex.getMessage(), ex);
    }

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.title");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.aws.wrong-notification-msg-format";
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.SERVICE_UNAVAILABLE;
    }
}
