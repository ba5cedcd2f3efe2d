/*
 * Drives the plugin's startup and shutdown inside Jira, and the constructor refuses to build the
 * bean on an install that is not the first launch but has not completed the 3.7 cache-settings
 * migration. Initialization waits until both the plugin-enabled event for this plugin and the SAL
 * onStart callback have arrived, in either order, and the shared lifecycleEvents set makes the
 * heavy setup in onLifecycleEvent run once. That setup waits for ActiveObjects, configures static
 * JGit and binary-file settings, prepares fields, web hooks, link types and scripts, runs two
 * migrations, then hands initRoutine and startRoutine to the cluster initializer. Spring's destroy
 * tears the services down again, and issue events can close review requests.
 */
package com.alnodex.jira.git.jiraservices;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.alnodex.common.git.Util;
import com.alnodex.common.git.blobmanagement.BinaryFileManager;
import com.alnodex.common.git.blobmanagement.JGitAspects;
import com.alnodex.jira.git.exceptions.PluginVersionOlderThan_3_2_Exception;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceManager;
import com.alnodex.jira.git.jiraservices.jobs.JobScheduler;
import com.alnodex.jira.git.jiraservices.migration.AWSCodeCommitMigrationFrom3_4_2_2;
import com.alnodex.jira.git.jiraservices.migration.MigrationFrom2_6_11;
import com.alnodex.jira.git.jiraservices.migration.MigrationFrom3_2;
import com.alnodex.jira.git.jiraservices.migration.MigrationFrom3_4_3;
import com.alnodex.jira.git.jiraservices.migration.MigrationFrom3_7_CacheSettings;
import com.alnodex.jira.git.jiraservices.migration.MigrationFrom4_9_GithubAppProperties_RepoGroups;
import com.alnodex.jira.git.jiraservices.migration.MigrationGitLab9_16_WebLinking;
import com.alnodex.jira.git.jiraservices.migration.MigrationMergeRequests;
import com.alnodex.jira.git.jiraservices.migration.MigrationUpdateRepositoryStateProperty;
import com.alnodex.jira.git.jiraservices.migration.MigrationWebLinkingDiff;
import com.alnodex.jira.git.jiraservices.migration.UniversalMigration;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.async.ClusterInitializer;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.IndexedRevisionsCacheManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.LuceneIndexAccessor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.issue.IssueLinkageManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;
import com.alnodex.jira.git.services.scripting.ScriptService;
import com.alnodex.jira.git.services.webhook.settings.WebHooksManager;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ProxyManager;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.xiplink.jira.git.jql.GitCustomFieldsManager;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class PluginEventsListener implements LifecycleAware, InitializingBean, DisposableBean
{
    private static final Logger log = LoggerFactory.getLogger(PluginEventsListener.class) ;

    private final MultipleGitRepositoryManager multipleGitRepositoryManager ;
    private final EventPublisher               eventPublisher ;
    private final BuildProperties              buildProperties ;
    private final GitCustomFieldsManager       customFieldsManager ;
    private final JobScheduler                 jobScheduler ;
    private final WebHooksManager              webHooksManager;
    private final IssueLinkageManager          issueLinkageManager ;
    private final ReviewManager reviewManager ;
    private final EventServiceManager eventServiceManager ;
    private final GitPluginPermissionManager permissionManager ;
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager ;
    private final RevisionIndexer revisionIndexer ;
    private final ScriptService scriptService ;
    private final ActiveObjects activeObjects ;

    private final MigrationFrom2_6_11 migrationFrom2_6_11_migrateRepositories ;
    private final MigrationFrom3_2 migrationFrom3_2 ;
    private final AWSCodeCommitMigrationFrom3_4_2_2 awsCodeCommitMigrationFrom3_4_2_2 ;

    private final MigrationWebLinkingDiff migrationWebLinkingDiff ;
    private final MigrationFrom3_4_3 migrationFrom3_4_3 ;

    private final MigrationUpdateRepositoryStateProperty migrationUpdateRepositoryStateProperty ;
    private final MigrationMergeRequests migrationMergeRequests ;
    private final MigrationGitLab9_16_WebLinking         migrationGitLab9_16WebLinking ;

    private final MigrationFrom3_7_CacheSettings migrationFrom3_7_CacheSettings;
    private final MigrationFrom4_9_GithubAppProperties_RepoGroups migrationFrom4_9_GithubAppProperties_RepoGroups ;

    private final UniversalMigration migrationUniversal ;
    private final ThreadLocalPermissionManager threadLocalPermissionManager;
    private final LuceneIndexAccessor defaultLuceneIndexAccessor ;
    private final ReindexQueueManager reindexQueueManager ;
    private final ExecutorManager executorManager;
    private final ClusterManager clusterManager ;
    private final ClusterInitializer clusterInitializer ;
    private final JiraUtils jiraUtils;

    private final GlobalSettingsManager globalSettingsManager ;
    private final I18nHelper i18nHelper;
    /**
     * Directory handed to JGitAspects for empty-BLOB handling; computed once in the constructor
     * and never changed.
     */
    private final String baseDir;

    /**
     * Only stores the injected collaborators, apart from computing baseDir and running the upgrade
     * check. The check comes last so the settings manager and migration objects it reads are
     * already assigned, and if it throws, the bean is never created.
     */
    public PluginEventsListener(
            EventPublisher eventPublisher,
            MultipleGitRepositoryManager multipleGitRepositoryManager,
            BuildProperties buildProperties,
            GitCustomFieldsManager customFieldsManager,
            JobScheduler jobScheduler,
            WebHooksManager webHooksManager,
            IssueLinkageManager issueLinkageManager,
            ReviewManager reviewManager,
            EventServiceManager eventServiceManager,
            GitPluginPermissionManager permissionManager,
            IndexedRevisionsCacheManager indexedRevisionsCacheManager,
            RevisionIndexer revisionIndexer,
            ScriptService scriptService,
            ActiveObjects activeObjects,

            MigrationFrom2_6_11 migrationFrom2_6_11,
            MigrationFrom3_2 migrationFrom3_2,
            AWSCodeCommitMigrationFrom3_4_2_2 awsCodeCommitMigrationFrom3_4_2_2,

            MigrationWebLinkingDiff migrationWebLinkingDiff,
            MigrationFrom3_4_3 migrationFrom3_4_3,

            MigrationUpdateRepositoryStateProperty migrationUpdateRepositoryStateProperty,
            MigrationMergeRequests migrationMergeRequests,
            MigrationGitLab9_16_WebLinking migrationGitLab9_16WebLinking,
            MigrationFrom3_7_CacheSettings migrationFrom3_7_CacheSettings,
            MigrationFrom4_9_GithubAppProperties_RepoGroups migrationFrom4_9_GithubAppProperties_RepoGroups,

            UniversalMigration universalMigration,
            ThreadLocalPermissionManager threadLocalPermissionManager,
            LuceneIndexAccessor defaultLuceneIndexAccessor,
            GlobalSettingsManager globalSettingsManager,
            I18nHelper i18nHelper,
            JiraHome jiraHome,
            ReindexQueueManager reindexQueueManager,
            ExecutorManager executorManager,
            ClusterManager clusterManager,
            ClusterInitializer clusterInitializer,
            JiraUtils jiraUtils
    )
    {
        this.globalSettingsManager = globalSettingsManager ;
        this.eventPublisher = eventPublisher ;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager ;
        this.buildProperties = buildProperties ;
        this.customFieldsManager = customFieldsManager ;
        this.jobScheduler = jobScheduler ;
        this.webHooksManager = webHooksManager;
        this.issueLinkageManager = issueLinkageManager ;
        this.reviewManager = reviewManager ;
        this.eventServiceManager = eventServiceManager ;
        this.permissionManager = permissionManager;
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
        this.revisionIndexer = revisionIndexer ;
        this.scriptService = scriptService;
        this.activeObjects = activeObjects;

        this.migrationFrom2_6_11_migrateRepositories = migrationFrom2_6_11 ;
        this.migrationFrom3_2 = migrationFrom3_2 ;
        this.awsCodeCommitMigrationFrom3_4_2_2 = awsCodeCommitMigrationFrom3_4_2_2 ;

        this.migrationWebLinkingDiff = migrationWebLinkingDiff ;
        this.migrationFrom3_4_3 = migrationFrom3_4_3 ;

        this.migrationFrom4_9_GithubAppProperties_RepoGroups = migrationFrom4_9_GithubAppProperties_RepoGroups ;
        this.migrationUpdateRepositoryStateProperty = migrationUpdateRepositoryStateProperty;
        this.migrationMergeRequests  = migrationMergeRequests;
        this.migrationGitLab9_16WebLinking = migrationGitLab9_16WebLinking ;

        this.migrationFrom3_7_CacheSettings = migrationFrom3_7_CacheSettings ;
        this.migrationUniversal = universalMigration ;
        this.threadLocalPermissionManager = threadLocalPermissionManager;
        this.defaultLuceneIndexAccessor = defaultLuceneIndexAccessor ;

        this.i18nHelper = i18nHelper;
        // Always joined with "/" whatever the platform, e.g. a data directory of /var/jira/data
        // and a folder name of git-plugin give /var/jira/data/git-plugin.
        this.baseDir = jiraHome.getDataDirectory().getAbsolutePath() + "/" + buildProperties.getPluginFolderName();
        this.reindexQueueManager = reindexQueueManager ;
        this.executorManager = executorManager;
        this.clusterManager = clusterManager;
        this.clusterInitializer = clusterInitializer ;
        this.jiraUtils = jiraUtils ;

        // check, that user not upgrade from version older, than 3.2
        assertUpgradeFromOldPluginVersion();
    }

    /**
     * Throws when the plugin has been launched before yet the 3.7 cache-settings migration is not
     * marked complete; a first launch always passes, whatever the migration state.
     */
    private void assertUpgradeFromOldPluginVersion()
    {
        if (!globalSettingsManager.isFirstLaunched() && !migrationFrom3_7_CacheSettings.checkMigrationCompleted())
            throw new PluginVersionOlderThan_3_2_Exception() ;
    }

    @SuppressWarnings("UnusedDeclaration")
    @EventListener
    public void onPluginEnableEvent(PluginEnabledEvent event)
    {
        log.debug("onPluginEnableEvent()");
        // The event fires for every plugin in the system, so only this plugin's own key counts as
        // the PLUGIN_ENABLED lifecycle event.
        if (buildProperties.getPluginKey().equals(event.getPlugin().getKey()))
        {
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED) ;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @EventListener
    public void onPluginModuleDisabledEvent(PluginModuleDisabledEvent event)
    {
    }


    @SuppressWarnings("UnusedDeclaration")
    @EventListener
    public void onPluginDisable(PluginDisabledEvent event)
    {
    }


    /**
     * Removes the git fields when this plugin is uninstalled.
     */
    @EventListener
    public void onPluginUninstalledEvent(PluginUninstalledEvent event)
    {
        log.debug("onPluginUninstalledEvent()");
        // Same key filter as on enable, so another plugin being uninstalled leaves the git fields
        // in place.
        if (buildProperties.getPluginKey().equals(event.getPlugin().getKey())) {
            customFieldsManager.removeGitPluginFields();
        }
    }

    @Override
    public void onStart()
    {
        log.debug("onStart()");
        // Records the SAL start; only together with PLUGIN_ENABLED does it trigger the one-time
        // initialization.
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START) ;
    }

    /**
     * Runs the full initialization only on the call that completes the pair of lifecycle events;
     * every earlier or repeated call returns without doing anything. Static settings in
     * JGitAspects, BinaryFileManager, the JGit window cache and the proxy are applied first, and
     * the cluster initializer is started last with initRoutine and startRoutine as its callbacks.
     */
    private void onLifecycleEvent(LifecycleEvent event)
    {
        if ( isLifecycleReady(event) )
        {
            // Blocks until ActiveObjects has a data source and is initialized, or throws, so the
            // steps below run only once the ActiveObjects store is ready.
            waitForAO() ;

            log.warn("INFO: Initialization started");

            // Binary handling through JGitAspects is switched off only for
            // PROCESS_BINARIES_TYPE_KEEP_ALL; any other processing type sets active to true.
            boolean keepBinaries = (GlobalSettingsManager.PROCESS_BINARIES_TYPE_KEEP_ALL == globalSettingsManager.getProcessBinariesType()) ;
            log.info("keepBinaries ? : {}", keepBinaries );
            JGitAspects.active.set(!keepBinaries);

            // Both templates are looked up once here and stored statically in JGitAspects, so a
            // later change of language is not reflected until the next initialization.
            final String emptyContentMessageTemplate = i18nHelper.getText( "binary.file.empty.content.template" );
            final String loadErrorMessageTemplate    = i18nHelper.getText( "binary.file.load.error.template" );
            JGitAspects.setEmptyContentTemplateMessage( emptyContentMessageTemplate );
            JGitAspects.setContentLoadErrorTemplateMessage( loadErrorMessageTemplate );

            log.info("baseDir for empty BLOB file: {}", baseDir);
            JGitAspects.setBaseDir(baseDir);

            // True on a clustered node; stored statically in BinaryFileManager for the rest of the
            // plugin's life.
            boolean isDataCenter = clusterManager.isClustered() ;

            log.info("is DataCenter ? : {}", isDataCenter);
            BinaryFileManager.setIsDataCenter(isDataCenter);

            // Sizes the JGit window cache from the global setting for the maximum number of open
            // pack files.
            JGitUtils.setupJGitWindowCache(globalSettingsManager.getMaxOpenPackFilesCount());

            log.info("INFO: setProxyIfNeeded");
            ProxyManager.setProxyIfNeeded();

            log.info("INFO: loadIndexedRevisionsInfoCache");
            indexedRevisionsCacheManager.loadIndexedRevisionsInfoCache() ;

            log.warn("INFO: loadGitManagersFromDatabase");

            log.info("INFO: recreateGitPluginFieldsIfNeeded");
            customFieldsManager.recreateGitPluginFieldsIfNeeded() ;

            log.info("INFO: installWebHooksIfNeed");
            webHooksManager.installWebHooksIfNeed() ;

            log.info("INFO: registerLinkTypesIfNeed");
            issueLinkageManager.registerLinkTypesIfNeed() ;

            log.info("INFO: initScriptService");
            scriptService.initScriptService();

            log.warn("INFO: Run migrations");
            // Only these two migrations run before the cluster initializer; all the others run
            // from initRoutine and startRoutine.
            migrationFrom2_6_11_migrateRepositories.migrateIfNeeded() ;

            migrationFrom3_7_CacheSettings.migrateIfNeeded();

            log.info("INFO: disableAutoGcOnFetch");
            Util.disableAutoGcOnFetch() ;

            log.info("INFO: registerBaseDispatchers");
            // Registers the dispatchers that do not need repository managers; the remaining ones
            // are activated in startRoutine, after loadGitManagersFromDatabase.
            eventServiceManager.registerBaseAndNotActiveDispatchers();

            log.warn("INFO: Start clusterInitializer");
            // initRoutine and startRoutine are passed as callbacks; when and on which node they
            // run is decided by the cluster initializer.
            clusterInitializer.start( this::initRoutine, this::startRoutine );

            log.info("INFO: Initialization is finished");

        }
    }

    /**
     * Two phases, each ending in a RuntimeException on failure: first wait for a data source, then
     * for ActiveObjects initialization. Worst case is roughly ten minutes for each phase.
     */
    private void waitForAO()
    {
        log.warn("INFO: Waiting for AO");
        // The “moduleMetaData” property of “ActiveObjects” represent a relation between technical modules and AO modules.

        boolean isDataSource = false;
        // Polls up to 600 times, one second apart; an interrupt ends the wait early, and because
        // isDataSource is still false then, the exception below follows.
        for (int count = 0; !isDataSource && count < 600; ++count) {
            isDataSource = activeObjects.moduleMetaData().isDataSourcePresent();
            if (!isDataSource) {
                try {
                    Thread.sleep( 1_000L ); //  Milliseconds
                } catch (InterruptedException ignored) {
                    break ;
                }
            }
        }

        if (!isDataSource)
            throw new RuntimeException("DataSource aren't found");

        boolean isInitialized = false;
        // Up to ten rounds of awaitInitialization with a one-minute limit each; a timeout or
        // execution failure just starts the next round, and only isInitialized ends the loop
        // early.
        for (int count = 0; !isInitialized && count < 10; ++count) {
            try {
                activeObjects.moduleMetaData().awaitInitialization(1, TimeUnit.MINUTES);
                isInitialized = activeObjects.moduleMetaData().isInitialized();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller before giving up, which leads to the
                // exception below.
                Thread.currentThread().interrupt();
                break ;
            } catch (ExecutionException | TimeoutException ignored) {
            }
        }

        if (!isInitialized)
            throw new RuntimeException("ActiveObjects aren't initialized");

    }


    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas and method references that
     * declare them can be passed to ignoreException.
     */
    @FunctionalInterface private static interface RunnableExec { void run() throws Exception ; }

    /**
     * Logs the message with " ..." at info, runs the action and swallows any Exception, logging it
     * at error with the stack trace. For example "INFO: loadGitManagersFromDatabase" logs "INFO:
     * loadGitManagersFromDatabase ..." and, on failure, "INFO: loadGitManagersFromDatabase.
     * FAILED", then returns normally.
     */
    public static void ignoreException( String logMsg, RunnableExec r )
    {
        log.info( "{} ...", logMsg ); try { r.run(); } catch ( Exception ignore )
        { log.error( String.format( "%s. FAILED", logMsg ), ignore ); }
    }


    /**
     * Only the queue cleanup is wrapped by ignoreException; an exception from either migration
     * below is not caught here and ends the routine before the remaining steps.
     */
    public void initRoutine()
    {
        log.warn("INFO: initRoutine is executed");

        ignoreException( "INFO: Clearing reindexing queue", () -> multipleGitRepositoryManager.cleanReindexingQueue( migrationUniversal ));

        log.info( "INFO: migrationFrom4_9_GithubAppProperties_RepoGroups ..." );
        migrationFrom4_9_GithubAppProperties_RepoGroups.migrateIfNeeded();

        log.info( "INFO: migrateRepositoriesGroupName ..." );
        multipleGitRepositoryManager.migrateRepositoriesGroupName( migrationUniversal );

        log.info( "INFO: initRoutine completed" );
    }


    /**
     * Loading managers, activating their dispatchers and fixing the viewer property are each
     * guarded so one failure does not stop the others. The migrations that follow are not guarded,
     * so an exception in one skips every later migration, the reindex queue start, executor
     * prestart and job registration.
     */
    public void startRoutine()
    {
        log.warn("INFO: startRoutine is executed");

        ignoreException( "INFO: loadGitManagersFromDatabase", multipleGitRepositoryManager::loadGitManagersFromDatabase );
        ignoreException( "INFO: registerDispatchersWhoNeedManagers", eventServiceManager::activateDispatchersWhoNeedsManagers );
        ignoreException( "INFO: fixGitViewerEnabledProperty", multipleGitRepositoryManager::fixGitViewerEnabledProperty );

        log.info("INFO: migrationFrom3_2 ...") ;
        migrationFrom3_2.migrateIfNeeded();

        log.info("INFO: migrationFrom3_4_2_2 ...") ;
        awsCodeCommitMigrationFrom3_4_2_2.migrateIfNeeded() ;

        log.info( "INFO: migrationFrom3_4_3 ..." );
        migrationFrom3_4_3.migrateIfNeeded();

        log.info("INFO: migrationWebLinkingDiff ...") ;
        migrationWebLinkingDiff.migrateIfNeeded() ;

        log.info("INFO: migrationUpdateRepositoryStateProperty ...");
        migrationUpdateRepositoryStateProperty.migrateIfNeeded() ;

        log.info("INFO: migrationMergeRequests ...");
        migrationMergeRequests.migrateIfNeeded() ;

        log.info("INFO: migrationGitLab9_16WebLinking ...");
        migrationGitLab9_16WebLinking.migrateIfNeeded() ;

        log.info("INFO: start reindexQueueManager");
        reindexQueueManager.start();
        // after cleanReindexingQueue

        log.info("INFO: start all executors in executorManager");
        // Runs before registerJobs, which is the last step of startup.
        executorManager.prestartCoreTreadsForAllExecutors();

        log.info("INFO: registerJobs");
        jobScheduler.registerJobs();

        log.warn( "INFO: plugin startup completed!" );
    }


    @Override
    public void afterPropertiesSet()
    {
        // Without this registration no @EventListener method is ever called, so PLUGIN_ENABLED is
        // never recorded and initialization never runs.
        eventPublisher.register(this); //Register for events
    }

    /**
     * Runs whether or not initialization ever happened. Cluster initialization is stopped first,
     * event listening is removed, then jobs, caches, dispatchers, indexer, executors, reindex
     * queue, repository managers and the Lucene accessor are shut down in that order, and the
     * proxy, thread-local permissions and binary-file locks are reset. Nothing is caught, so an
     * exception from one step skips all later steps.
     */
    @Override
    public void destroy() throws Exception
    {
        log.debug("onDestroy()");

        log.warn("INFO: before clusterInitializer.destroy");
        clusterInitializer.destroy() ;

        log.warn("INFO: before logPluginDebugInfo");
        this.permissionManager.logPluginDebugInfo();

        // Undoes the proxy setup made by setProxyIfNeeded during initialization.
        ProxyManager.restoreToDefault();
        eventPublisher.unregister(this);

        log.warn("INFO: before unregisterJobs");
        jobScheduler.unregisterJobs();
        log.warn("INFO: after unregisterJobs");

        this.indexedRevisionsCacheManager.flushIndexedRevisionsInfoCache();
        this.eventServiceManager.unregisterDispatchers();

        log.warn("INFO: before revisionIndexer.destroy" );
        this.revisionIndexer.destroy();

        log.warn("INFO: before executorManager.destroyAll");
        executorManager.destroyAll();

        log.warn("INFO: before reindexQueueManager.destroy");
        reindexQueueManager.destroy();

        log.warn("INFO: before multipleGitRepositoryManager.close" );
        multipleGitRepositoryManager.close();

        log.warn("INFO: before defaultLuceneIndexAccessor.close");
        defaultLuceneIndexAccessor.close();

        log.warn("INFO: before threadLocalPermissionManager.reset");
        threadLocalPermissionManager.reset();

        log.warn("INFO: before BinaryFileManager.clearLocks");
        BinaryFileManager.clearLocks() ;

        log.warn("INFO: finished");
    }

// - - - - - - - - - - - - - - - - - - - - - - - Events - - - - - - - - - - - - - - - - - - - - - - - -

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent)
    {
        // Review requests are handled only while the code review feature is enabled; otherwise
        // every issue event is ignored.
        if ( jiraUtils.isCodeReviewFeatureEnabled() )
        {
            long eventTypeId = issueEvent.getEventTypeId();

            // Eight event types qualify; others, such as issue creation or comments, leave review
            // requests untouched.
            if (EventType.ISSUE_GENERICEVENT_ID.equals(eventTypeId) ||
                EventType.ISSUE_UPDATED_ID.equals(eventTypeId) ||
                EventType.ISSUE_CLOSED_ID.equals(eventTypeId) ||
                EventType.ISSUE_DELETED_ID.equals(eventTypeId) ||
                EventType.ISSUE_REOPENED_ID.equals(eventTypeId) ||
                EventType.ISSUE_RESOLVED_ID.equals(eventTypeId) ||
                EventType.ISSUE_WORKSTARTED_ID.equals(eventTypeId) ||
                EventType.ISSUE_WORKSTOPPED_ID.equals(eventTypeId)
            )
            {
                // Close review requests for the issue if required
                reviewManager.closeRequestsForIssueIfRequired(issueEvent.getIssue());
            }
        }
    }


// - - - - - - - - - - - - - - - - - - - - - - Lifecycle - - - - - - - - - - - - - - - - - - - - - - -

    private enum LifecycleEvent { PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START }

    /**
     * Lifecycle events seen so far by this instance; accessed only inside the synchronized
     * isLifecycleReady, which holds the instance lock.
     */
    @GuardedBy("this") private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class) ;

    private synchronized boolean isLifecycleReady(LifecycleEvent event)
    {
        // add returns false for an event already seen, so a repeat can never trigger
        // initialization again. Trace: PLUGIN_ENABLED arrives, add is true but size is 1 of 2,
        // giving false; onStart then adds the second event, size 2 equals the enum's length,
        // giving true once.
        return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length ;
    }

}
