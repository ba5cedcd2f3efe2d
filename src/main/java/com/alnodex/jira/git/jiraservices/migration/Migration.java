/*
 * Contract for a migration step that does its work only when that work has not been completed yet.
 */
package com.alnodex.jira.git.jiraservices.migration;

public interface Migration
{
    void migrateIfNeeded();
}
