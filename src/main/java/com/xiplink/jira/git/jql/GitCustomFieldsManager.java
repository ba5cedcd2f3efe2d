package com.xiplink.jira.git.jql;

/**
 * The custom fields the plugin adds to the host: recreated at start, removed on uninstall.
 */
public interface GitCustomFieldsManager {

    /**
     * Creates the plugin's custom fields that are missing.
     */
    void recreateGitPluginFieldsIfNeeded();

    /**
     * Removes the plugin's custom fields.
     */
    void removeGitPluginFields();
}
