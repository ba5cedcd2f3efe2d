/*
 * AWS variant of the wrong-credentials exception; it keeps the parent's wrapped cause, message key
 * and 401 status, and swaps in an AWS-specific advice key.
 */
package com.alnodex.jira.git.exceptions.params;

import javax.annotation.Nonnull;

public class WrongAwsUsernamePasswordException extends WrongUsernamePasswordException {

    public WrongAwsUsernamePasswordException(final Exception ex) {
        super(ex);
    }

    @Override
    public String getMessage() {
        return getText("git.error.wrong.username.password");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.aws.wrong-username-password";
    }

}
