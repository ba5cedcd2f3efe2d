/*
 * Signals an unusable private key, with or without a wrapped cause. Message and advice come from
 * fixed keys, the message resolved through the inherited getText, so the cause adds nothing to the
 * text.
 */
package com.alnodex.jira.git.exceptions.ssh;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidPrivateKeyException extends GitPluginException {

    public InvalidPrivateKeyException(Throwable ex)
    {
        super(ex) ;
    }

    public InvalidPrivateKeyException()
    {
        super() ;
    }

    @Override
    public String getMessage()
    {
        return  getText( "git.error.invalid.private.key") ;
    }

    @Nonnull
    @Override
    protected String getAdviceKey()
    {
        return "git.error.invalid.private.key.advice" ;
    }
}
