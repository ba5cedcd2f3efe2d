/*
 * Checked exception for failed HTTP calls; keeps the status code and appends it to the message,
 * e.g. "Can't create branch (409)".
 */
package com.alnodex.jira.git.services.integration;

public class RequestException extends Exception {
    private final int statusCode;

    public RequestException(final String msg, final int code) {
        super(msg + " (" + code + ")");
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
