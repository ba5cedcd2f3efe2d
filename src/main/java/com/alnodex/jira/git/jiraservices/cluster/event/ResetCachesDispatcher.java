/*
 * Handles RESET_CACHES by resetting the project mapping cache; it ignores the event's contents and
 * logs any failure. It implements Dispatcher directly rather than DispatcherWithManager, so it is
 * never handed a repository manager.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatch RESET_CACHES events.
 */
public class ResetCachesDispatcher implements Dispatcher {
    private final Logger log = LoggerFactory.getLogger(ResetCachesDispatcher.class);
    private final ProjectMappingManager projectMappingManager;

    public ResetCachesDispatcher(ProjectMappingManager projectMappingManager) {
        this.projectMappingManager = projectMappingManager;
    }

    @Override
    public void handleEvent(Event event) {
        // Catching Throwable keeps a failed reset from leaving handleEvent.
        try {
            log.debug("Starting reset caches event dispatcher");
            projectMappingManager.reset();
            log.debug("Starting reset caches eventdispatcher");
        } catch (Throwable e) {
            log.error("Error repository reset: {}", e.getMessage(), e);
        }
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.RESET_CACHES;
    }
}
