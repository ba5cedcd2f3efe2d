/*
 * Handles REPOSITORY_REMOVED by deleting the revision index entries for the event's repository id
 * and then removing its git manager from the node manager; any failure is logged and not passed
 * on.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatch REPOSITORY_REMOVED events.
 */
public class RepositoryRemovedDispatcher extends DispatcherWithManager {
    private final Logger log = LoggerFactory.getLogger(RepositoryRemovedDispatcher.class);

    /**
     * Not final, but it is assigned only in the constructor.
     */
    private RevisionIndexer revisionIndexer;

    public RepositoryRemovedDispatcher(RevisionIndexer revisionIndexer) {
        this.revisionIndexer = revisionIndexer;
    }

    @Override
    public void handleEvent(Event event, MultipleGitRepositoryManagerForClusterNode manager) {
        try {
            log.debug("Starting Git repository removal event dispatcher");

            Integer repoId = (Integer) event.getParams().get("repoId");

            log.debug("Repository Id to remove indexes: {}", repoId);

            // Both steps share one try block, so if removing the index entries throws,
            // removeGitManager is skipped and the git manager stays loaded.
            revisionIndexer.removeEntries(repoId);
            manager.removeGitManager(repoId);
            log.debug("finished Git repository removal event dispatcher");
        } catch (Throwable e) {
            log.error("Error indexing changes: {}", e.getMessage(), e);
        }
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.REPOSITORY_REMOVED;
    }
}
