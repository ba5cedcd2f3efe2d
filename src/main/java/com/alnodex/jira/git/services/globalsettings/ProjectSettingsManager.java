package com.alnodex.jira.git.services.globalsettings;

import com.alnodex.jira.git.ao.model.ProjectSettings;

import java.util.Collection;

/**
 * Per-project settings are keyed by the Jira project id. The boolean flags are read and written
 * through ProjectSettingsField rather than through a separate method per flag. Stored entities can
 * be removed per project or cleaned up all at once.
 */
public interface ProjectSettingsManager {

    /**
     * Returns the {@link com.alnodex.jira.git.ao.model.ProjectSettings} instance for JIRA project.
     *
     * @param jiraProjectId the id of the JIRA project.
     * @return the ProjectSettings instance.
     */
    ProjectSettings getSettingsOfProject(long jiraProjectId);

    /**
     * Returns a collection of project ids for that the field (from {@link ProjectSettingsField}) is true.
     *
     * @param projectSettingsField the field that is used to match the projects (by true value).
     * @return all project ids where the field is true.
     */
    Collection<Long> getProjectsIdsForBooleanField(ProjectSettingsField projectSettingsField);

    /**
     * Set the boolean value in the field (from {@link ProjectSettingsField}) to true for a certain set of project ids.
     *
     * @param projectSettingsField the field that is used to match the projects (by true value).
     * @param ids                  the ids of projects that should have the field value set to true.
     */
    void setProjectsForBooleanField(ProjectSettingsField projectSettingsField, Collection<Long> ids);

    /**
     * Removes the {@link ProjectSettings} of the project.
     *
     * @param projectId the project id.
     */
    void removeSettingsForProject(Long projectId);

    /**
     * Cleans up stored {@link ProjectSettings} entities.
     */
    void cleanup();
}
