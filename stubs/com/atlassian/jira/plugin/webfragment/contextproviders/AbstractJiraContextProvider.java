/* Stand-in for the host API (base of web panel context providers): only what the plug-in calls. */
package com.atlassian.jira.plugin.webfragment.contextproviders;

import java.util.Map;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.ContextProvider;

/**
 * Takes the user and the helper from the "user" and "helper" entries of the context (the user of
 * the authentication context when there is none) and hands them to the subclass.
 */
public abstract class AbstractJiraContextProvider implements ContextProvider {
    public AbstractJiraContextProvider() {
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        Object user = context.get("user");
        ApplicationUser applicationUser = user instanceof ApplicationUser ? (ApplicationUser) user
                : ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        Object helper = context.get("helper");
        JiraHelper jiraHelper = helper instanceof JiraHelper ? (JiraHelper) helper : new JiraHelper(context);
        return getContextMap(applicationUser, jiraHelper);
    }

    public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
