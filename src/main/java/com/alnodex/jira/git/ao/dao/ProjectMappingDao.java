/*
 * Declares storage for rows that pair a repository id with a project id, with lookup and bulk
 * removal from either side, batch removal of given rows, and streaming of all rows.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.ProjectMappingEntry;

import java.util.Collection;
import java.util.Set;

import net.java.ao.EntityStreamCallback;

public interface ProjectMappingDao {

    ProjectMappingEntry get(Integer entityId);

    Set<Integer> getRepoIdsByProjectIds(Set<Long> projectIds);

    void streamByRepositoryId(int repoId, EntityStreamCallback<ProjectMappingEntry, Integer> callback);

    void removeByProjectId(Long projectId);

    void removeByRepositoryId(int repoId);

    void create(Integer repositoryId, Long projectId);

    void delete(Collection<ProjectMappingEntry> entries);

    void stream(EntityStreamCallback<ProjectMappingEntry, Integer> callback);
}
