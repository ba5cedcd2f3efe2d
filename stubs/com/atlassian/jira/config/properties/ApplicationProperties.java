/* Stand-in for the host API (application properties): only what the plug-in calls. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
