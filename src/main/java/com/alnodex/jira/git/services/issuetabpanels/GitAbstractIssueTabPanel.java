/*
 * The base class for the plugin's issue tab panels. showPanel and getActions each run the subclass
 * hook, gijShowPanel or gijGetActions, inside isolatedCache of the ThreadLocalPermissionManager.
 * Subclasses therefore implement the hooks rather than overriding those two methods. The class
 * also gives subclasses every current and historical key of an issue through IssueManagerWrapper,
 * and i18n text lookup through the panel descriptor.
 */
package com.alnodex.jira.git.services.issuetabpanels;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.alnodex.jira.git.services.issue.IssueManagerWrapper;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;
import com.alnodex.jira.git.utils.JiraUtils;

import java.util.Collection;

public abstract class GitAbstractIssueTabPanel extends AbstractIssueTabPanel2 {

	private final ChangeHistoryManager historyManager;
    private final IssueManager issueManager;

    protected final JiraUtils jiraUtils;

    private ThreadLocalPermissionManager threadPermissionManager;

    public GitAbstractIssueTabPanel(
    		ChangeHistoryManager historyManager, IssueManager issueManager, JiraUtils jiraUtils,
    		ThreadLocalPermissionManager threadLocalPermissionManager
    		) {
    	this.historyManager = historyManager;
    	this.issueManager = issueManager;
    	this.jiraUtils = jiraUtils;
    	this.threadPermissionManager = threadLocalPermissionManager;
    }

    /**
     * The result includes old keys from the change history, so data recorded under an issue's
     * previous key can still be matched.
     */
    protected Collection<String> getIssueKeys(Issue issue) {
    	return IssueManagerWrapper.getAllIssueKeysWithHistory(issueManager, historyManager, issue);
    }

    protected String getText(String key) {
    	// Resolves the key with the i18n bean of this panel's module descriptor.
    	return descriptor().getI18nBean().getText(key);
    }

    @Override
	public ShowPanelReply showPanel(ShowPanelRequest request) {
		// The lambda defers the subclass call until isolatedCache runs it.
		return threadPermissionManager.isolatedCache(() -> gijShowPanel(request));
    }

    protected abstract ShowPanelReply gijShowPanel(ShowPanelRequest request);

    @Override
	public GetActionsReply getActions(GetActionsRequest request) {
    	return threadPermissionManager.isolatedCache(() -> gijGetActions(request));
    }

    protected abstract GetActionsReply gijGetActions(GetActionsRequest request);

}
