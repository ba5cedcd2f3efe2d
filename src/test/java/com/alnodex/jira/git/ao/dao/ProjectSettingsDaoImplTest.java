/*
 * Tests ProjectSettingsDaoImpl on an H2-backed ActiveObjects with the project settings table. The
 * test creates rows per project, with or without a field switched on, and reads them back by
 * project. It also streams the rows whose flag is set, updates a row through its own setters and
 * save(), and removes rows as entities and by project id.
 */
package com.alnodex.jira.git.ao.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnodex.jira.git.ao.model.ProjectSettings;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsField;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.H2ActiveObjects;

class ProjectSettingsDaoImplTest {

    @TempDir
    Path home;

    private H2ActiveObjects ao;
    private ProjectSettingsDaoImpl dao;

    @BeforeEach
    void setUp() {
        ao = new H2ActiveObjects(home.resolve("ao").toString());
        ao.migrate(ProjectSettings.class);
        dao = new ProjectSettingsDaoImpl(ao);
    }

    @AfterEach
    void tearDown() {
        ao.close();
    }

    @Test
    void settingsAreCreatedStreamedByFieldUpdatedAndDeleted() {
        // Each field passed to create is switched on for that project; project 2 gets a row with
        // no field on.
        dao.create(1L, ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB);
        dao.create(2L);
        ProjectSettings third = dao.create(3L, ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB);

        // The lookup returns an array; project 1 has one row, with only the commits tab on.
        ProjectSettings first = dao.getByProjectId(1L)[0];
        assertTrue(first.getShowCommitsIssueTab());
        assertFalse(first.getShowRollUpIssueTab());
        assertEquals(3, dao.list().length);

        Set<Long> withCommitsTab = new HashSet<>();
        // Only rows whose commits-tab flag is on reach the callback, which here means projects 1
        // and 3.
        dao.streamByField(ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB, entry -> withCommitsTab.add(entry.getProjectId()));
        assertEquals(Set.of(1L, 3L), withCommitsTab);

        third.setShowCommitsIssueTab(false);
        third.setShowRollUpIssueTab(true);
        // Changes made on the entity are written by save() and read back through the DAO.
        third.save();
        assertTrue(dao.get(third.getID()).getShowRollUpIssueTab());

        // Deleting project 1's row and removing project 2 leaves only project 3.
        dao.delete(Arrays.asList(first));
        dao.removeByProjectId(2L);
        assertEquals(1, dao.list().length);
        assertEquals(3L, dao.list()[0].getProjectId());
    }
}
