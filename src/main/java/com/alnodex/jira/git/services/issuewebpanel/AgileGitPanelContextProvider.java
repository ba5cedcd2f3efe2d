/*
 * Supplies the template context for the agile git panel by turning the plugin context's user into
 * an ApplicationUser and handing all data gathering to DevelopmentPanelProvider. It therefore
 * returns the same infoJson and panelNum entries that the issue web panel's provider returns.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

/**
 * ContextProvider for AgileGitPanel. Collect some shared data.
 */
public class AgileGitPanelContextProvider implements ContextProvider {

    private final DevelopmentPanelProvider developmentPanelProvider;

    public AgileGitPanelContextProvider(DevelopmentPanelProvider developmentPanelProvider) {
        this.developmentPanelProvider = developmentPanelProvider;
    }

    public void init(final Map<String, String> params) { }

    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        return developmentPanelProvider.getContextMap(user, jiraHelper.getContextParams());
    }

    /**
     * Reads the JiraHelper under "helper" and the user under "user". The user may arrive as a
     * Crowd User, which ApplicationUsers.from converts, or already as an ApplicationUser, which
     * the ClassCastException branch picks up.
     */
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        JiraHelper jiraHelper = (JiraHelper) context.get("helper");
        Object userObj = context.get("user");
        ApplicationUser user = null;
        try {
            User theUser = (User) userObj;
            user = ApplicationUsers.from(theUser);
        } catch (ClassCastException ex) {
            user = (ApplicationUser) userObj;
        }
        
        return getContextMap(user, jiraHelper);
    }
}
