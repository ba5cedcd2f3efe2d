/*
 * Plugs the issue web panel into Jira's context-provider base class, which supplies the current
 * user and JiraHelper. The context map is built entirely by DevelopmentPanelProvider from the
 * helper's context parameters, so both panel providers share one data path.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public class IssueWebPanelContextProvider extends AbstractJiraContextProvider {

    private final DevelopmentPanelProvider developmentPanelProvider;

    public IssueWebPanelContextProvider(DevelopmentPanelProvider developmentPanelProvider) {
        this.developmentPanelProvider = developmentPanelProvider;
    }

    public Map getContextMap(final ApplicationUser user, JiraHelper jiraHelper) {
        return developmentPanelProvider.getContextMap(user, jiraHelper.getContextParams());
    }
}
