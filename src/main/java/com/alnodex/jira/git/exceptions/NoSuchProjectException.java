/*
 * Reports an unknown project key: the key given at construction is inserted into the localized
 * message, and a dedicated advice key replaces the generic one. The status stays BAD_REQUEST.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;

public class NoSuchProjectException extends GitPluginException {
    private final String projectKey;

    public NoSuchProjectException(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getMessage() {
        return getText("git.error.invalid.project.key", projectKey);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.project.key.advice";
    }
}
