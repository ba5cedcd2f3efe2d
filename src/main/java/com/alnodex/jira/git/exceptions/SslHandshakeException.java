/*
 * Specialises the HTTP connection error for SSL handshake failures by keeping the root as cause
 * and swapping both keys. Code that catches HttpConnectionException also catches this type.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;

/**
 * Some errors related to read\write operations
 */
public class SslHandshakeException extends HttpConnectionException {
    public SslHandshakeException(Exception root) {
        super(root);
    }

    @Override
    public String getMessage() {
        return getText("git.error.http.ssl.connection");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.http.ssl.connection.advice";
    }
}
