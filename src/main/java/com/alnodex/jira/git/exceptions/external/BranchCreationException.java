/*
 * Adds the base and new branch names to a wrapped integration failure so callers can report which
 * branch could not be created from which base.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class BranchCreationException extends WrappedIntegrationAPIException {
    private final String baseBranch;
    private final String branch;

    /**
     * Uses the one-argument parent constructor, so the advice key becomes ex.toString() unless a
     * subclass overrides getAdviceKey.
     */
    public BranchCreationException(@Nonnull Throwable ex, String baseBranch, String branch) {
        super(ex);
        this.baseBranch = baseBranch;
        this.branch = branch;
    }

    public String getBaseBranch() {
        return baseBranch;
    }

    public String getBranch() {
        return branch;
    }
}
