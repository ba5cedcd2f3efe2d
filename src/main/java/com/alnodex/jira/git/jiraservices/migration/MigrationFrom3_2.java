/*
 * One-time migration that reclassifies GitLab Server repositories as the legacy GitLab Server type
 * when their getPat() value is empty. It walks every manager from the multi-repository manager and
 * changes only those that match both conditions. Any repository that throws is logged and skipped.
 * It always returns true, so it is marked complete after one pass even if some repositories
 * failed.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.integration.IntegrationType;

import java.util.Collection;

public class MigrationFrom3_2 extends AbstractMigration
{
    private final MultipleGitRepositoryManager multiManager;

    public MigrationFrom3_2(
            JiraPropertySetFactory jiraPropertySetFactory,
            ClusterLockManager clusterLockService,
            MultipleGitRepositoryManager multiManager)
    {
        super(jiraPropertySetFactory, clusterLockService);

        this.multiManager = multiManager;
    }

    @Override
    protected String getMigrationKey()
    {
        return "git-plugin.migrated.repository.gitlab.legacy";
    }

    @Override
    protected String getMigrationName()
    {
        return "Set GitLab Legacy type";
    }

    @Override
    protected boolean doMigration()
    {
        Collection<GitManager> repositories = multiManager.getGitManagerList();

        for (GitManager repo : repositories)
        {
            try
            {
                log.debug("Migrating GitLab Legacy for repository {} (repoId: {})", repo.getDisplayName(), repo.getId());

                // Calling equals on the constant avoids a null-pointer exception when a repository
                // has no integration type.
                if (IntegrationType.GITLAB_SERVER.equals(repo.getIntegrationType()))
                {
                    // If getPat() returned null, isEmpty would throw, and the catch below would
                    // log and skip that repository.
                    if (repo.getPat().isEmpty())
                    {
                        repo.setIntegrationType(IntegrationType.GITLAB_SERVER_LEGACY);
                    }
                }
            }
            catch (Throwable ex)
            {
                // A failure in one repository does not stop the loop over the rest.
                log.error("Failed to migrate GitLab Legacy for repository {} (repoId: {})", repo.getDisplayName(), repo.getId());
            }
        }

        return true;
    }
}
