/*
 * Queues manual reindex requests from the admin UI and sends the browser to the reindex progress
 * page. doExecute checks permissions first and then reads the request parameters. A "reindex"
 * parameter queues a run with id 0; failing that, a "repoId" parameter queues that one repository.
 * With neither parameter it returns SUCCESS and queues nothing, and both queuing paths pass the
 * same source and the same numeric argument.
 */
package com.alnodex.jira.git.action.reindex;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class StartReindexGitRepositoriesAction extends GitActionSupport
{
	private final RevisionIndexer revisionIndexer;
	private final ReindexQueueManager reindexQueueManager;

	public StartReindexGitRepositoriesAction(final PluginLicenseManager licenseManager,
	                                         final MultipleGitRepositoryManager manager,
	                                         final GitPluginPermissionManager gitPluginPermissionManager,
	                                         final GitRepositoryPermissionManager gitRepositoryPermissionManager,
	                                         final RevisionIndexer revisionIndexer,
	                                         final BuildProperties buildProperties,
	                                         final PluginAccessor pluginAccessor,
	                                         ReindexQueueManager reindexQueueManager)
	{
		super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties,
				pluginAccessor);
		this.reindexQueueManager = reindexQueueManager;

		this.revisionIndexer = revisionIndexer;
	}

	public String doExecute()
	{
        if (!hasPermissions()) {
            return "permissionviolation";
        }

		// Only the presence of the parameter matters, so any value, even an empty one, takes this
		// branch, and it wins over repoId when both are sent.
		if (getHttpRequest().getParameter("reindex") != null)
		{
			// Passes 0 as the repository id, unlike the single-repository branch below, which
			// passes the parsed id.
			reindexQueueManager.putToQueueReindex(0, ReindexSource.MANUAL, 24);
			// Redirects to the progress command of the reindex page instead of rendering a view
			// directly.
			return getRedirect("GIJReindexGitRepositories!progress.jspa");
		}
		else
		{
			// reindex of a single repository
			String repoParam = getHttpRequest().getParameter("repoId");
			if (repoParam != null)
			{
				// A non-numeric repoId throws NumberFormatException here, before anything is
				// queued.
				int repoId = Integer.parseInt(repoParam);
				reindexQueueManager.putToQueueReindex(repoId, ReindexSource.MANUAL, 24);
				return getRedirect("GIJReindexGitRepositories!progress.jspa");
			}
			else
			{
				return SUCCESS;
			}
		}
	}

	// Reads the indexer state live on each call and does not depend on what doExecute queued.
	public boolean isReindexRunning()
	{
		return revisionIndexer.isRunning();
	}
}
