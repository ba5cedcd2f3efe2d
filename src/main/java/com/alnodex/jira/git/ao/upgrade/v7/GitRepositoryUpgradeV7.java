/*
 * An upgrade task for model version 7 that migrates the GitRepository table and then sets
 * limitGitData to false on every row, saving and counting each one. There is no filter and no
 * catch, so an exception from find or save leaves upgrade and stops the remaining rows.
 */
package com.alnodex.jira.git.ao.upgrade.v7;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.GitRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the "limitGitData" field to false for every repository.
 */
public class GitRepositoryUpgradeV7 implements ActiveObjectsUpgradeTask
{
    private static final Logger _log = LoggerFactory.getLogger(GitRepositoryUpgradeV7.class);

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("7");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao)
    {
        _log.info("Started migration patch. Current version in database is {}", current);
        // Runs before the loop so the entity's fields match the table when the setter and save
        // run.
        ao.migrate(GitRepository.class);
        long count = 0L;
        for (GitRepository repository : ao.find(GitRepository.class))
        {
            // Overwrites whatever value the row held, including one already false.
            repository.setLimitGitData(false);
            repository.save();
            count++;
            _log.info("limitGitData has been set to 'false' for the repo: id = {}", repository.getID());
        }
        _log.info("Migration finished. Successful patched entities: {}", count);
    }
}
