/*
 * Checked I/O exception carrying error text and a numeric status code from a remote call, with the
 * stored text standing in as the message.
 */
package com.alnodex.jira.git.exceptions.internal;

import java.io.IOException;

public class GitHubException extends IOException {

    private final String externalErrors;
    private final int statusCode;

    public GitHubException(final String externalErrors, final int statusCode) {
        this.externalErrors = externalErrors;
        this.statusCode = statusCode;
    }

    /**
     * Returns the stored text instead of the message, which the no-argument super constructor
     * leaves unset.
     */
    @Override
    public String getMessage() {
        return externalErrors;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
