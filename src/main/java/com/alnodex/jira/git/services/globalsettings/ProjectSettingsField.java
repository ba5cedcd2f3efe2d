/*
 * Lists three project setting flags, each paired with the string name returned by getName.
 */
package com.alnodex.jira.git.services.globalsettings;

/**
 * Enumerates the boolean fields of the project settings.
 */
public enum ProjectSettingsField {

    SHOW_CODE_REVIEW_ISSUE_TAB("showCodeReviewIssueTab"),
    SHOW_COMMITS_ISSUE_TAB("showCommitsIssueTab"),
    SHOW_ROLL_UP_ISSUE_TAB("showRollUpIssueTab");

    private final String name;

    private ProjectSettingsField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
