/*
 * Wraps an exception raised while wrapping HTTP credentials, keeping it as the cause and pointing
 * to the generic operation-advice key.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class CodeCommitHttpCredentialsWrapException extends GitPluginException {

    public CodeCommitHttpCredentialsWrapException(final Exception ex) {
        super(ex);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.operation.advice";
    }

}
