/*
 * Persistent SSH key record holding a name plus an encrypted private key and passphrase; @Ignore
 * keeps the encrypted accessors out of the ActiveObjects schema mapping.
 */
package com.alnodex.jira.git.services.ssh.bean;

import com.alnodex.jira.git.utils.EncryptedString;

import javax.annotation.Nonnull;

import net.java.ao.schema.Ignore;

public interface SshKey {

    String getKeyName();
    void setKeyName(String keyName);

    @Ignore public EncryptedString getEncryptedPrivateKey();
    @Ignore public void setEncryptedPrivateKey(@Nonnull EncryptedString privateKey);

    @Ignore public EncryptedString getEncryptedPassPhrase();
    @Ignore public void setEncryptedPassPhrase(@Nonnull EncryptedString passPhrase);
}
