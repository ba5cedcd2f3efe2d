/* Stand-in for the host API (user history): only what the plug-in calls. */
package com.atlassian.jira.user;

import java.util.List;

public interface UserHistoryManager {
    void addItemToHistory(UserHistoryItem.Type type, ApplicationUser user, String entityId);

    List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user);
}
