/* Stand-in for the host API (user): only what the plug-in calls. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    Long getId();

    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();
}
