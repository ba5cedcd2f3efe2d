/* Stand-in for the host API (project manager): only what the plug-in calls. */
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKeyIgnoreCase(String key);

    List<Project> getProjectObjects();

    Collection<String> getAllProjectKeys(Long projectId);
}
