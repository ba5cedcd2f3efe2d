/*
 * Stateless exception whose message and advice key are both fixed localized texts about a
 * repository that is not an integration.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class IsNotIntegrationException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.repository.is.not.integration");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.repository.is.not.integration.advice";
    }

}
