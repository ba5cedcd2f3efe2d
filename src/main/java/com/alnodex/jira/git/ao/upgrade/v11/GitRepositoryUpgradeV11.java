/*
 * Active Objects upgrade task for model version 11: it migrates the GitRepository schema, then
 * sets the folder depth to 1 on each FILESPACE repository and saves it.
 */
package com.alnodex.jira.git.ao.upgrade.v11;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.services.integration.IntegrationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRepositoryUpgradeV11 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV11.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("11");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", currentVersion);
        ao.migrate(GitRepository.class);

        // set folder depth 1 for every filespace repository
        long count = 0L;
        for (GitRepository repository : ao.find(GitRepository.class)) {
            // Only FILESPACE rows are changed, saved and counted, and all others keep their folder
            // depth; with five repositories of which two are FILESPACE, the log reports 2.
            if (repository.getIntegrationType() == IntegrationType.FILESPACE) {
                repository.setFolderDepth(1);
                repository.save();
                count++;
            }
        }
        _log.info("Migration finished. Successful patched entities: {}", count);
    }
}
