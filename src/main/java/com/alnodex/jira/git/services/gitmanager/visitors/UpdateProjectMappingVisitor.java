/*
 * Replaces the Jira project restriction of a repository, and for an aggregated manager of the
 * parent and then each of its repositories, with the same projectIds, gitViewerEnabled and global
 * values. For each manager the change is audited first, then the mapping is stored, the two flags
 * are set and an update event fires. A null projectIds turns every visit into a no-op.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.audit.AuditManagerImpl;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.props.GProperties;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UpdateProjectMappingVisitor implements Visitor {
    private final ProjectMappingManager projectMappingManager;
    private final EventService eventService;
    private final boolean isGitViewerEnabled;
    private final boolean isGlobal;
    private final Collection<Long> projectIds;
    private final AuditManager auditManager;

    public UpdateProjectMappingVisitor(ProjectMappingManager projectMappingManager, EventService eventService, boolean isGitViewerEnabled, boolean isGlobal, Collection<Long> projectIds, AuditManager auditManager) {
        this.projectMappingManager = projectMappingManager;
        this.eventService = eventService;
        this.isGitViewerEnabled = isGitViewerEnabled;
        this.isGlobal = isGlobal;
        this.projectIds = projectIds;
        this.auditManager = auditManager;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        updateProjectMapping(gitManager);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) {
        updateProjectMapping(gitManager);
        // The parent is updated before its repositories, and each repository receives the same
        // values through accept.
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            singleGitManager.accept(this);
        }
    }

    @Override
    public void visit(SubGitManager gitManager) {
        updateProjectMapping(gitManager);
    }

    private void updateProjectMapping(GitManager gitManager) {
        // Null means no mapping was supplied: no audit, no flag change and no event. An empty
        // collection is applied as given.
        if (projectIds != null) {
            // Auditing must come before the mapping and flags are written because it compares the
            // stored values with the new ones; afterwards both sides would match and no change
            // would be logged.
            auditChanges(gitManager, isGitViewerEnabled, isGlobal, projectIds);
            projectMappingManager.setMappingProjectsForRepository(gitManager.getId(), projectIds);

            gitManager.setGitViewerEnabled(isGitViewerEnabled);
            gitManager.setGlobal(isGlobal);
            eventService.fireEvent(Event.update(gitManager.getId()));
        }
    }

    private void auditChanges(GitManager gitManager, boolean isGitViewerEnabled, boolean isGlobal, Collection<Long> projectIds) {
        // Only repositories in the INITIALIZED state are audited; others are updated without audit
        // entries.
        if (gitManager != null && GProperties.State.INITIALIZED.equals(gitManager.getState())) {
            // The two flag audits are issued whether or not the value changed; any filtering of
            // unchanged values is left to auditRepositoryFieldChanged.
            auditManager.auditRepositoryFieldChanged(gitManager.getEntity(),
                    gitManager.isGitViewerEnabled(), isGitViewerEnabled, "gitViewerEnabled");

            auditManager.auditRepositoryFieldChanged(gitManager.getEntity(),
                    gitManager.isGlobal(), isGlobal, "global");

                // Added and removed ids are set differences against the stored mapping: old {1, 2}
                // and new {2, 3} audit 3 as added and 1 as removed, while identical sets log
                // neither.
                Set<Long> oldProjectIds = projectMappingManager.getMappingProjectsForRepository(gitManager.getId());

                // Copies are made so neither projectIds nor the stored set is modified by
                // removeAll.
                Set<Long> addedProjectIds = new HashSet<>(projectIds);
                addedProjectIds.removeAll(oldProjectIds);
                if (!addedProjectIds.isEmpty())
                    auditManager.auditRepositoryFieldChanged(gitManager.getEntity(),
                            "", AuditManagerImpl.adjustProjectIdsOutput(addedProjectIds),
                            "Restrict to Jira projects: added project ids");

                Set<Long> removedProjectIds = new HashSet<>(oldProjectIds);
                removedProjectIds.removeAll(projectIds);
                if (!removedProjectIds.isEmpty())
                    auditManager.auditRepositoryFieldChanged(gitManager.getEntity(),
                            AuditManagerImpl.adjustProjectIdsOutput(removedProjectIds), "",
                            "Restrict to Jira projects: removed project ids");
        }
    }
}
