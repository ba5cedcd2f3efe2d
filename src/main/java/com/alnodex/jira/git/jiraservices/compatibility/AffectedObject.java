/*
 * Name and type string pairs for the affected object of an audit event. JiraAuditManager.audit
 * attaches an affected object only when both strings are non-null.
 */
package com.alnodex.jira.git.jiraservices.compatibility;

public class AffectedObject {

    public static final String COMMIT_NAME = "Commit";
    public static final String COMMIT_TYPE = "Commit";

    public static final String GIT_REPOSITORY_NAME = "Git repository";
    public static final String GIT_REPOSITORY_TYPE = "Git repository";

    public static final String GIT_INTEGRATION_NAME = "Git integration";
    public static final String GIT_INTEGRATION_TYPE = "Git integration";
}
