/*
 * Spring-managed common-key factory that installs itself as JGit's global SshSessionFactory on
 * construction and clears that on destroy. It also registers with KeyManager to list the key files
 * found under the user's .ssh folder.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.factories.IdentityNameProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.transport.SshSessionFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Do not call this intentionally. Needed by Jira Spring DarkSpring magic.
 */
public class SshdIdentityNameProvider extends CommonSshdSessionFactory
        implements IdentityNameProvider, DisposableBean {

    public SshdIdentityNameProvider(MultipleGitRepositoryManager repositoryManager, KeyManager keyManager) {
        super(repositoryManager);
        SshSessionFactory.setInstance(this);
        keyManager.setIdentityNameProvider(this);
    }

    @Override
    public List<String> getIdentityNames() {
        // getDefaultIdentityNames ignores the constructor arguments, so nulls suffice; the names
        // are absolute paths of files that loaded, in no set order.
        Set<String> res = new CommonKeyAuthenticator(null,
                                                     null
        ).getDefaultIdentityNames().keySet();
        return new ArrayList<>(res);
    }

    @Override
    public void destroy() throws Exception {
        SshSessionFactory.setInstance(null);
    }
}
