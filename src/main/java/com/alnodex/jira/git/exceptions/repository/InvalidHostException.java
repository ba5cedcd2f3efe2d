/*
 * Exception for an origin whose host is rejected. It keeps the underlying exception as its cause
 * and names the origin in the message.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class InvalidHostException extends GitPluginException {

    private final String origin;

    public InvalidHostException(String origin, Exception ex) {
        super(ex);
        this.origin = origin;
    }

    @Override
    public String getMessage() {
        // Only the origin is escaped and placed in the text. The cause never becomes part of the
        // message.
        return getText("git.error.invalid.host", StringEscapeUtils.escapeHtml(origin));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.host.advice";
    }

}
