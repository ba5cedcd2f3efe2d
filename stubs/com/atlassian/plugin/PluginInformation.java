/* Stand-in for the host API (plug-in information): only what the plug-in calls. */
package com.atlassian.plugin;

/** What a plug-in says about itself. */
public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
