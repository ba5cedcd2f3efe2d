/* Stand-in for the host API (plug-in registry): only what the plug-in calls. */
package com.atlassian.plugin;

/** Finds installed plug-ins. */
public interface PluginAccessor {
    /** @return the plug-in with that key, or null if none is installed */
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);
}
