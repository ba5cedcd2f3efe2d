/*
 * Configures JGit transports to use one SSH session factory, chosen at construction from a stored
 * key id, from no id, or from a raw key and passphrase.
 */
package com.alnodex.jira.git.services.ssh;

import com.alnodex.jira.git.services.ssh.factories.OnFlySshdKeyManager;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;
import com.alnodex.jira.git.services.ssh.factories.sshd.GitPluginSshdSessionFactory;
import com.alnodex.jira.git.utils.EncryptedString;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;

/**
 * Transport configuration callback that sets an SSH session factory using SSH private keys.
 *
 */
public class MyTransportConfigCallback implements TransportConfigCallback {
    private final GitPluginSshdSessionFactory sshFactory;

    public MyTransportConfigCallback(@Nullable Integer associatedKey, @Nonnull SshSessionFactoryFactory sshSessionFactoryFactory) {
        // A null key id selects the common-key factory; otherwise the factory is bound to that
        // single stored key.
        this.sshFactory = (null == associatedKey) ?
            sshSessionFactoryFactory.getCommonKeyFactory() :
            sshSessionFactoryFactory.getSingleKeyFactory(associatedKey);
    }

    public MyTransportConfigCallback(@Nonnull SshSessionFactoryFactory sshSessionFactoryFactory,
                                     @Nonnull EncryptedString privateKey, @Nonnull EncryptedString passphrase) {
        sshFactory = sshSessionFactoryFactory.getSingleKeyFactory(privateKey, passphrase);
    }

    @Override
    public void configure(Transport transport) {
        // Non-SSH transports are left untouched and keep their own connection settings.
        if (transport instanceof SshTransport) {
            SshTransport sshTransport = (SshTransport) transport;
            sshTransport.setSshSessionFactory(sshFactory);
        }
    }

    /**
     * Returns the same factory instance held since construction, typed as OnFlySshdKeyManager.
     */
    public OnFlySshdKeyManager getSshFactoryOnFly() {
        return sshFactory;
    }
}
