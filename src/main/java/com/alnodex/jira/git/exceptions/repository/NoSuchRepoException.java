/*
 * Exception for a repository id with no matching repository. The message names the id, and the
 * advice key is fixed.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class NoSuchRepoException extends GitPluginException {

    private final String repoId;

    public NoSuchRepoException(int repoId) {
        // The id is stored as decimal text, so 42 becomes "42" and getText receives a String
        // rather than a number.
        this.repoId = Integer.toString(repoId);
    }

    @Override
    public String getMessage() {
        return getText("git.error.invalid.repository.id", repoId);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.repository.id.advice.web";
    }

}
