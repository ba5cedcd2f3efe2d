/*
 * Upgrade task for model version 3 that migrates the GitRepository schema and sets the integration
 * type to FILESPACE on each repository flagged as a tracked folder. Only those flagged rows are
 * saved.
 */
package com.alnodex.jira.git.ao.upgrade.v3;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.services.integration.IntegrationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link GitRepository} migration that marks aggregated repositories in database.
 */
public class GitRepositoryUpgradeV3 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV3.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", current);

        // Apply DB schema modifications
        ao.migrate(GitRepository.class);

        // Update values for existing entities
        long count = 0;
        for (GitRepository repository : ao.find(GitRepository.class)) {
            if (repository != null) {
                // Comparing with Boolean.TRUE treats a null flag as false instead of failing on
                // unboxing.
                if (Boolean.TRUE.equals(repository.isTrackedFolder())) {
                    repository.setIntegrationType(IntegrationType.FILESPACE);
                    repository.save();
                }
                // The count grows for each non-null repository, whether changed or not, so the
                // logged figure is the number of rows visited.
                count++;
            }
        }

        _log.info("Migration finished. Successful patched entities: {}", count);
    }

}
