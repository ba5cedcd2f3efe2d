package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * When user does not have read permissions for any GIT operation and this exception should be passed to the client
 */
public class ReadPermissionException extends GitPluginException {
    private final String path;

    public ReadPermissionException(String path) {
        this.path = path;
    }

    /**
     * The path is HTML-escaped before formatting because these messages may be shown in the web
     * UI.
     */
    @Override
    public String getMessage() {
        return getText("git.error.read.permission", StringEscapeUtils.escapeHtml(path));
    }

    /**
     * Advice is a fixed key and carries no path.
     */
    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.read.permission.advice";
    }
}
