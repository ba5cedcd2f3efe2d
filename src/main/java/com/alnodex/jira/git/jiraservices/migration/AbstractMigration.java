/*
 * Base class that runs each migration under a cluster-wide lock and records completion so that
 * later calls skip it. migrateIfNeeded takes the lock, checks a completion marker in the plugin
 * property set, and runs doMigration. It writes the marker only when doMigration returns true, so
 * a false result or any Throwable leaves the migration to be tried on the next call. Subclasses
 * supply the key, a display name and the work, and may override how completion is checked and
 * recorded.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.opensymphony.module.propertyset.PropertySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration from one version to another
 */
public abstract class AbstractMigration implements Migration
{
    protected static final Logger log = LoggerFactory.getLogger(AbstractMigration.class);

    private final ClusterLock migrationLock;
    protected final JiraPropertySetFactory jiraPropertySetFactory;
    protected PropertySet pluginProperties;

    public AbstractMigration
    (
        JiraPropertySetFactory jiraPropertySetFactory,
        ClusterLockManager clusterLockService
    )
    {
        this.jiraPropertySetFactory = jiraPropertySetFactory;
        // Built once per instance and shared by the completion check and the marker.
        this.pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git");

        // The lock is named after the concrete class, so different migrations do not block each
        // other, while two nodes cannot run the same migration at once.
        migrationLock = clusterLockService.getLock(this.getClass().getName() + ".lock");
    }

    protected abstract String getMigrationKey();

    protected abstract String getMigrationName();

    protected abstract boolean doMigration();

    protected boolean checkMigrationCompleted()
    {
        // Only whether the key exists matters, not the value stored under it.
        return pluginProperties.exists(getMigrationKey());
    }

    protected void markMigrationCompleted()
    {
        pluginProperties.setBoolean(getMigrationKey(), true);
    }

    @Override
    public void migrateIfNeeded()
    {
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually acquired.
        migrationLock.lock();
        try
        {
            if (checkMigrationCompleted())
                return;

            log.info("Started migration task: {}", getMigrationName());
            boolean result = doMigration();
            if (result)
            {
                markMigrationCompleted();
                log.info("Finished migration task: {}", getMigrationName());
            }
            else
            {
                log.info("Migration task is not performed: {}", getMigrationName());
            }
        }
        catch(Throwable ex)
        {
            // Any Throwable is logged and swallowed, so a failing migration never reaches the
            // caller and stays unmarked.
            log.error("Failed to migrate: {}", getMigrationName(), ex);
        }
        finally
        {
            migrationLock.unlock();
        }
    }
}
