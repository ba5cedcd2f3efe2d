/*
 * GitLab wrapper with only the one-argument constructor, so its advice key is ex.toString() unless
 * a subclass overrides it.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class WrappedGitlabAPIException extends WrappedIntegrationAPIException {
    public WrappedGitlabAPIException(@Nonnull Throwable ex) {
        super(ex);
    }
}
