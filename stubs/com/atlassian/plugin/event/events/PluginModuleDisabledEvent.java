/* Stand-in for the host API (plug-in event): only what the plug-in calls. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published when a module of a plug-in is disabled. */
public class PluginModuleDisabledEvent {
    private final Plugin plugin;

    public PluginModuleDisabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
