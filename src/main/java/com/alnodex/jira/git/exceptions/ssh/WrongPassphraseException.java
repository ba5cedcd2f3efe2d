/*
 * Signals a wrong SSH key passphrase and always wraps the failure that revealed it. Its message
 * and advice key are fixed, the message resolved through the inherited getText.
 */
package com.alnodex.jira.git.exceptions.ssh;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class WrongPassphraseException extends GitPluginException {

    public WrongPassphraseException(Throwable ex)
    {
        super(ex) ;
    }

    @Override
    public String getMessage()
    {
        return getText("git.errors.ssh.key.passphrase.wrong") ;
    }

    @Nonnull
    @Override
    protected String getAdviceKey()
    {
        return "git.errors.cannot.check.private.key" ;
    }
}
