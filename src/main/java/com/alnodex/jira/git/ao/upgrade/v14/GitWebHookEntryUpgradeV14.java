/*
 * Upgrades stored web hook entries to model version 14. It migrates the WebHookEntry table schema,
 * then walks every existing row, sets its sleeping time to 0 and saves it, and logs how many rows
 * were saved. The migration has to run before the rows are read so that the current columns exist.
 */
package com.alnodex.jira.git.ao.upgrade.v14;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.WebHookEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitWebHookEntryUpgradeV14 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(GitWebHookEntryUpgradeV14.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("14");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", current);

        // Apply DB schema modifications
        ao.migrate(WebHookEntry.class);

        // Update values for existing entities
        long count = 0;
        for (WebHookEntry webHookEntry : ao.find(WebHookEntry.class)) {
            webHookEntry.setSleepingTime(0);
            webHookEntry.save();
            // The count equals the number of rows saved, which is 0 for an empty table.
            count++;
        }

        _log.info("Migration finished. Successful patched entities: {}", count);
    }

}
