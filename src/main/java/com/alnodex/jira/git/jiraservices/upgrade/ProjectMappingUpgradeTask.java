package com.alnodex.jira.git.jiraservices.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Project repository mapping upgrade task. Converts project association parameter from empty list of projects to
 * associate to all projects.
 *
 */
public class ProjectMappingUpgradeTask implements PluginUpgradeTask {
    private static Logger log = Logger.getLogger(ProjectMappingUpgradeTask.class);

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final ProjectMappingManager projectMappingManager;
    private final BuildProperties buildProperties;

    public ProjectMappingUpgradeTask(MultipleGitRepositoryManager multipleGitRepositoryManager,
                                     ProjectMappingManager projectMappingManager,
                                     BuildProperties buildProperties) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.projectMappingManager = projectMappingManager;
        this.buildProperties = buildProperties;
    }

    /**
     * Gets the build number of the upgrade.
     *
     * @return the build number of the upgrade
     */
    @Override
    public int getBuildNumber() {
        // SAL runs an upgrade task only when its build number is above the build number stored for
        // the plugin, so this value decides whether the task runs again.
        return 1;
    }

    /**
     * Gets the short description of the upgrade task.
     * This is only a short description. No need to give too many details.
     *
     * @return the description of the upgrade
     */
    @Override
    public String getShortDescription() {
        return "Converts empty associations to 'associate to All' setting";
    }

    /**
     * Executes upgrade.
     *
     * @return always null
     */
    @Override
    public Collection<Message> doUpgrade() {
        log.info(">>>>>>>>>>>>>>>>Running project mapping upgrade task...");

        // Repositories whose isGitViewerEnabled is exactly true are left alone. A null result
        // counts as not enabled.
        for (GitManager gitManager : multipleGitRepositoryManager.getGitManagerList()) {
            // A null mapping is treated the same as an empty one below.
            Set<Long> projects = projectMappingManager.getMappingProjectsForRepository(gitManager.getId());
            // if project mapping is used
            if (!Boolean.TRUE.equals(gitManager.isGitViewerEnabled())) {
                // and list of projects is empty
                if (projects == null || projects.isEmpty()) {
                    // then treat as if "Associate to All" is set
                    gitManager.setGlobal(true);
                }
            }
        }
        // No messages are returned, so the repositories switched to global are not reported to the
        // caller.
        return null;
    }

    /**
     * Gets plugin key that belongs to this upgrade task.
     *
     * @return a {@link String} that represents the plugin key that this upgrade task is for.
     */
    @Override
    public String getPluginKey() {
        return buildProperties.getPluginKey();
    }
}
