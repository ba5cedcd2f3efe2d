/*
 * Keys for extra audit attributes; JiraAuditManager.audit turns each map entry into an
 * AuditAttribute named by this label with the entry's value.
 */
package com.alnodex.jira.git.jiraservices.compatibility;

public enum AuditableAttribute {

    COMMIT_HASH("Commit hash"),
    DISPLAY_NAME("Display name"),
    FIELD_NAME("Field name"),
    ID("ID"),
    NAME("Name"),
    REPOSITORY_URL("Repository URL"),
    REPOSITORY_FOLDER_REMOVED("Repository folder removed"),
    SOURCE("Source");

    private final String name;

    AuditableAttribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
