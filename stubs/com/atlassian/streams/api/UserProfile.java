/* Stand-in for the host API (activity author profile): only what the plug-in calls. */
package com.atlassian.streams.api;

/** The author of an activity. */
public class UserProfile {
    private final String username;
    private final String fullName;

    public UserProfile(String username, String fullName) {
        this.username = username;
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }
}
