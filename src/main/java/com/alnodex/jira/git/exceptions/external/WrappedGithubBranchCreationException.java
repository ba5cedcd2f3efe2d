/*
 * GitHub branch-creation failure whose advice key is fixed by an override, so the ex.toString()
 * key stored through BranchCreationException is ignored.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class WrappedGithubBranchCreationException extends BranchCreationException {

    public WrappedGithubBranchCreationException(@Nonnull Throwable ex, String baseBranch, String branch) {
        super(ex, baseBranch, branch);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.github.cant-create-branch";
    }

}
