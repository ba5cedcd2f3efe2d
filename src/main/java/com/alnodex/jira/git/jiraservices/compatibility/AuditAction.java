/*
 * Audit actions, each holding the label that JiraAuditManager.audit places in the AuditType next
 * to a fixed category, coverage area and coverage level. That method reads only the label through
 * getAction, never the constant name. Changing a label therefore changes how every later event of
 * that action is recorded, while renaming a constant does not.
 */
package com.alnodex.jira.git.jiraservices.compatibility;

public enum AuditAction {

    COMMIT_ISSUES_CHANGED("Commit issues changed"),
    GENERAL_SETTINGS_FIELD_UPDATED("General settings field updated"),
    INTEGRATION_ENABLE_STATE_UPDATED("Integration enable state updated"),
    INTEGRATION_FIELD_UPDATED("Integration field updated"),
    INTEGRATION_CREATED("Integration created"),
    INTEGRATION_REMOVED("Integration removed"),
    INTEGRATION_RESET_INDEX("Integration reset index"),
    REPOSITORY_ENABLE_STATE_UPDATED("Repository enable state updated"),
    REPOSITORY_FIELD_UPDATED("Repository field updated"),
    REPOSITORY_CREATED("Repository created"),
    REPOSITORY_REMOVED("Repository removed"),
    REPOSITORY_REINDEXED("Repository re-indexed"),
    REPOSITORY_RESET_INDEX("Repository reset index"),
    SSH_KEY_ADDED("SSH key added"),
    SSH_KEY_REMOVED("SSH key removed"),
    SSH_KEY_ASSOCIATION_ADDED("SSH key association added"),
    SSH_KEY_ASSOCIATION_REMOVED("SSH key association removed"),
    WEB_HOOK_FIELD_UPDATED("Webhook field updated"),
    WEB_HOOK_ENABLE_STATE_UPDATED("Webhook enable state updated"),
    BULK_CHANGE_EXPORT("Bulk change export"),
    BULK_CHANGE_IMPORT("Bulk change import"),
    ;

    /**
     * Free-text label shown as the action of the audit event; set once per constant and never
     * changed.
     */
    private final String action;

    AuditAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
