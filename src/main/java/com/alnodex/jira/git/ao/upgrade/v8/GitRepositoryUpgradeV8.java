/*
 * The model version 8 task runs the version 6 logic unchanged, reporting version 8 and wrapping
 * super.upgrade in start and finish log lines. Because the version 6 code catches every Throwable,
 * the finish line is logged even after a failed run.
 */
package com.alnodex.jira.git.ao.upgrade.v8;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.upgrade.v6.GitRepositoryUpgradeV6;

/**
 * Runs the same migration as version 6 under model version 8.
 */
public class GitRepositoryUpgradeV8 extends GitRepositoryUpgradeV6
{
    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("8");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao)
    {
        _log.info("Started migration patch V8, which is equal to V6. Current version in database is "
                + current.toString());
        super.upgrade(current, ao);
        _log.info("Migration V8 finished.");
    }
}
