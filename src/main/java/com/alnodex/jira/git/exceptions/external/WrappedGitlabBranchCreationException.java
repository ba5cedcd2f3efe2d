/*
 * GitLab branch-creation failure with no override, so its advice key stays the cause's toString()
 * text.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class WrappedGitlabBranchCreationException extends BranchCreationException {
    public WrappedGitlabBranchCreationException(@Nonnull Throwable ex, String baseBranch, String branch) {
        super(ex, baseBranch, branch);
    }
}
