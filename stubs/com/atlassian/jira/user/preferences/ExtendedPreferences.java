/* Stand-in for the host API (preferences of a user): only what the plug-in calls. */
package com.atlassian.jira.user.preferences;

public interface ExtendedPreferences {
    boolean containsValue(String key);

    boolean getBoolean(String key);

    String getText(String key);
}
