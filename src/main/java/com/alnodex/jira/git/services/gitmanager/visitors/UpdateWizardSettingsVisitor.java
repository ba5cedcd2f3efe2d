/*
 * Copies three wizard settings (require-user-PAT, smart commits and sources diff view) onto a
 * repository, or onto an aggregated manager and then each repository it holds, firing an update
 * event for each manager.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

public class UpdateWizardSettingsVisitor implements Visitor {
    private final EventService eventService;
    private final boolean requireUserPat;
    private final boolean isSmartCommitsEnabled;
    private final boolean isSourcesDiffViewEnabled;

    public UpdateWizardSettingsVisitor(EventService eventService, boolean requireUserPat, boolean isSmartCommitsEnabled, boolean isSourcesDiffViewEnabled) {
        this.eventService = eventService;
        this.requireUserPat = requireUserPat;
        this.isSmartCommitsEnabled = isSmartCommitsEnabled;
        this.isSourcesDiffViewEnabled = isSourcesDiffViewEnabled;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        updateSettings(gitManager);
    }

    @Override
    public void visit(SubGitManager gitManager) {
        updateSettings(gitManager);
    }

    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) {
        updateSettings(aggregatedGitManager);
        // The parent is set and its event fired before any repository is visited; every repository
        // receives the same three values.
        aggregatedGitManager.getRepositories().forEach(repo -> repo.accept(this));
    }

    /**
     * Public and usable on any GitManager directly. It sets all three flags unconditionally, then
     * fires the one-argument Event.update.
     */
    public void updateSettings(GitManager gitManager) {
        gitManager.setRequireUserPat(this.requireUserPat);
        gitManager.setSmartCommitsEnabled(this.isSmartCommitsEnabled);
        gitManager.setSourcesDiffViewEnabled(this.isSourcesDiffViewEnabled);

        eventService.fireEvent(Event.update(gitManager.getId()));
    }
}
