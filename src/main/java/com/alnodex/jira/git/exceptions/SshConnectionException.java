/*
 * Keeps a failed SSH read or write as the cause while the user sees only the fixed localized SSH
 * message and advice. The root exception's text does not reach getMessage.
 */
package com.alnodex.jira.git.exceptions;

import javax.annotation.Nonnull;

/**
 * Some errors related to failed read\write\ssh operations
 */
public class SshConnectionException extends GitPluginException {
    public SshConnectionException(Exception root) {
        super(root);
    }

    @Override
    public String getMessage() {
        return getText("git.error.ssh.connection");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.ssh.connection.advice";
    }
}
