/*
 * Checked, message-only exception that CredentialsHelper wraps when building CodeCommit
 * credentials.
 */
package com.alnodex.jira.git.utils.credentials;

public class CodeCommitHttpCredentialsException extends Exception {

    public CodeCommitHttpCredentialsException(String message) {
        super(message);
    }
}
