/*
 * Lowers the stored branch and tag cache sizes to their defaults when they are larger, then asks
 * the resetter to reconfigure the plugin components so the new values are used. Sizes at or below
 * the default are not changed. The reconfigure call runs even when neither size was changed.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.jiraservices.cluster.event.ConfigurationEventData;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsResetter;

public class MigrationFrom3_7_CacheSettings extends AbstractMigration {

    private final GlobalSettingsManager globalSettingsManager;
    private final GlobalSettingsResetter globalSettingsResetter;

    public MigrationFrom3_7_CacheSettings(JiraPropertySetFactory jiraPropertySetFactory,
                                          ClusterLockManager clusterLockService,
                                          GlobalSettingsManager globalSettingsManager,
                                          GlobalSettingsResetter globalSettingsResetter) {
        super(jiraPropertySetFactory, clusterLockService);
        this.globalSettingsManager = globalSettingsManager;
        this.globalSettingsResetter = globalSettingsResetter;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.general.settings.cache.size";
    }

    @Override
    protected String getMigrationName() {
        return "Resets the general settings cache sizes to avoid OutOfMemory errors";
    }

    /**
     * This override only delegates to the base implementation, so it behaves exactly like the
     * inherited method.
     */
    @Override
    public boolean checkMigrationCompleted() {
        return super.checkMigrationCompleted();
    }

    @Override
    protected boolean doMigration() {
        try {
            int branchCacheSize = globalSettingsManager.getDefaultBranchCacheSize();
            // Only shrinks, never grows. With a default of 1000, a stored 5000 becomes 1000, while
            // a stored 500 stays 500.
            if (globalSettingsManager.getBranchCacheSize() > branchCacheSize) {
                log.info("Update the branch cache size to {}", branchCacheSize);
                globalSettingsManager.setBranchCacheSize(branchCacheSize);
            }

            // The tag size follows the same rule as the branch size and is checked independently
            // of it.
            int tagCacheSize = globalSettingsManager.getDefaultTagCacheSize();
            if (globalSettingsManager.getTagCacheSize() > tagCacheSize) {
                log.info("Update the tag cache size to {}", tagCacheSize);
                globalSettingsManager.setTagCacheSize(tagCacheSize);
            }

            // A fresh, empty ConfigurationEventData is passed because this call is not a response
            // to any configuration event.
            globalSettingsResetter.reconfigurePluginComponents(true, new ConfigurationEventData());
            return true;
        } catch (Throwable throwable) {
            log.error("Failed to update cache size settings", throwable);
            return false;
        }
    }
}
