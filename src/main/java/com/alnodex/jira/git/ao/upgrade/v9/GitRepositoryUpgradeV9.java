/*
 * An upgrade task for model version 9 that migrates the GitRepository table, then visits every
 * row. For each row whose integration type IntegrationType.isPrivateGitLab accepts, it sets
 * gitLabScanQueryParams to "membership=true", saves it and counts it. All other rows are left
 * unchanged, and nothing is caught, so an exception ends the run.
 */
package com.alnodex.jira.git.ao.upgrade.v9;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.services.integration.IntegrationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the default value for the GitLab scan query params field
 * of repositories with a private GitLab integration.
 */
public class GitRepositoryUpgradeV9 implements ActiveObjectsUpgradeTask
{
    private static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV9.class);

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("9");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao)
    {
        _log.info("Started migration patch. Current version in database is {}", current);
        ao.migrate(GitRepository.class);
        long count = 0L;
        for (GitRepository repository : ao.find(GitRepository.class))
        {
            // The decision rests entirely on this static helper applied to the row's own
            // integration type.
            if (IntegrationType.isPrivateGitLab(repository.getIntegrationType()))
            {
                // Replaces any value already stored, not only an empty one.
                repository.setGitLabScanQueryParams("membership=true");
                repository.save();
                count++;
                _log.info("gitLabScanQueryParams has been set for the repo: id = {}", repository.getID());
            }
        }
        _log.info("Migration finished. Successful patched entities: {}", count);
    }
}
