/*
 * Exception for a repository whose origin is already tracked. It carries the existing tracked
 * folder id and the origin for the message, and its advice key is fixed.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class DuplicateRepositoryException extends GitPluginException {

    private final Integer trackedFolderId;

    private final String origin;

    public DuplicateRepositoryException(Integer trackedFolderId, String origin) {
        this.trackedFolderId = trackedFolderId;
        this.origin = origin;
    }

    @Override
    public String getMessage() {
        // The origin is HTML-escaped before formatting, so characters such as < or & appear as
        // &lt; and &amp;. The id is passed as an Integer, unescaped.
        return getText("git.error.duplicate.repository", trackedFolderId, StringEscapeUtils.escapeHtml(origin));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.duplicate.repository.advice";
    }

}
