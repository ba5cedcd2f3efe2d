/*
 * Backs the read-only page that lists SSH keys. Its two getters pass straight through to
 * SshKeysService, one for the key entries in the service's order and one for a list of identity
 * names. Nothing is cached, so each read by the view queries the service again.
 */
package com.alnodex.jira.git.action.key;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.ssh.SshKeysService;
import com.alnodex.jira.git.services.ssh.bean.SshKeyInfo;

import java.util.Collection;
import java.util.List;

/**
 * Only GET is allowed, unlike the other key actions here, which also accept POST because they
 * change data.
 */
@SupportedMethods(RequestMethod.GET)
public class ViewSshKeysAction extends GitActionSupport {

    private final SshKeysService viewSshKeyService;

    public ViewSshKeysAction(final PluginLicenseManager licenseManager,
                             GitPluginPermissionManager gitPluginPermissionManager,
                             GitRepositoryPermissionManager gitRepositoryPermissionManager,
                             MultipleGitRepositoryManager multipleRepoManager,
                             BuildProperties buildProperties,
                             SshKeysService viewSshKeyService, PluginAccessor pluginAccessor) {
        super(licenseManager, multipleRepoManager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties, pluginAccessor);
        this.viewSshKeyService = viewSshKeyService;
    }

    /**
     * Returns the service's ordered SshKeyInfo entries exactly as given.
     */
    public Collection<SshKeyInfo> getKeys() {
        return viewSshKeyService.getOrderedKeys();
    }

    /**
     * Fetched fresh from the service on each call.
     */
    public List<String> getIdentityNames(){
        return viewSshKeyService.getIdentityNames();
    }
}
