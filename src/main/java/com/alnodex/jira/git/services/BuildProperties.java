package com.alnodex.jira.git.services;

/**
 * The names the plugin is built and installed under: its key (the one in the plugin descriptor),
 * the complete keys of its web resources and the folder under the data directory that holds its files.
 */
public class BuildProperties {

    private static final String PLUGIN_KEY = "com.alnodex.jira.git";
    private static final String PLUGIN_FOLDER_NAME = "git-plugin";

    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    /**
     * @param resourceKey key of a web-resource module, e.g. "wr-configuration"
     * @return the complete key "pluginKey:resourceKey"
     */
    public String getPluginResourceKey(String resourceKey) {
        return PLUGIN_KEY + ":" + resourceKey;
    }

    /**
     * For example "git-plugin", giving "&lt;data dir&gt;/git-plugin".
     */
    public String getPluginFolderName() {
        return PLUGIN_FOLDER_NAME;
    }
}
