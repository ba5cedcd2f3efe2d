/*
 * Exception for a rejected origin string, built with or without an underlying cause. The message
 * embeds the HTML-escaped origin, and the advice key is fixed.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class InvalidOriginException extends GitPluginException {

    private final String origin;

    public InvalidOriginException(String origin) {
        this.origin = origin;
    }

    /**
     * The cause goes to the superclass. The origin is stored the same way as in the
     * single-argument constructor.
     */
    public InvalidOriginException(String origin, Exception e) {
        super(e);
        this.origin = origin;
    }

    @Override
    public String getMessage() {
        return getText("git.error.invalid.origin", StringEscapeUtils.escapeHtml(origin));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.origin.advice";
    }

}
