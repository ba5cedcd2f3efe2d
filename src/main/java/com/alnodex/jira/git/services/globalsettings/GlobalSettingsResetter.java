/*
 * Applies the side effects of changed global settings. Each call sets the JGit aspects switch from
 * the binaries processing type (active when it is non-zero), then runs each cache reset or
 * reconfiguration whose flag is set in the ConfigurationEventData. The three job flags are then
 * passed to the scheduler. When sendEvent is true, the same event data is fired as a configuration
 * event through the event service.
 */
package com.alnodex.jira.git.services.globalsettings;

import com.alnodex.common.git.blobmanagement.JGitAspects;
import com.alnodex.jira.git.jiraservices.cluster.event.ConfigurationEventData;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.jiraservices.jobs.JobScheduler;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.indexer.revisions.LogEntryCache;
import com.alnodex.jira.git.services.issuewebpanel.RepoIssueGitDetailsCache;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.JGitUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component that reconfigures plugin services and resets caches after the global settings are modified,
 * according to the given {@link ConfigurationEventData}.
 */
public class GlobalSettingsResetter {

    private static final Logger log = LoggerFactory.getLogger(GlobalSettingsResetter.class);

    private final GlobalSettingsManager globalSettingsManager;

    private final EventServiceFactory eventServiceFactory;
    private final JobScheduler jobScheduler;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final ReindexQueueManager reindexQueueManager;
    private final LogEntryCache logEntryCache;
    private final RepoIssueGitDetailsCache repoIssueGitDetailsCache;

    public GlobalSettingsResetter(
            final GlobalSettingsManager globalSettingsManager,
            final EventServiceFactory eventServiceFactory,
            final JobScheduler jobScheduler,
            final GitRepositoryPermissionManager gitRepositoryPermissionManager,
            final ReindexQueueManager reindexQueueManager,
            final LogEntryCache logEntryCache,
            final RepoIssueGitDetailsCache repoIssueGitDetailsCache) {
        this.globalSettingsManager = globalSettingsManager;
        this.eventServiceFactory = eventServiceFactory;
        this.jobScheduler = jobScheduler;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.reindexQueueManager = reindexQueueManager;
        this.logEntryCache = logEntryCache;
        this.repoIssueGitDetailsCache = repoIssueGitDetailsCache;
    }

    /**
     * Used after some plugin properties have been reconfigured.
     */
    public void reconfigurePluginComponents(final boolean sendEvent,
                                            final ConfigurationEventData configurationEventData) {
        // Set the active state for JGit Aspects.
        JGitAspects.active.set(globalSettingsManager.getProcessBinariesType().intValue() != 0);
        // The JGit window cache is rebuilt from the configured maximum number of open pack files
        // only when this flag is set.
        if (configurationEventData.setupJGitWindowCache) {
            log.debug("setupJGitWindowCache");
            JGitUtils.setupJGitWindowCache(globalSettingsManager.getMaxOpenPackFilesCount());
        }
        if (configurationEventData.indexingNodesChanged) {
            log.debug("indexingNodesChanged");
            // Re-evaluates whether this node indexes itself after the set of indexing nodes
            // changed.
            reindexQueueManager.updateSelfIndexing();
        }
        if (configurationEventData.resetRevisionCache) {
            log.debug("resetRevisionCache");
            logEntryCache.reset();
        }
        if (configurationEventData.resetBranchCache) {
            log.debug("resetBranchCache");
            repoIssueGitDetailsCache.resetBranchCache();
        }
        if (configurationEventData.resetTagCache) {
            log.debug("resetTagCache");
            repoIssueGitDetailsCache.resetTagCache();
        }
        // resetCache and invalidateCache are separate operations with separate flags; when both
        // are set, the reset runs first.
        if (configurationEventData.resetPermissionCache) {
            log.debug("resetPermissionCache");
            gitRepositoryPermissionManager.resetCache();
        }
        if (configurationEventData.resetPermissionCacheInvPrcnt) {
            log.debug("resetPermissionCacheInvPrcnt");
            gitRepositoryPermissionManager.invalidateCache();
        }
        // Called on every invocation, even when all three flags are false; the scheduler decides
        // what happens for each flag.
        jobScheduler.rescheduleJobs(
                configurationEventData.rescheduleRevisionIndexJob,
                configurationEventData.rescheduleGarbageCollectorJob,
                configurationEventData.rescheduleFlushIndexedRevisionsCacheJob
        );

        // Fired only after the local resets and rescheduling are done, with the same data object,
        // so the event carries exactly the flags applied here.
        if (sendEvent) {
            log.debug("Send configuration update event");
            eventServiceFactory.getService().fireEvent(Event.configuration(configurationEventData));
        }
    }

}
