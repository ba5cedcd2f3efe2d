/* Stand-in for the host API (feature flags): only what the plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

public interface FeatureManager {
    boolean isEnabledForUser(ApplicationUser user, String featureKey);
}
