/* Stand-in for the host API (user conversions): only what the plug-in calls. */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    /** The users of the stand-in host are application users themselves; null stays null. */
    public static ApplicationUser from(User user) {
        if (user == null || user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }
        throw new IllegalArgumentException("Not a user of this host: " + user);
    }
}
