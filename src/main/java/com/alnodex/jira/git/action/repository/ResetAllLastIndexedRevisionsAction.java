/*
 * Queues a reindex tagged as a repository reset for a user with the right permissions. doDefault
 * picks which view to show before anything happens, and doExecute puts the request on the queue
 * and then redirects to the repository list. Both methods check permissions first and refuse to
 * proceed while repositories are still loading.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ResetAllLastIndexedRevisionsAction extends GitActionSupport {

    // Takes the reindex request; this action only hands the work over and then redirects.
    private final ReindexQueueManager reindexQueueManager;

    public ResetAllLastIndexedRevisionsAction(PluginLicenseManager pluginLicenseManager,
                                              MultipleGitRepositoryManager multipleGitRepositoryManager,
                                              GitPluginPermissionManager gitPluginPermissionManager,
                                              GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                              BuildProperties buildProperties,
                                              PluginAccessor pluginAccessor,
                                              ReindexQueueManager reindexQueueManager) {
        // All dependencies except the queue manager go to GitActionSupport, which provides the
        // permission and loading checks used below.
        super(pluginLicenseManager, multipleGitRepositoryManager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties, pluginAccessor);
        this.reindexQueueManager = reindexQueueManager;
    }

    @Override
    public String doDefault() {
        // Permission is checked before the loading state, so a user without rights gets
        // permissionviolation even while repositories load.
        if (!hasPermissions()) {
            return "permissionviolation";
        }

        // Returns the error view without adding a message, unlike doExecute, which adds the
        // loading title first.
        if (getAreRepositoriesLoading()) {
            return "error";
        }

        return "input";
    }

    @Override
    public String doExecute() {
        if (!hasPermissions()) {
            return "permissionviolation";
        }

        if (getAreRepositoriesLoading()) {
            addErrorMessage(getText("git.repositories.are.loading.title"));
            return "error";
        }

        // The arguments are constants and do not depend on the request, so each accepted
        // submission enqueues the same request tagged ON_RESET_REPOSITORY.
        reindexQueueManager.putToQueueReindex(0, 1,
                ReindexSource.ON_RESET_REPOSITORY, 24);

        // After queueing, the user is sent on to the repository list action named here instead of
        // rendering a view of this action.
        return getRedirect("GIJViewGitRepositories.jspa");
    }
}
