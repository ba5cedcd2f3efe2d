/*
 * Pairs a loaded key with its database id, or NONE_SSH_KEY_ID for home-folder keys, so the id can
 * be recorded when the key is used.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import java.security.KeyPair;

class NamedKeyPair {

    private final KeyPair keyPair;
    private final Integer sshKeyId;

    public NamedKeyPair(KeyPair keyPair, Integer sshKeyId) {
        this.keyPair = keyPair;
        this.sshKeyId = sshKeyId;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Integer getSshKeyId() {
        return sshKeyId;
    }
}
