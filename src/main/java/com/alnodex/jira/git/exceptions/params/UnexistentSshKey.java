/*
 * Signals an unknown SSH key id; the same text key gives both the message prefix and the advice.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class UnexistentSshKey extends GitPluginException {

    private final Integer sshKeyId;

    public UnexistentSshKey(final Integer sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    /**
     * For example, id 12 gives "<translated text> 12", and a null id prints "null".
     */
    @Override
    public String getMessage() {
        return getText("git.key.error.wrongid") + " " + sshKeyId;
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.key.error.wrongid";
    }
}
