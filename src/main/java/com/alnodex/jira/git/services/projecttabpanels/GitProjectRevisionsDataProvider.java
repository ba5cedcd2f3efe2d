package com.alnodex.jira.git.services.projecttabpanels;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data of the project's Git view: the latest commits of the project's issues from the index,
 * newest first, at most the global "commits per page" setting.
 */
public class GitProjectRevisionsDataProvider {
    private static final Logger log = LoggerFactory.getLogger(GitProjectRevisionsDataProvider.class);

    private final GitPluginIndexManager indexManager;
    private final ChangesHelper changesHelper;
    private final GitPluginPermissionManager permissionManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final BuildProperties buildProperties;

    public GitProjectRevisionsDataProvider(GitPluginIndexManager indexManager, ChangesHelper changesHelper,
                                           GitPluginPermissionManager permissionManager,
                                           GlobalSettingsManager globalSettingsManager, BuildProperties buildProperties) {
        this.indexManager = indexManager;
        this.changesHelper = changesHelper;
        this.permissionManager = permissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.buildProperties = buildProperties;
    }

    /**
     * @param user       the viewer; the commits are those the user may see
     * @param context    the render context; "project" names the project
     * @param components render helpers passed on as they are
     * @return a new map with the context, the components, "commits" (a list of RevisionData),
     * "pluginKey", "secureMode" and, when the commits can't be read, "msgs" (error texts)
     */
    public Map<String, Object> getData(ApplicationUser user, Map<String, Object> context, Map<String, Object> components) {
        Map<String, Object> data = new HashMap<>(context);
        data.putAll(components);
        data.put("pluginKey", buildProperties.getPluginKey());
        data.put("secureMode", Boolean.TRUE.equals(globalSettingsManager.getSecureMode()));

        List<RevisionData> commits = Collections.emptyList();
        Project project = (Project) context.get("project");
        if (project != null) {
            try {
                List<RevisionInfo> logEntries = indexManager.getLogEntriesByProject(
                        Collections.singleton(project.getKey()), user, globalSettingsManager.getMaxShowedGitCommitsPerPage());
                commits = changesHelper.buildGitRevisionsData(indexManager, logEntries,
                        new HashSet<>(permissionManager.getAccessedRepositoriesForUserNoPermCheck(user)));
            } catch (Exception e) {
                // Also covers repositories that are still loading; the view then shows the message.
                log.error("Can't read the commits of project {}", project.getKey(), e);
                data.put("msgs", Collections.singletonList(String.valueOf(e.getMessage())));
            }
        }
        data.put("commits", commits);
        return data;
    }
}
