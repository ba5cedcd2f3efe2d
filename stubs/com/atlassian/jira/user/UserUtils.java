/* Stand-in for the host API (user look-ups): only what the plug-in calls. */
package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

public final class UserUtils {
    private UserUtils() {
    }

    public static UserManager getUserManager() {
        return ComponentAccessor.getComponent(UserManager.class);
    }

    /** The user with that user name, or null. */
    public static ApplicationUser getUser(String userName) {
        return getUserManager().getUserByName(userName);
    }
}
