/*
 * Signals a repository that is not yet initialized; one text key serves both for the localized
 * message and as the advice key.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class NotInitializedGitRepositoryException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.gitrepository.is.not.initialized");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.gitrepository.is.not.initialized";
    }
}
