/* Stand-in for the host API (notification schemes): only what the plug-in calls. */
package com.atlassian.jira.notification;

import java.util.Collection;
import com.atlassian.jira.event.issue.IssueEvent;

public interface NotificationSchemeManager {
    Collection<NotificationRecipient> getRecipients(IssueEvent event);
}
