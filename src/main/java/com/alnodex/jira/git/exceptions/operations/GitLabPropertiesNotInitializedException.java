/*
 * GitLab variant of the not-initialized exception; it keeps the parent's message, and its advice
 * key is the same one the parent returns.
 */
package com.alnodex.jira.git.exceptions.operations;

import javax.annotation.Nonnull;

public class GitLabPropertiesNotInitializedException extends ExternalRepoPropertiesNotInitializedException {

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.gitlab.wait-for-reindex.advice";
    }

}
