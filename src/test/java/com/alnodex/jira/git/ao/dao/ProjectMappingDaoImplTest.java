/*
 * Tests ProjectMappingDaoImpl on an H2-backed ActiveObjects with only the project mapping table.
 * The test saves rows that each link a repository id to a project id. It then looks up repository
 * ids by sets of project ids, streams rows by repository and in full, and removes rows both as
 * entities and by project id.
 */
package com.alnodex.jira.git.ao.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnodex.jira.git.ao.model.ProjectMappingEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.H2ActiveObjects;

class ProjectMappingDaoImplTest {

    @TempDir
    Path home;

    private H2ActiveObjects ao;
    private ProjectMappingDaoImpl dao;

    @BeforeEach
    void setUp() {
        ao = new H2ActiveObjects(home.resolve("ao").toString());
        ao.migrate(ProjectMappingEntry.class);
        dao = new ProjectMappingDaoImpl(ao);
    }

    @AfterEach
    void tearDown() {
        ao.close();
    }

    @Test
    void mappingsAreFoundStreamedAndRemoved() {
        // Rows: repository 1 to project 10, repository 2 to projects 10 and 20, repository 3 to
        // project 1500.
        dao.create(1, 10L);
        dao.create(2, 10L);
        dao.create(2, 20L);
        dao.create(3, 1500L);

        // more project ids than one IN list takes, so the lookup runs in two partitions
        Set<Long> projectIds = LongStream.rangeClosed(1, 2000).boxed().collect(Collectors.toSet());
        // Projects 1 to 2000 cover 10, 20 and 1500, so all three repositories come back once each.
        assertEquals(Set.of(1, 2, 3), dao.getRepoIdsByProjectIds(projectIds));
        assertEquals(Set.of(2), dao.getRepoIdsByProjectIds(Set.of(20L)));

        List<ProjectMappingEntry> ofRepo2 = new ArrayList<>();
        // Rows are handed to the callback one at a time instead of being returned as a list.
        dao.streamByRepositoryId(2, ofRepo2::add);
        assertEquals(Set.of(10L, 20L), ofRepo2.stream().map(ProjectMappingEntry::getProjectId).collect(Collectors.toSet()));

        // Deleting repository 2's two rows and then project 10's row leaves only repository 3 and
        // project 1500.
        dao.delete(ofRepo2);
        dao.removeByProjectId(10L);
        List<ProjectMappingEntry> left = new ArrayList<>();
        dao.stream(left::add);
        assertEquals(1, left.size());
        assertEquals(1500L, dao.get(left.get(0).getID()).getProjectId());
        assertEquals(3L, left.get(0).getRepositoryId());
    }
}
