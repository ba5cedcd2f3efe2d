/* Stand-in for the host API (web fragment condition of the user profile page): only what the plug-in uses. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/** Shows a fragment of a profile page only on the logged-in user's own profile (context key "profileUser"). */
public class UserIsTheLoggedInUserCondition implements Condition {

    private final JiraAuthenticationContext authenticationContext;

    public UserIsTheLoggedInUserCondition(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Object profileUser = context.get("profileUser");
        return profileUser != null && profileUser.equals(authenticationContext.getLoggedInUser());
    }
}
