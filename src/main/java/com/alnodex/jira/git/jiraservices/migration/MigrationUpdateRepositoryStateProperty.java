/*
 * Sets the state of Git managers that have no state yet to INITIALIZED. It reads the
 * half-initialized list from the multi-repository manager and handles each entry in its own try
 * block. States that are already set are left as they are, so running it again changes nothing.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.props.GProperties;

import java.util.Collection;

public class MigrationUpdateRepositoryStateProperty extends AbstractMigration {

    /**
     * This value is both stored and written into the log messages.
     */
    private static final GProperties.State INITIALIZED_STATE = GProperties.State.INITIALIZED;

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;

    public MigrationUpdateRepositoryStateProperty(JiraPropertySetFactory jiraPropertySetFactory,
                                                  ClusterLockManager clusterLockService,
                                                  MultipleGitRepositoryManager multipleGitRepositoryManager) {
        super(jiraPropertySetFactory, clusterLockService);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.repository.state.property";
    }

    @Override
    protected String getMigrationName() {
        return "Sets the 'state' property to INITIALIZED for the existing repositories";
    }

    @Override
    protected boolean doMigration() {
        try {
            // Only the half-initialized list is read, not the full manager list.
            Collection<GitManager> gitManagers = multipleGitRepositoryManager.getHalfInitializedGitManagerList();
            for (GitManager gitManager : gitManagers) {
                // updateRepositoryState catches its own exceptions, so one repository's failure
                // does not stop the loop.
                updateRepositoryState(gitManager);
            }
            // True even if some repositories could not be updated. Only a failure outside the
            // per-repository catch, such as fetching the list, gives false.
            return true;
        } catch (Throwable throwable) {
            log.error("Failed to update 'state' flag for the existing repositories", throwable);
            return false;
        }
    }

    private void updateRepositoryState(GitManager gitManager) {
        try {
            // Only a null state is replaced. A repository that is already in any state keeps that
            // state.
            if (gitManager.getState() == null) {
                log.warn("Marked the repository with id = {} as {}", gitManager.getId(), INITIALIZED_STATE);
                gitManager.setState(INITIALIZED_STATE);
            }
        } catch (Exception ex) {
            log.warn("Could not set 'state' flag to {} for repository with id = {}",
                    INITIALIZED_STATE, gitManager.getId(), ex);
        }
    }
}
