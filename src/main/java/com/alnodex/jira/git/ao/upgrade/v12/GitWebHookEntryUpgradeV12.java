/*
 * Active Objects upgrade task for model version 12: it migrates the WebHookEntry schema so it
 * matches the entity with its ignore-unmatching-webhooks column, then sets that flag to true on
 * every existing row and saves it.
 */
package com.alnodex.jira.git.ao.upgrade.v12;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.WebHookEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Upgrade code to add new flag */
public class GitWebHookEntryUpgradeV12 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(GitWebHookEntryUpgradeV12.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("12");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", currentVersion);
        ao.migrate(WebHookEntry.class);

        long count = 0L;
        for (WebHookEntry webHookEntry : ao.find(WebHookEntry.class)) {
            // Set unconditionally, so every row present at upgrade time ends up with the flag on
            // whatever it held before; the count equals the number of rows.
            webHookEntry.setIgnoreUnmatchingWebhooks(true);
            webHookEntry.save();
            count++;
        }
        _log.info("Migration finished. Successful patched entities: {}", count);
    }
}
