/*
 * Wraps a GitLab connection failure. The fixed advice key here overrides the ex.toString() key
 * that the parent constructor stores.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class CantConnectToGitLabException extends WrappedGitlabAPIException {
    public CantConnectToGitLabException(@Nonnull Throwable ex) {
        super(ex);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.gitlab.cant-connect";
    }
}
