/* Stand-in for the host API (installed plug-in): only what the plug-in calls. */
package com.atlassian.plugin;

/** A plug-in installed in the host. */
public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
