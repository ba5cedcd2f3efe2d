/*
 * Decides whether the issue git details panel is displayed. The global code-source panel setting
 * must be TRUE, the current user needs read access to the context's project, and the project must
 * have mapped repositories. The checks run in that order and stop at the first failure, so the
 * repository lookup happens only for users with read access.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.web.Condition;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Map;

/**
 * Condition for showing or not panel.
 */
public class IssueGitDetailsCondition implements Condition {

    private final MultipleGitRepositoryManager gitRepositoryManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GlobalSettingsManager globalSettingsManager;
    public IssueGitDetailsCondition(MultipleGitRepositoryManager gitRepositoryManager,
                                    GitPluginPermissionManager gitPluginPermissionManager,
                                    GlobalSettingsManager globalSettingsManager) {
        this.gitRepositoryManager = gitRepositoryManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.globalSettingsManager = globalSettingsManager;
    }

    public void init(java.util.Map<String, String> stringStringMap) {}

    public boolean shouldDisplay(Map<String, Object> map) {
        // The project comes from the "project" entry of the web fragment context, and its id is
        // unboxed to a long for the repository lookup.
        Project project = (Project) map.get("project");
        return Boolean.TRUE.equals(globalSettingsManager.getShowCodeSourcePanel())
               && gitPluginPermissionManager.hasReadAccessByProject(project, gitPluginPermissionManager.getCurrentUser())
               && hasMappingRepositoriesForProject(project.getId());
    }

    /**
     * While git managers are still loading, the mapping cannot be checked, so the method answers
     * true and the panel is shown rather than hidden.
     */
    private boolean hasMappingRepositoriesForProject(long projectId) {
        try {
            return !gitRepositoryManager.getMappingRepositoriesForProject(projectId, true).isEmpty();
        } catch (GitManagersAreNotLoadedException ex) {
            return true;
        }
    }
}
