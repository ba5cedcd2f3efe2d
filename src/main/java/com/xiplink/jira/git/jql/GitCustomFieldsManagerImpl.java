package com.xiplink.jira.git.jql;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin defines no custom field, so there is no field to create or remove: both calls only
 * log that.
 */
public class GitCustomFieldsManagerImpl implements GitCustomFieldsManager {
    private static final Logger log = LoggerFactory.getLogger(GitCustomFieldsManagerImpl.class);

    @Override
    public void recreateGitPluginFieldsIfNeeded() {
        log.debug("No git plugin custom fields to recreate");
    }

    @Override
    public void removeGitPluginFields() {
        log.debug("No git plugin custom fields to remove");
    }
}
