/*
 * Reports a missing branch under the generic external-service title. The branch name is
 * HTML-escaped into the advice, so "a<b" becomes "a&lt;b", and the status stays BAD_REQUEST.
 */
package com.alnodex.jira.git.exceptions.external;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class BranchNotExistException extends GitPluginException {
    private final String branchName;

    /**
     * Keeps the underlying failure as cause. The other constructor is for when the absence is
     * detected without one.
     */
    public BranchNotExistException(Throwable ex, String branchName) {
        super(ex);
        this.branchName = branchName;
    }

    public BranchNotExistException(String branchName) {
        this.branchName = branchName;
    }

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.title");
    }

    /**
     * Overrides getAdvice directly, so getAdviceKey is not used here.
     */
    @Nonnull
    @Override
    public String getAdvice() {
        return getText("git.error.branch.does.not.exist", StringEscapeUtils.escapeHtml(branchName));
    }
}
