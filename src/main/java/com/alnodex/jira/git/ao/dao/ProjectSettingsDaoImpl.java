/*
 * Stores per-project settings through Active Objects. Each ProjectSettingsField maps to a bean
 * property by its name and to a table column by that name in upper underscore form. create builds
 * a row with all three issue tab flags off, sets the project id, optionally turns one flag on
 * through reflection and saves once. streamByField turns the field into its column to stream the
 * rows where that flag is true.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.ProjectSettings;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsField;
import com.google.common.base.CaseFormat;

import java.util.Collection;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.beanutils.PropertyUtils;

public class ProjectSettingsDaoImpl implements ProjectSettingsDao {

    private final ActiveObjects ao;

    public ProjectSettingsDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public ProjectSettings[] list() {
        Query query = Query.select();
        return ao.find(ProjectSettings.class, query);
    }

    @Override
    public ProjectSettings get(Integer id) {
        return ao.get(ProjectSettings.class, id);
    }

    @Override
    public ProjectSettings[] getByProjectId(long projectId) {
        return ao.find(ProjectSettings.class, Query.select().where("PROJECT_ID = ?", projectId));
    }

    @Override
    public void streamByField(ProjectSettingsField field, EntityStreamCallback<ProjectSettings, Integer> callback) {
        // For a field named showCommitsIssueTab, the clause becomes SHOW_COMMITS_ISSUE_TAB = true.
        // Only ID and PROJECT_ID are selected, so callbacks should read no other columns.
        ao.stream(ProjectSettings.class,
                Query.select("ID, PROJECT_ID").where(getTableFieldName(field) + " = ?", true),
                callback);
    }

    @Override
    public ProjectSettings create(long projectId) {
        // A null field skips the flag step, so every flag stays false.
        return create(projectId, null);
    }

    @Override
    public ProjectSettings create(long projectId, ProjectSettingsField field) {
        // The row is inserted empty, then the defaults, project id and optional flag are set
        // before one save, so the chosen flag overrides its default of false.
        ProjectSettings entry = ao.create(ProjectSettings.class);

        fillDefaults(entry);

        entry.setProjectId(projectId);

        if (field != null)
            setBooleanField(entry, field, true);

        entry.save();

        return entry;
    }

    @Override
    public void delete(Collection<ProjectSettings> entity) {
        DaoUtils.deleteByIDs(ao, ProjectSettings.class, entity);
    }

    @Override
    public void stream(EntityStreamCallback<ProjectSettings, Integer> callback) {
        ao.stream(ProjectSettings.class, callback);
    }

    @Override
    public void removeByProjectId(Long projectId) {
        ao.deleteWithSQL(ProjectSettings.class, "PROJECT_ID = ?", projectId);
    }

    /**
     * Sets the initial value of every issue tab flag to false.
     */
    private void fillDefaults(ProjectSettings entry) {
        entry.setShowCodeReviewIssueTab(false);
        entry.setShowCommitsIssueTab(false);
        entry.setShowRollUpIssueTab(false);
    }

    // maps the camel-case field name to its upper-underscore column name
    private static String getTableFieldName(ProjectSettingsField field) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, field.getName());
    }

    private void setBooleanField(ProjectSettings entry, ProjectSettingsField field, Boolean value) {
        try {
            // The entity needs a property whose name matches field.getName(). Checked exceptions
            // are wrapped in a RuntimeException, and runtime exceptions are rethrown as they are.
            PropertyUtils.setProperty(entry, field.getName(), value);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
