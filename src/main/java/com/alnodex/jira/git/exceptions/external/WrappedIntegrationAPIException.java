/*
 * Base wrapper for failures from external services. It keeps the original exception as cause,
 * shows a common external-service title, reads its advice through a per-instance key, and reports
 * 503 SERVICE_UNAVAILABLE.
 */
package com.alnodex.jira.git.exceptions.external;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class WrappedIntegrationAPIException extends GitPluginException {

    /**
     * Never empty after construction: null or empty input falls back to the generic operation
     * advice key.
     */
    private final String adviceKey;

    /**
     * The cause's toString(), normally its class name plus its message, becomes the advice key and
     * is passed to getText as is.
     */
    public WrappedIntegrationAPIException(@Nonnull Throwable ex) {
        this(ex, ex.toString());
    }

    public WrappedIntegrationAPIException(@Nonnull Throwable ex, String adviceKey) {
        // The cause's message is stored as the exception message, but the getMessage override
        // below returns the title instead.
        super(ex.getMessage(), ex);
        this.adviceKey = !StringUtils.isEmpty(adviceKey)
                ? adviceKey
                : "git.error.operation.advice";
    }

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.title");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return adviceKey;
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.SERVICE_UNAVAILABLE;
    }
}
