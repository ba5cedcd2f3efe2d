/*
 * Reports an unknown GitHub app, identified either by its id or by its secret. Each public
 * constructor fills exactly one of the two fields, and getMessage checks which one is set to
 * choose the localized key. The advice key is the same in both cases.
 */
package com.alnodex.jira.git.exceptions.external;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class NoSuchGithubAppException extends GitPluginException {
    private final Long appId;
    private final String appSecret;

    public NoSuchGithubAppException(@Nonnull Long appId) {
        this(appId, null);
    }

    public NoSuchGithubAppException(@Nonnull String appSecret) {
        this(null, appSecret);
    }

    /**
     * Each public constructor leaves the other field null; getMessage relies on that to pick the
     * key.
     */
    private NoSuchGithubAppException(Long appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * A non-null appId selects the id message, so 42L yields the id key filled with 42. Otherwise
     * the secret is placed into the text.
     */
    @Override
    public String getMessage() {
        return appId != null
                ? getText("git.error.invalid.github.app.id", appId)
                : getText("git.error.invalid.github.app.secret", appSecret);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.github.app.does.not.exist.advice";
    }
}
