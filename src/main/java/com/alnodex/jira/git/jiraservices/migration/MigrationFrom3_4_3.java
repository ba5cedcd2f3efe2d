/*
 * Turns on the ref-spec-changes flag, shown in the logs as 'Clone and index changes', for every
 * Git manager the multi-repository manager lists. The base class gets the property-set factory and
 * the cluster lock manager. This class supplies the migration key, a readable name and the work
 * done in doMigration.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;

import java.util.Collection;

public class MigrationFrom3_4_3 extends AbstractMigration {

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;

    public MigrationFrom3_4_3(JiraPropertySetFactory jiraPropertySetFactory,
                              ClusterLockManager clusterLockService,
                              MultipleGitRepositoryManager multipleGitRepositoryManager) {
        super(jiraPropertySetFactory, clusterLockService);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.repository.preserve.ref.spec.changes";
    }

    @Override
    protected String getMigrationName() {
        return "Sets 'Clone and index changes' flag to true to save backward compatibility";
    }

    @Override
    protected boolean doMigration() {
        try {
            // The list is read once; managers added after this call are not visited.
            Collection<GitManager> gitManagers = multipleGitRepositoryManager.getGitManagerList();
            for (GitManager gitManager : gitManagers) {
                // Each manager has its own try block, so one failing repository is logged as a
                // warning and the loop goes on to the next.
                try {
                    log.warn("Going to set 'Clone and index changes' flag to true " +
                            "for repository with id = {}", gitManager.getId());
                    gitManager.setRefSpecChanges(true);
                } catch (Exception ex) {
                    log.warn("Could not set 'Clone and index changes' flag to true " +
                            "for repository with id = {}", gitManager.getId(), ex);
                }
            }
            // True is returned even if some repositories failed in the inner catch. Only a
            // Throwable that escapes it makes the result false: an Error, or an exception from
            // getGitManagerList itself.
            return true;
        } catch (Throwable throwable) {
            log.error("Failed to set 'Clone and index changes' flag to true to save backward compatibility",
                    throwable);
            return false;
        }
    }

}
