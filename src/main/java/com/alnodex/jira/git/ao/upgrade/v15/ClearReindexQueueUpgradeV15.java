/*
 * Upgrade task for model version 15 that empties the reindex queue log and then the reindex queue.
 * Each table is first migrated to the current schema and then cleared by a delete that has no
 * filter criterion. Nothing is counted; only the start and end messages are logged.
 */
package com.alnodex.jira.git.ao.upgrade.v15;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.ao.model.ReindexQueueLogEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearReindexQueueUpgradeV15 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(ClearReindexQueueUpgradeV15.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("15");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", current);

        // Clear queue log
        ao.migrate(ReindexQueueLogEntity.class);
        // A null criterion gives the delete no where clause, so every row of the table is removed.
        ao.deleteWithSQL(ReindexQueueLogEntity.class, null);

        // Clear queue
        ao.migrate(ReindexQueueEntity.class);
        ao.deleteWithSQL(ReindexQueueEntity.class, null);

        _log.info("Migration finished.");
    }
}
