/*
 * Wraps an AWS connection failure. The fixed advice key here replaces the ex.toString() key stored
 * by the parent constructor.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class CantConnectToAwsException extends WrappedAwsAPIException {
    public CantConnectToAwsException(@Nonnull Throwable ex) {
        super(ex);
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.aws.cant-connect";
    }
}
