/*
 * Exception for a repository key that is not unique, optionally with an underlying cause. The
 * message embeds the HTML-escaped key, and the advice key is fixed.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class NonUniqueRepositoryKeyException extends GitPluginException {

    private final String key;

    public NonUniqueRepositoryKeyException(String key) {
        this.key = key;
    }

    /**
     * The cause is handed to the superclass. The key is stored the same way in both constructors.
     */
    public NonUniqueRepositoryKeyException(String key, Exception e) {
        super(e);
        this.key = key;
    }

    @Override
    public String getMessage() {
        return getText("git.error.repository.key.is.not.unique", StringEscapeUtils.escapeHtml(key));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.non.unique.key.advice";
    }

}
