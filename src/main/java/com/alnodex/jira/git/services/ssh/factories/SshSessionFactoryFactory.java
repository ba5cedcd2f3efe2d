package com.alnodex.jira.git.services.ssh.factories;

import com.alnodex.jira.git.services.ssh.factories.sshd.GitPluginSshdSessionFactory;
import com.alnodex.jira.git.utils.EncryptedString;

import javax.annotation.Nonnull;

/**
 * Each factory keeps its own last-used key id, which getOnFlySshKey reads.
 */
public interface SshSessionFactoryFactory {

    /**
     * @return factory that uses keys from database
     */
    GitPluginSshdSessionFactory getSingleKeyFactory(Integer sshKeyId);

    /**
     * @return factory that has given key
     */
    GitPluginSshdSessionFactory getSingleKeyFactory(@Nonnull EncryptedString privateKey,
                                                    @Nonnull EncryptedString passPhrase);

    /**
     * @return factory that uses keys from database as well as keys under {@code user.home/.ssh/}
     */
    GitPluginSshdSessionFactory getCommonKeyFactory();
}
