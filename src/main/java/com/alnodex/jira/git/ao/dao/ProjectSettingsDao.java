/*
 * Declares storage for per-project settings rows holding boolean flags named by
 * ProjectSettingsField. getByProjectId returns an array of matches, streamByField streams the rows
 * whose named flag is on, and create can switch one flag on at creation.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.ProjectSettings;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsField;

import java.util.Collection;

import net.java.ao.EntityStreamCallback;

public interface ProjectSettingsDao {

    ProjectSettings[] list();

    ProjectSettings get(Integer id);

    ProjectSettings[] getByProjectId(long projectId);

    void streamByField(ProjectSettingsField field, EntityStreamCallback<ProjectSettings, Integer> callback);

    ProjectSettings create(long projectId);

    /**
     * Factory method to create new settings entry with switched on specified field
     */
    ProjectSettings create(long projectId, ProjectSettingsField field);

    void delete(Collection<ProjectSettings> entity);

    void stream(EntityStreamCallback<ProjectSettings, Integer> callback);

    void removeByProjectId(Long projectId);

}
