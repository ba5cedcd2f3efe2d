/*
 * Exception wrapping a failure as its cause. getMessage returns null, and the fixed advice key is
 * the GitHub wrong host URL text.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class WrongGitHubServerUrlException extends GitPluginException {

    public WrongGitHubServerUrlException(Throwable ex) {
        super(ex);
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.github.wrong-host-url.advice";
    }

}
