/*
 * Handles REPOSITORY_UPDATED by resetting the project mapping cache and then reloading the
 * repository's git manager, passing the event's optional flag through; any failure is logged and
 * not passed on.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatch REPOSITORY_UPDATED events.
 */
public class RepositoryUpdatedDispatcher extends DispatcherWithManager {
    private final Logger log = LoggerFactory.getLogger(RepositoryUpdatedDispatcher.class);

    private final ProjectMappingManager projectMappingManager;

    public RepositoryUpdatedDispatcher(ProjectMappingManager projectMappingManager) {
        this.projectMappingManager = projectMappingManager;
    }

    @Override
    public void handleEvent(Event event, MultipleGitRepositoryManagerForClusterNode manager) {

        try {
            log.debug("Starting Git repository update event dispatcher");

            Integer repoId = (Integer) event.getParams().get("repoId");
            // A missing isOptional parameter throws a NullPointerException on unboxing; it is
            // caught below, so neither the reset nor the reload runs.
            final boolean isUpdateOptional = (Boolean) event.getParams().get("isOptional");
            // The reset comes before the reload; if the reset throws, the reload is skipped.
            projectMappingManager.reset();

            manager.reloadGitManager(repoId, isUpdateOptional);
            log.debug("finished Git repository update event dispatcher");
        } catch (Throwable e) {
            log.error("Error in update repo event: {}", e.getMessage(), e);
        }
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.REPOSITORY_UPDATED;
    }
}
