/*
 * Keeps a failed HTTP read or write as the cause but reports fixed localized message and advice
 * keys, so the root exception's own text never reaches getMessage. The status stays the base
 * BAD_REQUEST.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;

/**
 * Some errors related to failed read\write\HTTP operations
 */
public class HttpConnectionException extends GitPluginException {
    public HttpConnectionException(Exception root) {
        super(root);
    }

    @Override
    public String getMessage() {
        return getText("git.error.http.connection.v2");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.http.connection.v2.advice";
    }
}
