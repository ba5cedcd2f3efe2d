/*
 * Creates a fresh session factory per request: one bound to a stored key looked up by id, one
 * bound to a key held only in memory, or one that tries all common stored keys plus home-folder
 * keys. Each factory has its own key-id tracker, so their getOnFlySshKey values are independent.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.ssh.MockSshEntry;

import javax.annotation.Nonnull;

public class SshdSessionFactoryFactory implements SshSessionFactoryFactory {

    private final KeyManager keyManager;
    private final MultipleGitRepositoryManager repositoryManager;

    public SshdSessionFactoryFactory(MultipleGitRepositoryManager repositoryManager, KeyManager keyManager) {
        this.keyManager = keyManager;
        this.repositoryManager = repositoryManager;
    }

    @Override
    public GitPluginSshdSessionFactory getSingleKeyFactory(Integer sshKeyId) {
        // If getKey returns null, the factory offers no keys, because loadKeyInternal returns null
        // for a null view.
        SshKeyView key = keyManager.getKey(sshKeyId);

        return new SingleSshdSessionFactory(key);
    }

    @Override
    public GitPluginSshdSessionFactory getSingleKeyFactory(@Nonnull EncryptedString privateKey,
                                                                @Nonnull EncryptedString passPhrase) {
        // The in-memory key is wrapped as an SshKeyView so that it takes the same
        // decrypt-and-parse path as stored keys.
        MockSshEntry inMemorySshKeyEntry = new MockSshEntry("in memory ssh key", privateKey, passPhrase);
        SshKeyView key = new SshKeyView(inMemorySshKeyEntry);
        return new SingleSshdSessionFactory(key);
    }

    @Override
    public GitPluginSshdSessionFactory getCommonKeyFactory() {
        return new CommonSshdSessionFactory(repositoryManager);
    }
}
