/*
 * Copies the stored GC job run interval into the combined GC-and-revision-validation interval
 * setting, under its own migration key. The old setting is read and left as it is.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

public class MigrationFrom2_11_5 extends AbstractMigration {

    private final GlobalSettingsManager globalSettingsManager;

    public MigrationFrom2_11_5(JiraPropertySetFactory jiraPropertySetFactory,
                               ClusterLockManager clusterLockService,
                               GlobalSettingsManager globalSettingsManager) {
        super(jiraPropertySetFactory, clusterLockService);
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.gc.job.run.interval.renamed.to.gc.job.and.revision.validation.run.interval";
    }

    @Override
    protected String getMigrationName() {
        return "Move GC job interval value to new named setting 'gc_job_and_revision_validation_run_interval'";
    }

    @Override
    protected boolean doMigration() {
        Integer gcJobRunInterval = globalSettingsManager.getGcJobRunInterval();

        // Only a positive interval is copied, so zero or a negative value leaves the new setting
        // untouched. For example, 0 skips the copy and 30 stores 30L.
        if (gcJobRunInterval > 0) {
            // The new setter takes a long, so the Integer is widened with longValue.
            globalSettingsManager.setGcAndRevisionValidationJobRunInterval(gcJobRunInterval.longValue());
        }

        return true;
    }
}
