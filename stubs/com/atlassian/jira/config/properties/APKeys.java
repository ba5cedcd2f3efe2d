/* Stand-in for the host API (application property keys): only what the plug-in calls. */
package com.atlassian.jira.config.properties;

public interface APKeys {
    /** Key of the base URL of the host. */
    String JIRA_BASEURL = "jira.baseurl";
}
