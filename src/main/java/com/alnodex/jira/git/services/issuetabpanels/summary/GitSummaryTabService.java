/*
 * Builds the roll-up summary action for an issue from revision entries already fetched, the
 * current user and the tab's module descriptor.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;

import java.util.List;

public interface GitSummaryTabService {

    GitSummaryAction createSummaryAction(
        Issue issue,
        ApplicationUser currentUser,
        List<RevisionInfoNoCommit> logEntries,
        IssueTabPanelModuleDescriptor descriptor
    );
}
