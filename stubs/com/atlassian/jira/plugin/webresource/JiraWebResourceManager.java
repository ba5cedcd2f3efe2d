/* Stand-in for the host API (web resource manager): only what the plug-in calls. */
package com.atlassian.jira.plugin.webresource;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;

public interface JiraWebResourceManager extends WebResourceManager {
    String getStaticPluginResource(String moduleKey, String resourceName, UrlMode urlMode);
}
