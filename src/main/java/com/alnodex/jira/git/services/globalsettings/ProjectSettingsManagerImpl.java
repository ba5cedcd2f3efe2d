/*
 * Stores per-Jira-project boolean settings rows through ProjectSettingsDao and keeps them in step
 * with the projects that still exist in ProjectManager. Reading a project's settings creates a row
 * when none exists. setProjectsForBooleanField sets one named boolean property across all rows by
 * reflection (PropertyUtils) and writes one audit record for added project ids and one for removed
 * ones. Rows whose project is gone are deleted when they turn up while listing a field, and
 * cleanup sweeps both rows with no flag set and rows of deleted projects.
 */
package com.alnodex.jira.git.services.globalsettings;

import com.atlassian.jira.project.ProjectManager;
import com.alnodex.jira.git.ao.dao.ProjectSettingsDao;
import com.alnodex.jira.git.ao.model.ProjectSettings;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.audit.AuditManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.EntityStreamCallback;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectSettingsManagerImpl implements ProjectSettingsManager {

    private static final Logger log = LoggerFactory.getLogger(ProjectSettingsManagerImpl.class);

    private final ProjectSettingsDao dao;
    private final ProjectManager projectManager;
    private final AuditManager auditManager;

    public ProjectSettingsManagerImpl(
            ProjectSettingsDao dao,
            ProjectManager projectManager,
            AuditManager auditManager) {

        this.dao = dao;
        this.projectManager = projectManager;
        this.auditManager = auditManager;
    }

    @Override
    public ProjectSettings getSettingsOfProject(long projectId) {

        // An empty array means the project has no row yet, so one is created and returned; this
        // getter therefore writes to the database the first time a project is asked for.
        ProjectSettings[] existingEntries = dao.getByProjectId(projectId);

        if (existingEntries.length == 0) {

            return dao.create(projectId);

        } else {

            //if there are multiple duplicate entries, this returns only the first one

            return existingEntries[0];
        }
    }

    /**
     * @return a list of Jira project ids where the boolean field equals to "true"
     */
    @Override
    public Collection<Long> getProjectsIdsForBooleanField(ProjectSettingsField field) {

        List<Long> entriesList = new ArrayList<>();

        // Rows are handled one at a time in the callback; a row whose project id no longer
        // resolves to a Jira project is deleted on the spot and left out of the result, so the
        // returned ids only name existing projects.
        dao.streamByField(field, new EntityStreamCallback<ProjectSettings, Integer>() {

            @Override
            public void onRowRead(ProjectSettings entry) {

                if (projectManager.getProjectObj(entry.getProjectId()) == null) {

                    //clean up the settings
                    removeSettingsForProject(entry.getProjectId());

                } else {

                    entriesList.add(entry.getProjectId());
                }
            }
        });

        return entriesList;
    }

    @Override
    public void setProjectsForBooleanField(ProjectSettingsField field, Collection<Long> projectsIds) {

        Set<Long> addedProjectIds = new HashSet<>();
        Set<Long> removedProjectIds = new HashSet<>();
        // Working copy of the wanted ids: each id that matches an existing row is removed from it,
        // so what remains after the loop are projects with no row yet. A null projectsIds throws
        // NullPointerException here.
        Set<Long> projectIdsSet = new HashSet<>(projectsIds);
        ProjectSettings[] existingEntries = dao.list();

        for (ProjectSettings entry : existingEntries) {

            boolean oldValue = getBooleanField(entry, field);
            // remove returns true only for the first row of a project id, so if a project has
            // duplicate rows the later ones see false and get the field cleared. Example: rows for
            // 1 (true) and 2 (false), wanted {2, 3}: row 1 becomes false and goes to removed, row
            // 2 becomes true and goes to added, and 3 is left for the next loop.
            boolean newValue = projectIdsSet.remove(entry.getProjectId());

            // Only rows whose value changes are saved and audited.
            if (oldValue != newValue) {

                setBooleanField(entry, field, newValue);
                entry.save();

                if (newValue) {
                    addedProjectIds.add(entry.getProjectId());
                } else {
                    removedProjectIds.add(entry.getProjectId());
                }
            }
        }

        //update the projects left in the set
        for (Long projectId : projectIdsSet) {

            // Ids that do not resolve to a Jira project get no new row and are not audited.
            if (projectManager.getProjectObj(projectId) == null) {

                continue; //project deleted
            }

            //create a new entry and save
            dao.create(projectId, field);
            addedProjectIds.add(projectId);
        }


        // Added ids are passed as the second text argument with an empty first one, and removed
        // ids the other way round; an empty set writes no record, so a call that changes nothing
        // audits nothing.
        if (!addedProjectIds.isEmpty()) {
            auditManager.auditGeneralSettingFieldChanged("",
                    AuditManagerImpl.adjustProjectIdsOutput(addedProjectIds),
                    StringUtils.capitalize(field.getName()) + ": added Jira project ids",
                    false);
        }

        if (!removedProjectIds.isEmpty()) {
            auditManager.auditGeneralSettingFieldChanged(
                    AuditManagerImpl.adjustProjectIdsOutput(removedProjectIds),
                    "",
                    StringUtils.capitalize(field.getName()) + ": removed Jira project ids",
                    false);
        }
    }

    @Override
    public void cleanup() {

        // Zero-setting rows go first, which leaves fewer rows for cleanupProjects to stream and
        // look up.
        cleanupZeroSettings();
        cleanupProjects();
    }

    /**
     * Removes entries without any settings.
     */
    private void cleanupZeroSettings() {

        // Rows are only collected during the stream and are deleted in one call after it ends; a
        // null flag counts as not set.
        final List<ProjectSettings> entriesToBeDeleted = new ArrayList<>();

        dao.stream(new EntityStreamCallback<ProjectSettings, Integer>() {

            @Override
            public void onRowRead(ProjectSettings entry) {

                //find empty settings

                if (!Boolean.TRUE.equals(entry.getShowCommitsIssueTab()) &&
                        !Boolean.TRUE.equals(entry.getShowCodeReviewIssueTab()) &&
                        !Boolean.TRUE.equals(entry.getShowRollUpIssueTab())) {

                    log.debug("cleanupZeroSettings().onRowRead: projId={}", entry.getProjectId());

                    entriesToBeDeleted.add(entry);
                }
            }
        });

        //now delete the settings without any associations
        dao.delete(entriesToBeDeleted);
    }

    /**
     * Cleans up the associations of non-existing projects.
     */
    public void cleanupProjects() {

        // A set, so a project with several rows is looked up and removed once.
        final Set<Long> persistedProjects = new HashSet<>();

        //iterate over the stored entries and collect all persisted projects
        dao.stream(new EntityStreamCallback<ProjectSettings, Integer>() {

            @Override
            public void onRowRead(ProjectSettings entry) {

                log.debug("cleanupProjects().onRowRead: projId={}", entry.getProjectId());

                persistedProjects.add(entry.getProjectId());
            }
        });

        //now check if any of the persisted projects are already deleted
        for (Long projectId : persistedProjects) {

            if (projectManager.getProjectObj(projectId) == null) {

                log.debug("cleanupProjects().deleteByProject: {}", projectId);

                removeSettingsForProject(projectId);
            }
        }
    }

    @Override
    public void removeSettingsForProject(Long projectId) {

        dao.removeByProjectId(projectId);
    }

    //--------< Utils >------------------------------------------------------------------------------------------------

    private void setBooleanField(ProjectSettings entry, ProjectSettingsField field, Boolean value) {
        // Checked reflection exceptions are wrapped in RuntimeException; unchecked ones are
        // rethrown unchanged.
        try {
            PropertyUtils.setProperty(entry, field.getName(), value);
        } catch (Exception e) {
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    private boolean getBooleanField(ProjectSettings entry, ProjectSettingsField field) {
        try {
            Object oldPropertyValue = PropertyUtils.getProperty(entry, field.getName());

            // A null property value reads as false.
            return (oldPropertyValue != null) && (Boolean) oldPropertyValue;
        } catch (Exception e) {
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
