/*
 * Handles REINDEX_TRIGGERED events. It reads the repository id, operation flags, tag flag, reindex
 * id and optional flag from the event parameters, then gets this repository's git manager from the
 * node manager, loading it first if it is absent. The manager is passed to the revision indexer.
 * If no git manager can be obtained, the status for the reindex id becomes NOT_INDEXED and
 * indexing is skipped.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.alnodex.jira.git.exceptions.internal.InternalNoSuchRepoException;
import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatch event REINDEX_TRIGGERED event.
 */
public class ReindexTriggeredDispatcher extends DispatcherWithManager {
    private final Logger log = LoggerFactory.getLogger(ReindexTriggeredDispatcher.class);

    private final RevisionIndexer revisionIndexer;
    private final RepositoryStatusManager repositoryStatusManager;

    public ReindexTriggeredDispatcher(RevisionIndexer revisionIndexer, RepositoryStatusManager repositoryStatusManager) {
        this.revisionIndexer = revisionIndexer;
        this.repositoryStatusManager = repositoryStatusManager;
    }

    @Override
    public void handleEvent(Event event, MultipleGitRepositoryManagerForClusterNode manager) {
        //input parameters
        final Integer repoId = (Integer) event.getParams().get("repoId");
        // Unboxing to primitives means a missing operationFlags, tagsChanged or isOptional
        // parameter throws a NullPointerException out of handleEvent.
        final int operationFlags = (Integer) event.getParams().get("operationFlags");
        final boolean tagsChanged = (Boolean) event.getParams().get("tagsChanged");
        final String reindexId = (String) event.getParams().get("reindexId");
        final boolean isReindexOptional = (Boolean) event.getParams().get("isOptional");

        log.debug("EVENT. Repository Id to re-index: {}", repoId);

        // A loaded manager is reused; loading is tried only when the lookup returns null.
        SingleGitManager singleGitManager = manager.getSingleGitManager(repoId);
        if (singleGitManager == null) {
            safeLoadGitManager(repoId, manager, isReindexOptional);

            // if repository could not be loaded, mark it as not indexed and skip it
            singleGitManager = manager.getSingleGitManager(repoId);
            if (singleGitManager == null) {
                log.info("ReindexTriggeredDispatcher: GitManager is NULL for repoId={}", repoId);
                // Status is keyed by reindexId, not by repoId.
                repositoryStatusManager.setRepositoryStatus(reindexId, RepositoryStatus.Type.NOT_INDEXED);
                return;
            }
        }

        //reindex this repository
        revisionIndexer.updateIndex(reindexId, singleGitManager, null, operationFlags, false, tagsChanged, true);
    }

    /**
     * Example: if the repository does not exist and isOptional is true, the exception is
     * swallowed, the second lookup returns null, and the status becomes NOT_INDEXED. If isOptional
     * is false, the exception leaves handleEvent and no status is set.
     */
    private void safeLoadGitManager(int repoId, MultipleGitRepositoryManagerForClusterNode manager, boolean isReindexOptional){
        try {
            // Load repository if needed
            manager.loadGitManager(repoId);
        } catch (InternalNoSuchRepoException ex) {
            // Only InternalNoSuchRepoException is filtered by the optional flag; any other
            // exception propagates either way.
            if (!isReindexOptional){
                throw ex;
            }
        }
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.REINDEX_TRIGGERED;
    }
}
