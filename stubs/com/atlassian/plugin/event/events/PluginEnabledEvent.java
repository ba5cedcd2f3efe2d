/* Stand-in for the host API (plug-in event): only what the plug-in calls. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published when a plug-in is enabled. */
public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
