/*
 * Exception for a rejected repository property. Its message is the generic update-repository error
 * title, and its advice key is whatever string the caller passes to the constructor.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class BadRepositoryPropertyException extends GitPluginException {

    private final String adviceKey;

    public BadRepositoryPropertyException(String adviceKey) {
        this.adviceKey = adviceKey;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return adviceKey;
    }

}
