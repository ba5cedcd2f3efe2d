/*
 * Active Objects upgrade task for model version 10: after migrating the GitRepository schema, it
 * copies each repository's GitLab scan query params into its API path, saves the repository and
 * logs the count.
 */
package com.alnodex.jira.git.ao.upgrade.v10;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRepositoryUpgradeV10 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV10.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("10");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is {}", currentVersion);
        ao.migrate(GitRepository.class);

        // copy the GitLab scan query params into the API path of each record
        long count = 0L;
        for (GitRepository repository : ao.find(GitRepository.class)) {
            // Runs for every row, not just GitLab ones, and overwrites any existing API path with
            // the old value, null or empty included.
            repository.setApiPath(repository.getGitLabScanQueryParams());
            repository.save();
            count++;
        }
        _log.info("Migration finished. Successful patched entities: {}", count);
    }
}
