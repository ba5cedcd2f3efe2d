/*
 * One-time migration that lowers the global maximum open pack files setting to 16, but only when
 * it still holds the old default of 32. A value set to anything else is kept. It always reports
 * success, so it is marked complete after its first run.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

public class MigrationFrom2_19 extends AbstractMigration
{
    private static final int PREVIOUS_DEFAULT_VALUE = 32;

    private final GlobalSettingsManager globalSettingsManager;

    public MigrationFrom2_19(JiraPropertySetFactory jiraPropertySetFactory, ClusterLockManager clusterLockService, GlobalSettingsManager globalSettingsManager)
    {
        super(jiraPropertySetFactory, clusterLockService);

        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    protected String getMigrationKey()
    {
        return "git-plugin.migrated.default.max.open.pack.files.count";
    }

    @Override
    protected String getMigrationName()
    {
        return "\u0421hange default meaning of max open pack files count from 32 to 16";
    }

    @Override
    protected boolean doMigration()
    {
        Integer gcJobMaxPackFilesCount = globalSettingsManager.getMaxOpenPackFilesCount();
        // Example: a stored 32 becomes 16, while a stored 64 or 16 stays unchanged.
        if (gcJobMaxPackFilesCount == PREVIOUS_DEFAULT_VALUE)
        {
            globalSettingsManager.setMaxOpenPackFilesCount(16);
        }

        return true;
    }
}
