/*
 * GitHub variant of the not-initialized exception; it keeps the parent's wait-for-reindex message
 * and swaps in a GitHub-specific advice key.
 */
package com.alnodex.jira.git.exceptions.operations;

import javax.annotation.Nonnull;

public class GitHubPropertiesNotInitializedException extends ExternalRepoPropertiesNotInitializedException {

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.github.wait-for-reindex.advice";
    }

}
