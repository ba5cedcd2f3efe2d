/*
 * Sets the disabled flag on a repository, or on an aggregated manager and every repository it
 * holds, then recomputes active state, writes an audit entry and fires an update event whose
 * second argument is isUpdateOptional. The three-argument constructor uses false for that
 * argument. Sub managers take the single-manager path through the cast.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

public class UpdateIsDisabledVisitor implements Visitor {
    private final boolean isDisabled;
    private final AuditManager auditManager;
    private final EventService eventService;
    private final boolean isUpdateOptional;

    public UpdateIsDisabledVisitor(boolean isDisabled, AuditManager auditManager, EventService eventService) {
        this(isDisabled, auditManager, eventService, false);
    }

    public UpdateIsDisabledVisitor(boolean isDisabled, AuditManager auditManager, EventService eventService, boolean isUpdateOptional) {
        this.isDisabled = isDisabled;
        this.auditManager = auditManager;
        this.eventService = eventService;
        this.isUpdateOptional = isUpdateOptional;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        // The prior value is read before setDisabled so the audit gets both states; they are
        // passed negated as enabled flags, so disabling an enabled repository audits (true,
        // false).
        boolean oldIsDisabled = gitManager.isDisabled();
        gitManager.setDisabled(isDisabled);
        gitManager.initActiveState();
        auditManager.auditRepositoryEnableStateUpdated(gitManager, !oldIsDisabled, !isDisabled);
        eventService.fireEvent(Event.update(gitManager.getId(), isUpdateOptional));
    }

    @Override
    public void visit(AggregatedGitManager gitManager) {
        boolean oldIsDisabled = gitManager.isDisabled();
        gitManager.setDisabled(isDisabled);
        auditManager.auditRepositoryEnableStateUpdated(gitManager, !oldIsDisabled, !isDisabled);
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            singleGitManager.accept(this);
        }
        // This runs only after the loop; if it ran before, the child repositories would still hold
        // their old disabled flag at that point.
        gitManager.initActiveState();
        eventService.fireEvent(Event.update(gitManager.getId(), isUpdateOptional));
    }

    @Override
    public void visit(SubGitManager gitManager) {
        visit((SingleGitManager) gitManager);
    }
}
