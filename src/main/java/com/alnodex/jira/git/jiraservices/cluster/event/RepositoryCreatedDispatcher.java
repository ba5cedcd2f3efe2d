/*
 * Handles REPOSITORY_CREATED by loading the git manager for the event's repository id into the
 * node manager; any failure, errors included, is logged and not passed to the caller.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatch REPOSITORY_CREATED event.
 */
public class RepositoryCreatedDispatcher extends DispatcherWithManager {
    private final Logger log = LoggerFactory.getLogger(RepositoryCreatedDispatcher.class);

    public RepositoryCreatedDispatcher() {
    }

    @Override
    public void handleEvent(Event event, MultipleGitRepositoryManagerForClusterNode manager) {
        // Catching Throwable keeps load failures from leaving handleEvent.
        try {
            log.debug("Starting repository created event dispatcher");

            // The cast is unchecked; a missing parameter yields null, which is passed straight to
            // loadGitManager.
            Integer repoId = (Integer) event.getParams().get("repoId");

            log.debug("Repository Id to create index: {}", repoId);

            manager.loadGitManager(repoId); // Load repository if needed
            log.debug("finished repository created event dispatcher");
        } catch (Throwable e) {
            log.error("Error indexing new repo: {}", e.getMessage(), e);
        }
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.REPOSITORY_CREATED;
    }
}
