/*
 * Propagates a GitHub App suspended flag through an aggregated manager and its repositories. Only
 * the aggregated manager stores the flag. Every visited manager, the parent first and then each
 * repository handed this visitor through accept, fires an update event, and is also queued for
 * reindex when the flag is false.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

public class UpdateGithubAppInstallationSuspendedVisitor implements Visitor {
    private final EventService eventService;
    private final ReindexQueueManager reindexQueueManager;
    private final boolean suspended;
    public UpdateGithubAppInstallationSuspendedVisitor(EventService eventService, ReindexQueueManager reindexQueueManager, boolean suspended) {
        this.eventService = eventService;
        this.reindexQueueManager = reindexQueueManager;
        this.suspended = suspended;
    }

    @Override
    public void visit(SingleGitManager singleGitManager) {
        updateWhenUnsuspended(singleGitManager.getId());
    }

    @Override
    public void visit(SubGitManager subGitManager) {
        updateWhenUnsuspended(subGitManager.getId());
    }


    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) {
        // The flag is stored before any child is visited, so the parent already holds the new
        // value while its repositories are processed.
        aggregatedGitManager.setGithubAppSuspended(this.suspended);
        updateWhenUnsuspended(aggregatedGitManager.getId());
        aggregatedGitManager.getRepositories().forEach(r -> r.accept(this));
    }

    private void updateWhenUnsuspended(Integer repoId) {
        // Reindex is queued only on unsuspension; suspending only fires the event.
        if (!suspended) {
            reindexQueueManager.putToQueueReindex(repoId, 0, ReindexSource.REPOSITORY_UPDATE, 24);
        }
        eventService.fireEvent(Event.update(repoId, true));
    }
}
