/*
 * Pushes a GitHub App installation id to an aggregated manager and then hands this visitor to each
 * of its repositories. The aggregated manager receives installationId, is queued for reindex when
 * that id is non-null, and fires an update event. Each single or sub repository instead has its
 * installation set to null and fires an update event without being queued for reindex.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

public class UpdateGithubAppInstallationIdVisitor implements Visitor {
    private final EventService eventService;
    private final ReindexQueueManager reindexQueueManager;
    private final Integer installationId;
    public UpdateGithubAppInstallationIdVisitor(EventService eventService, ReindexQueueManager reindexQueueManager, Integer installationId) {
        this.eventService = eventService;
        this.reindexQueueManager = reindexQueueManager;
        this.installationId = installationId;
    }

    @Override
    public void visit(SingleGitManager singleGitManager) {
        singleGitManager.updateGithubAppInstallation(null);
        eventService.fireEvent(Event.update(singleGitManager.getId(), true));
    }

    @Override
    public void visit(SubGitManager subGitManager) {
        // The cast selects the SingleGitManager overload at compile time, so sub repositories are
        // also set to null rather than given installationId.
        visit((SingleGitManager) subGitManager);
    }


    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) {
        updateInstallationInfo(aggregatedGitManager);
        aggregatedGitManager.getRepositories().forEach(r -> r.accept(this));
    }

    private void updateInstallationInfo(GitManager gitManager) {
        gitManager.updateGithubAppInstallation(installationId);
        // A null installationId clears the installation on the parent without queueing a reindex;
        // the event still fires.
        if (null != installationId) {
            reindexQueueManager.putToQueueReindex(gitManager.getId(), 0, ReindexSource.REPOSITORY_UPDATE, 24);
        }
        eventService.fireEvent(Event.update(gitManager.getId(), true));
    }
}
