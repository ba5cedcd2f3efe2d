/*
 * Shows and saves which repositories an SSH key is linked to. doDefault looks up the key, asks
 * SshKeysService for its repository association list and packs that, with the key id and name,
 * into an SshKeyInfo that the input view reads through getKey. doExecute passes the posted
 * repository ids and the key id to the repository manager's linkSshKeyAndRepositories. Both paths
 * first check permissions, that repositories are not loading, and that keyId names an existing
 * key.
 */
package com.alnodex.jira.git.action.key;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.SshKeysService;
import com.alnodex.jira.git.services.ssh.bean.SshKey;
import com.alnodex.jira.git.services.ssh.bean.SshKeyInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class AssociateSshKeyAction extends GitActionSupport  {
    // Set from the request; a null or unknown id makes both paths return ERROR with the "wrongid"
    // message.
    private Integer keyId;
    private SshKeyInfo keyInfo;

    // Stays an empty set unless setMappedProjectsIdsArr is called, so linkSshKeyAndRepositories
    // gets an empty set rather than null.
    private Set<Integer> mappedRepositories = Collections.emptySet();

    private final KeyManager keyManager;
    private final SshKeysService viewSshKeyService;

    public AssociateSshKeyAction(final PluginLicenseManager licenseManager,
                                 MultipleGitRepositoryManager manager,
                                 GitPluginPermissionManager gitPluginPermissionManager,
                                 GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                 KeyManager keyManager,
                                 SshKeysService viewSshKeyService,
                                 BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties, pluginAccessor);
        this.keyManager = keyManager;
        this.viewSshKeyService = viewSshKeyService;
    }

    @Override
    public String doDefault() {
        if (!hasPermissions()) {
            return "permissionviolation";
        }

        // Unlike doExecute, this path returns ERROR during loading without adding a message.
        if (getAreRepositoriesLoading()) return ERROR;

        SshKey key = keyManager.getKey(keyId);
        if (key == null) {
            addErrorMessage(getText("git.key.error.wrongid"));
            return ERROR;
        }

        // keyInfo is filled only here, so getKey returns null after doExecute.
        Collection<SshKeyInfo.RepositoryInfo> orderedRepos = viewSshKeyService.getAssociationList(keyId);
        keyInfo = new SshKeyInfo();
        keyInfo.setId(keyId);
        keyInfo.setKeyName(key.getKeyName());
        keyInfo.setRepositories(orderedRepos);

        return "input";
    }

    @RequiresXsrfCheck
    @Override
    protected String doExecute() {
        if (!hasPermissions()) {
            return "permissionviolation";
        }

        if (getAreRepositoriesLoading()) {
            addErrorMessage(getText("git.repositories.are.loading.title"));
            return ERROR;
        }

        SshKey key = keyManager.getKey(keyId);
        if (key == null) {
            addErrorMessage(getText("git.key.error.wrongid"));
            return ERROR;
        }

        // The posted id set is handed over whole to the repository manager, which does the
        // linking.
        getMultipleRepoManager().linkSshKeyAndRepositories(keyId, mappedRepositories);

        return getRedirect("GIJViewSshKeys.jspa");
    }

    public SshKeyInfo getKey() {
        return keyInfo;
    }

    public Integer getKeyId() {
        return keyId;
    }

    public void setKeyId(Integer keyId) {
        this.keyId = keyId;
    }

    // Copying into a HashSet drops repeated ids, so for example [3, 5, 3] becomes {3, 5}.
    public void setMappedProjectsIdsArr(Integer[] mappedProjectsIdsArr) {
        this.mappedRepositories = new HashSet<>(Arrays.asList(mappedProjectsIdsArr));
    }

}
