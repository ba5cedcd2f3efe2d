/*
 * Wraps AWS CodeCommit API failures and offers a static converter that maps AWS error codes to
 * plugin exceptions.
 */
package com.alnodex.jira.git.exceptions.external;

import com.amazonaws.services.codecommit.model.AWSCodeCommitException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.params.WrongAwsUsernamePasswordException;

import javax.annotation.Nonnull;

public class WrappedAwsAPIException extends WrappedIntegrationAPIException {
    public WrappedAwsAPIException(@Nonnull Throwable ex) {
        super(ex);
    }

    /**
     * Both credential-related codes map to WrongAwsUsernamePasswordException. Any other code,
     * including null because the literal is compared first, yields a plain
     * WrappedIntegrationAPIException whose advice key is the AWS error message, or the default
     * operation advice key when that message is empty.
     */
    public static GitPluginException convertToGitPluginException(AWSCodeCommitException ex) {
        String awsErrorCode = ex.getErrorCode();
        if ("UnrecognizedClientException".equals(awsErrorCode))
            return new WrongAwsUsernamePasswordException(ex);

        if ("InvalidSignatureException".equals(awsErrorCode))
            return new WrongAwsUsernamePasswordException(ex);

        return new WrappedIntegrationAPIException(ex, ex.getErrorMessage());
    }
}
