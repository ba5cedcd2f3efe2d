package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Used for synchronization support: repositories are not loaded while plugin is starting up
 */
public class GitManagersAreNotLoadedException extends GitPluginException {
    /**
     * Message and advice are fixed keys resolved in the current user's locale.
     */
    @Override
    public String getMessage() {
        return getText("git.error.gitrepositories.are.not.loaded");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.gitrepositories.are.not.loaded.advice";
    }

    /**
     * 503 rather than 400 because the condition clears once startup has loaded the repositories.
     */
    @Override
    public Response.Status getStatus() {
        return Response.Status.SERVICE_UNAVAILABLE;
    }
}
