/*
 * Signals rejected username or password credentials; it wraps the underlying exception as the
 * cause, with a fixed localized message, its own advice key and HTTP 401.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class WrongUsernamePasswordException extends GitPluginException {

    public WrongUsernamePasswordException(final Exception ex) {
        super(ex);
    }

    @Override
    public String getMessage() {
        return getText("git.error.wrong.username.password");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.wrong.username.password.advice";
    }

    /**
     * Subclasses such as the AWS variant inherit this 401 status unless they override it.
     */
    @Override
    public Response.Status getStatus() {
        return Response.Status.UNAUTHORIZED;
    }
}
