/*
 * Confirms and then performs deletion of an SSH key. doDefault checks permissions and that the key
 * exists, then shows the input view, which reads the name through getKeyName. doExecute deletes
 * the key through KeyManager and then clears the key's repository mappings in the repository
 * manager.
 */
package com.alnodex.jira.git.action.key;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.ssh.KeyManager;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class DeleteSshKeyAction extends GitActionSupport {
    private final KeyManager keyManager;
    private Integer keyId;

    public DeleteSshKeyAction(final PluginLicenseManager licenseManager,
                              KeyManager keyManager,
                              MultipleGitRepositoryManager manager,
                              GitPluginPermissionManager gitPluginPermissionManager,
                              GitRepositoryPermissionManager gitRepositoryPermissionManager,
                              BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties, pluginAccessor);
        this.keyManager = keyManager;
    }

    @Override
    public String doDefault() {
        if (!hasPermissions()) {
            return "permissionviolation";
        }
        // Only this confirmation step checks that the key exists; doExecute goes straight to
        // deletion.
        if (null == keyManager.getKey(keyId)) {
            addErrorMessage(getText("git.errors.ssh.keyid.does.not.exist"));
            return ERROR;
        }
        return INPUT;
    }

    @RequiresXsrfCheck
    @Override
    protected String doExecute() {
        if (!hasPermissions()) {
            return "permissionviolation";
        }
        // Deletion is blocked while repositories load, because the mapping cleanup below goes
        // through the repository manager.
        if (getAreRepositoriesLoading()) {
            addErrorMessage(getText("git.repositories.are.loading.title"));
            return ERROR;
        }
        // The key is removed first and its repository mappings are cleared afterwards, both using
        // the same keyId.
        keyManager.deleteSshKey(keyId);
        getMultipleRepoManager().clearSshMapping(keyId);
        return getRedirect("GIJViewSshKeys.jspa");
    }

    // Looks the key up on every call and returns null when keyId matches no key, so the view can
    // render without an exception.
    public String getKeyName(){
        SshKeyView key = keyManager.getKey(keyId);
        return null == key ? null : key.getKeyName();
    }

    public Integer getKeyId() {
        return keyId;
    }

    public void setKeyId(Integer keyId) {
        this.keyId = keyId;
    }
}
