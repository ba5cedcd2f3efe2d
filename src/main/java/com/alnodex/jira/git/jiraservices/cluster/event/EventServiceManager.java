/*
 * Registers this node's event dispatchers with the service from the factory, in two phases.
 * registerBaseAndNotActiveDispatchers builds the dispatchers and registers them all in one call,
 * keeping aside the four that take a repository manager. activateDispatchersWhoNeedsManagers later
 * looks up the cluster-node repository manager, hands it to those four, and activates the tag and
 * reindex-queue wrappers. The register call must come before the activate call, and
 * unregisterDispatchers removes the registrations through the same service.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.services.async.ClusterInitializer;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsResetter;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.tags.TagsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class enables or disables event services
 */
public class EventServiceManager {

    /**
     * Queried through getService() on every register and unregister call; the service is not
     * cached in this class.
     */
    private final EventServiceFactory eventServiceFactory;

    private final GlobalSettingsResetter globalSettingsResetter;

    private final ClusterInitializer clusterInitializer;

    /**
     * Wrapped so it can be registered during the first phase and activated only in the second.
     */
    private final DispatcherWithActivation reindexQueueManager;

    private final RepositoryStatusManager repositoryStatusManager;

    /**
     * Wrapped for the same two-phase start-up as reindexQueueManager.
     */
    private final DispatcherWithActivation tagsManager;

    private final ProjectMappingManager projectMappingManager;

    /**
     * Filled by registerBaseAndNotActiveDispatchers and read by
     * activateDispatchersWhoNeedsManagers. Each register call appends, so calling it twice lists
     * the four dispatchers twice and enableManager then runs twice on each.
     */
    private final List<DispatcherWithManager> dispatchersToBeEnabled = new ArrayList<>();


    public EventServiceManager(EventServiceFactory eventServiceFactory, GlobalSettingsResetter globalSettingsResetter, ClusterInitializer clusterInitializer,
                               ReindexQueueManager reindexQueueManager, RepositoryStatusManager repositoryStatusManager, TagsManager tagsManager,
                               ProjectMappingManager projectMappingManager) {
        this.eventServiceFactory = eventServiceFactory;
        this.globalSettingsResetter = globalSettingsResetter;
        this.clusterInitializer = clusterInitializer;
        this.repositoryStatusManager = repositoryStatusManager;
        this.projectMappingManager = projectMappingManager;
        // The wrappers are built once here, so the objects that get registered are the same ones
        // that are activated later.
        this.reindexQueueManager = new DispatcherWithActivation(reindexQueueManager);
        this.tagsManager = new DispatcherWithActivation(tagsManager);
    }

    public void unregisterDispatchers() {
        eventServiceFactory.getService().unregisterDispatchers();
    }

    public void registerBaseAndNotActiveDispatchers() {
        ConfigurationChangedDispatcher configurationChangedDispatcher = new ConfigurationChangedDispatcher(globalSettingsResetter);
        ResetCachesDispatcher resetCachesDispatcher = new ResetCachesDispatcher(projectMappingManager);

        // Fetched from OSGi at registration time; one instance is shared by the reindex and
        // removal dispatchers.
        RevisionIndexer indexer = ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexer.class);

        ReindexTriggeredDispatcher reindexTriggeredDispatcher = new ReindexTriggeredDispatcher(indexer, repositoryStatusManager);
        RepositoryRemovedDispatcher repositoryRemovedDispatcher = new RepositoryRemovedDispatcher(indexer);
        RepositoryCreatedDispatcher repositoryCreatedDispatcher = new RepositoryCreatedDispatcher();
        RepositoryUpdatedDispatcher repositoryUpdatedDispatcher = new RepositoryUpdatedDispatcher(projectMappingManager);


        // Only these four are given the manager later. The configuration, reset-caches,
        // cluster-initializer and wrapper dispatchers are not in the list.
        dispatchersToBeEnabled.addAll(Arrays.asList(reindexTriggeredDispatcher, repositoryRemovedDispatcher,
                repositoryCreatedDispatcher, repositoryUpdatedDispatcher));

        // Nine dispatchers go in a single call, so the four manager-based ones are registered
        // before any manager has been handed to them.
        eventServiceFactory.getService().registerDispatchers(
                configurationChangedDispatcher,
                resetCachesDispatcher,
                clusterInitializer,
                reindexTriggeredDispatcher,
                repositoryRemovedDispatcher,
                repositoryCreatedDispatcher,
                repositoryUpdatedDispatcher,
                reindexQueueManager,
                tagsManager
        );
    }

    public void activateDispatchersWhoNeedsManagers() {
        // Looked up at activation time. If nothing was registered first, the list is empty and
        // only the two wrappers get activated.
        MultipleGitRepositoryManagerForClusterNode manager = ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManagerForClusterNode.class);
        dispatchersToBeEnabled.stream().forEach(iManager -> iManager.enableManager(manager));
        // The wrappers are activated only after every listed dispatcher has received the manager.
        tagsManager.activate();
        reindexQueueManager.activate();
    }

}
