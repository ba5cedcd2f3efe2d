/*
 * Stores repository-to-project links through Active Objects. The project id is kept as a long, and
 * the repository id is written as a long but returned to callers as an int. Removal works either
 * by a key column with SQL or by the ids of given entries.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.ProjectMappingEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class ProjectMappingDaoImpl implements ProjectMappingDao {

    private final ActiveObjects ao;

    public ProjectMappingDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public ProjectMappingEntry get(Integer entityId) {
        return ao.get(ProjectMappingEntry.class, entityId);
    }

    @Override
    public Set<Integer> getRepoIdsByProjectIds(Set<Long> projectIds) {
        Set<Integer> result = new HashSet<>();
        // DaoUtils.partitionLargeINStatements passes back a PROJECT_ID where clause with its batch
        // of ids, and each batch runs its own streamed query. The shared HashSet merges results
        // across batches, so a repository linked to several of the projects appears once.
        DaoUtils.partitionLargeINStatements(projectIds, "PROJECT_ID", (whereString, ids) -> {
            Query query = Query.select("ID, REPOSITORY_ID").where(
                    whereString,
                    ids.toArray());
            ao.stream(ProjectMappingEntry.class,
                    query,
                    entry -> result.add(entry.getRepositoryId().intValue())
            );
        });
        return result;
    }

    @Override
    public void streamByRepositoryId(int repoId, EntityStreamCallback<ProjectMappingEntry, Integer> callback) {
        ao.stream(ProjectMappingEntry.class, Query.select("ID, PROJECT_ID, REPOSITORY_ID").where(
                "REPOSITORY_ID = ?", repoId
        ), callback);
    }

    @Override
    public void removeByProjectId(Long projectId) {
        ao.deleteWithSQL(ProjectMappingEntry.class, "PROJECT_ID = ?", projectId);
    }

    @Override
    public void removeByRepositoryId(int repoId) {
        ao.deleteWithSQL(ProjectMappingEntry.class, "REPOSITORY_ID = ?", repoId);
    }

    @Override
    public void create(Integer repositoryId, Long projectId) {
        ao.create(ProjectMappingEntry.class,
                new DBParam("PROJECT_ID", projectId),
                new DBParam("REPOSITORY_ID", repositoryId.longValue()));

    }

    @Override
    public void delete(Collection<ProjectMappingEntry> entries) {
        DaoUtils.deleteByIDs(ao, ProjectMappingEntry.class, entries);
    }

    @Override
    public void stream(EntityStreamCallback<ProjectMappingEntry, Integer> callback) {
        ao.stream(ProjectMappingEntry.class, callback);
    }
}
