/*
 * Migration whose only effect is to delete the legacy last.repo.id property. It reverses the usual
 * marker logic: the migration counts as complete once that key is absent, and the step that marks
 * completion removes the key. doMigration does no work and always succeeds, so the first run that
 * finds the key simply deletes it.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;

public class MigrationFrom2_6_11 extends AbstractMigration
{
    public static final int MIGRATION_MAX_REPOS_NUMBER = 10000;

    public MigrationFrom2_6_11(
            JiraPropertySetFactory jiraPropertySetFactory,
            ClusterLockManager lockManager)
    {
        super(jiraPropertySetFactory, lockManager);
    }

    @Override
    protected String getMigrationKey()
    {
        return "last.repo.id";
    }

    @Override
    protected String getMigrationName()
    {
        return "Move repositories from PropertySet to AO";
    }

    // the migration is pending while the legacy key is still present
    @Override
    protected boolean checkMigrationCompleted()
    {
        return !pluginProperties.exists("last.repo.id");
    }

    @Override
    protected void markMigrationCompleted()
    {
        // Removing the key is what makes checkMigrationCompleted return true on every later call.
        pluginProperties.remove("last.repo.id");
    }

    @Override
    protected boolean doMigration()
    {
        return true;
    }
}
