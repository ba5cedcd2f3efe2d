/*
 * Gerrit variant of the not-initialized exception; it keeps the parent's wait-for-reindex message
 * and swaps in a Gerrit-specific advice key.
 */
package com.alnodex.jira.git.exceptions.operations;

import javax.annotation.Nonnull;

public class GerritPropertiesNotInitializedException extends ExternalRepoPropertiesNotInitializedException {
    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.gerrit.wait-for-reindex.advice";
    }
}
