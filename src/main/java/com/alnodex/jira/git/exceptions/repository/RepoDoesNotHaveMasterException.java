/*
 * Exception for a repository that lacks its configured main branch. The message names both the
 * repository and the branch, and the advice key is fixed.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class RepoDoesNotHaveMasterException extends GitPluginException {

    private final String repoName;

    private final String mainBranch;

    public RepoDoesNotHaveMasterException(String repoName, String mainBranch) {
        this.repoName = repoName;
        this.mainBranch = mainBranch;
    }

    @Override
    public String getMessage() {
        // The repository name fills the first argument and the branch name the second. Neither is
        // escaped.
        return getText("git.error.main.branch.does.not.exist", repoName, mainBranch);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.main.branch.does.not.exist.advice";
    }

}
