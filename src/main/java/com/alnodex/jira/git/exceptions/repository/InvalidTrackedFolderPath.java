/*
 * Exception for a rejected tracked folder path. The message includes the path as given, without
 * HTML escaping, and the advice key is fixed.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidTrackedFolderPath extends GitPluginException {

    private final String path;

    public InvalidTrackedFolderPath(String path) {
        this.path = path;
    }

    @Override
    public String getMessage() {
        return getText("git.error.invalid.tracked.folder.path", path);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.tracked.folder.advice";
    }

}
