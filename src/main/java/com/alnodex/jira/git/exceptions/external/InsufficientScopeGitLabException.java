/*
 * Adds no behaviour to the GitLab wrapper; its own type lets callers single out this case.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class InsufficientScopeGitLabException extends WrappedGitlabAPIException {
    public InsufficientScopeGitLabException(@Nonnull Throwable ex) {
        super(ex);
    }
}
