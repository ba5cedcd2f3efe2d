/*
 * Coverage level of an audited action; JiraAuditManager maps BASE to the library's BASE and any
 * other value, null included, to FULL.
 */
package com.alnodex.jira.git.jiraservices.compatibility;

public enum AuditCoverageLevel {
    BASE,
    FULL
}
