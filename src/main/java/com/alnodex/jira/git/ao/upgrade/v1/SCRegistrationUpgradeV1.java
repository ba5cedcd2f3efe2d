/*
 * Active Objects upgrade task for model version 1: it brings the SCRegistration table in line with
 * the entity, then reads every registration and saves it with no field changed, logging how many
 * were written.
 */
package com.alnodex.jira.git.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.SCRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task v1: creates table for {@link com.alnodex.jira.git.ao.model.SCRegistration}
 */
public class SCRegistrationUpgradeV1 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(SCRegistrationUpgradeV1.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", currentVersion);
        // Migrating first makes the schema match the entity before any row is read or saved
        // through it.
        ao.migrate(SCRegistration.class);

        // call entities save method for each record
        long count = 0L;
        for (SCRegistration registration : ao.find(SCRegistration.class)) {
            registration.save();
            count++;
        }
        _log.info("Migration finished. Successful patched entities: {}", count);
    }
}
