/*
 * Declares listing, adding, deleting and fetching SSH keys, whose private key and passphrase
 * travel as EncryptedString values.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public interface SshKeyDao {
    Collection<SshKeyView> getSshList();
    SshKeyView addSshKey(String keyName, @NotNull EncryptedString privateKey, @NotNull EncryptedString passPhrase);
    void deleteSshKey(Integer keyId);

    SshKeyView getKey(Integer sshKey);
}
