/*
 * Wraps a failed GitHub merge request creation. It passes a fixed, non-empty advice key, so the
 * parent keeps it instead of the default.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class MergeRequestCreationException extends WrappedGithubAPIException {

    public MergeRequestCreationException(@Nonnull Throwable ex) {
        super(ex, "git.errors.external-service.github.cant-create-merge-request");
    }
}
