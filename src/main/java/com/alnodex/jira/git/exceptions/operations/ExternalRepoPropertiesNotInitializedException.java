/*
 * Base exception for an external repository service whose properties are not ready yet. Its
 * message asks the user to wait for reindexing, and subclasses replace only the advice key for
 * each service.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class ExternalRepoPropertiesNotInitializedException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.wait-for-reindex");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.gitlab.wait-for-reindex.advice";
    }

}
