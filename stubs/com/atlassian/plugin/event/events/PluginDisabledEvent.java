/* Stand-in for the host API (plug-in event): only what the plug-in calls. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published when a plug-in is disabled. */
public class PluginDisabledEvent {
    private final Plugin plugin;

    public PluginDisabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
