/*
 * Exception for a repository key that failed validation. The message is the generic
 * update-repository title, and the advice is formatted with the key exactly as given, without
 * escaping.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidRepositoryKeyException extends GitPluginException {

    private final String repositoryKey;

    public InvalidRepositoryKeyException(String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return getText("git.hosted.repository.key.is.not.valid", repositoryKey);
    }

}
