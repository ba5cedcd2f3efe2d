/*
 * Reports that a GitLab project has merge requests switched off, inserting the project name into
 * the localized message.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;

public class MergeRequestsNotEnabledException extends GitPluginException {

    private final String gitlabProjectName;

    public MergeRequestsNotEnabledException(String gitlabProjectName) {
        this.gitlabProjectName = gitlabProjectName;
    }

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.gitlab.merge-requests-not-enabled", gitlabProjectName);
    }

    /**
     * Returns an empty key in place of the base generic advice key, so the generic operation
     * advice is not used for this case.
     */
    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "";
    }
}
