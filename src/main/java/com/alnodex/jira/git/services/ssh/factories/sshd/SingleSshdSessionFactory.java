/*
 * Session factory whose only key source is one SshKeyView, served through a SingleKeyAuthenticator
 * that shares this factory's key-id tracker.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.alnodex.jira.git.ao.dao.SshKeyView;

import java.io.File;
import java.security.KeyPair;

/**
 * To be used in respect to
 * {@link org.eclipse.jgit.transport.SshTransport#setSshSessionFactory(SshSessionFactory)} function
 */
public class SingleSshdSessionFactory extends GitPluginSshdSessionFactory {

    private final SshKeyView key;

    public SingleSshdSessionFactory(SshKeyView key) {
        this.key = key;
    }

    @Override
    protected Iterable<KeyPair> getDefaultKeys(File sshDir) {
        // A new provider is created per call, but all of them record into the same
        // onFlySshdKeyHolder.
        return new SingleKeyAuthenticator(key, onFlySshdKeyHolder);
    }
}
