/*
 * Reports that a GitHub app id has no installation, inserting the id into the localized message
 * and pointing to the web advice key. The id is not checked and is formatted as given.
 */
package com.alnodex.jira.git.exceptions.external;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class NoSuchInstallationGithubAppException extends GitPluginException {
    private final Long appId;

    public NoSuchInstallationGithubAppException(Long appId) {
        this.appId = appId;
    }

    @Override
    public String getMessage() {
        return getText("git.error.invalid.github.app.installation.id", appId);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.github.app.installation.id.advice.web";
    }
}
