/* Stand-in for the host API (recipient of an issue notification): only what the plug-in calls. */
package com.atlassian.jira.notification;

import com.atlassian.jira.user.ApplicationUser;

public class NotificationRecipient {
    private final ApplicationUser user;

    public NotificationRecipient(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
