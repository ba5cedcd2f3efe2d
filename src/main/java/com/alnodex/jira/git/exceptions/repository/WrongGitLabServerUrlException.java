/*
 * Exception wrapping a FileNotFoundException as its cause. getMessage returns null, and the fixed
 * advice key is the GitLab wrong host URL text.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import java.io.FileNotFoundException;

import javax.annotation.Nonnull;

public class WrongGitLabServerUrlException extends GitPluginException {

    /**
     * Only a FileNotFoundException is accepted as the cause, unlike the GitHub variant, which
     * takes any Throwable.
     */
    public WrongGitLabServerUrlException(FileNotFoundException ex) {
        super(ex);
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.gitlab.wrong-host-url.advice";
    }

}
