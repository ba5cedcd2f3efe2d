/* Stand-in for the host API (authentication context): only what the plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    I18nHelper getI18nHelper();
}
