/* Stand-in for the host API (web resource inclusion): only what the plug-in calls. */
package com.atlassian.plugin.webresource;

/** Collects the web resources the page being rendered needs. */
public interface WebResourceManager {
    /** @param moduleCompleteKey the key of a web resource module, "pluginKey:moduleKey" */
    void requireResource(String moduleCompleteKey);
}
