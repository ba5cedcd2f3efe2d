/*
 * Serves the reindex status page for Git repositories. After the shared permission check,
 * doExecute picks INPUT while the revision indexer is running and SUCCESS otherwise, and
 * doProgress always returns INPUT. The view reads the running state, the rounded progress and the
 * formatted start date through getters. Each getter asks the shared RevisionIndexer on every call
 * instead of caching anything.
 */
package com.alnodex.jira.git.action.reindex;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SupportedMethods(RequestMethod.GET)
public class ReindexGitRepositoriesAction extends GitActionSupport
{
	/**
	 * Pattern for getReindexStartDate: four-digit year, month and day, then 24-hour time with
	 * seconds.
	 */
	private final static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final RevisionIndexer revisionIndexer;

	public ReindexGitRepositoriesAction(final PluginLicenseManager licenseManager, 
                                        final MultipleGitRepositoryManager manager, 
                                        final JiraWebResourceManager webResourceManager,
                                        final GitPluginPermissionManager gitPluginPermissionManager,
                                        final GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                        final RevisionIndexer revisionIndexer,
                                        final BuildProperties buildProperties,
                                        final PluginAccessor pluginAccessor)
	{
        super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties, pluginAccessor);

		this.revisionIndexer = revisionIndexer;

		// The progress web resource is required while the action is built, so it is registered for
		// every command of this action, doProgress included.
		webResourceManager.requireResource(buildProperties.getPluginResourceKey("configuration-progress-resource"));
	}

	public String doExecute(){
        if (!hasPermissions()) {
            return "permissionviolation";
        }

		return isReindexRunning() ? INPUT : SUCCESS;
	}

    public String doProgress() {
        return INPUT;
    }

	public boolean isReindexRunning()
	{
		return revisionIndexer.isRunning();
	}

	public long getReindexProgress()
	{
		// Math.round rounds half up, so a progress of 42.5 becomes 43 and 42.4 becomes 42.
		return Math.round(revisionIndexer.getProgress().doubleValue());
	}

	public String getReindexStartDate()
	{
		// A new formatter is built on each call because SimpleDateFormat holds mutable state and
		// is not thread-safe.
		final DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		final Date startDate = revisionIndexer.getStartDate();
		// A null start date yields the literal "NA" instead of a formatted string.
		return startDate == null ? "NA" : formatter.format(startDate);
	}
}
