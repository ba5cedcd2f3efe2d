package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.security.KeyPair;

/**
 * {@link SshSessionFactory} that uses saved in database ssh keys. Also loads ssh keys at {@literal user.home/.ssh}
 */
public class CommonSshdSessionFactory extends GitPluginSshdSessionFactory {

    private final MultipleGitRepositoryManager repositoryManager;

    public CommonSshdSessionFactory(MultipleGitRepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    @VisibleForTesting
    @Override
    public Iterable<KeyPair> getDefaultKeys(File sshDir) {
        // Creates a new authenticator per call that shares this factory's key holder.
        // getOnFlySshKey then reflects keys offered by these sessions.
        return new CommonKeyAuthenticator(repositoryManager, onFlySshdKeyHolder);
    }
}
