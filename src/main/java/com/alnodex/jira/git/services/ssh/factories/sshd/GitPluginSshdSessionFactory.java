/*
 * Base JGit Apache SSHD session factory for the plugin. It pins the home and .ssh folders and the
 * authentication order. It owns one OnFlySshdKeyManagerImpl that subclasses hand to their key
 * providers, so getOnFlySshKey reports the id of the key last handed out.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.alnodex.jira.git.services.ssh.factories.OnFlySshdKeyManager;

import java.io.File;

import javax.annotation.Nonnull;

import org.eclipse.jgit.transport.sshd.JGitKeyCache;
import org.eclipse.jgit.transport.sshd.ServerKeyDatabase;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;
import org.eclipse.jgit.util.FS;

public class GitPluginSshdSessionFactory extends SshdSessionFactory implements OnFlySshdKeyManager {

    protected final OnFlySshdKeyManagerImpl onFlySshdKeyHolder = new OnFlySshdKeyManagerImpl();

    public GitPluginSshdSessionFactory() {
        super(new JGitKeyCache(), null);
        setHomeDirectory(FS.DETECTED.userHome());
        setSshDirectory(SingleKeyAuthenticator.getDefaultSshFolder());
    }

    @Override
    @Nonnull
    public Integer getOnFlySshKey() {
        return onFlySshdKeyHolder.getOnFlySshKey();
    }

    @Override
    protected File getSshConfig(File dir) {
        return super.getSshConfig(dir);
    }

    @Override
    protected ServerKeyDatabase getServerKeyDatabase(File homeDir, File dir) {
        return super.getServerKeyDatabase(homeDir, dir);
    }

    @Override
    protected String getDefaultPreferredAuthentications() {
        // Public key authentication is tried before password.
        return "publickey,password";
    }
}
