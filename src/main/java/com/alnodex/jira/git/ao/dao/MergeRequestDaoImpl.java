/*
 * Implements merge request storage on Active Objects with raw SQL where clauses against the
 * REPOSITORY_ID, EXTERNAL_ID and REVISION columns. Merge request rows are soft-deleted by delete,
 * which flags them removed and stamps a time. The removeBy methods drop rows outright. Commit rows
 * link a revision to a merge request's external id within a repository, so one revision can be
 * traced back to every merge request that contains it.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.MergeRequestCommitEntity;
import com.alnodex.jira.git.ao.model.MergeRequestEntity;
import com.alnodex.jira.git.services.integration.model.MergeRequest;

import java.util.Collection;
import java.util.HashSet;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class MergeRequestDaoImpl implements MergeRequestDao {

    private final ActiveObjects ao;

    public MergeRequestDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public MergeRequestEntity get(int entityId) {
        return ao.get(MergeRequestEntity.class, entityId);
    }

    @Override
    public MergeRequestEntity getByRepoIdAndExternalId(int repositoryId, String externalId) {
        Query query = Query.select().where("REPOSITORY_ID = ? AND EXTERNAL_ID = ?", repositoryId, externalId);
        MergeRequestEntity[] entities = ao.find(MergeRequestEntity.class, query);
        // Only the first match is returned, and null is returned when none exist; if duplicates
        // share a key, the row chosen depends on database order.
        return entities != null && entities.length > 0 ? entities[0] : null;
    }

    @Override
    public void stream(EntityStreamCallback<MergeRequestEntity, Integer> callback) {
        ao.stream(MergeRequestEntity.class, callback);
    }

    @Override
    public void streamByRepoId(int repositoryId, EntityStreamCallback<MergeRequestEntity, Integer> callback) {
        // Streamed entities only carry the columns named in the select, so the shared column list
        // must name every field that callbacks read.
        ao.stream(MergeRequestEntity.class, getSelectAllMergeRequests().where("REPOSITORY_ID = ?", repositoryId), callback);
    }

    @Override
    public void streamByRepoIdAndDbUpdateDate(int repositoryId, long dbUpdateDate, EntityStreamCallback<MergeRequestEntity, Integer> callback) {
        // The comparison is strict: with dbUpdateDate 1000, a row stamped 1001 is streamed but one
        // stamped exactly 1000 is not.
        ao.stream(MergeRequestEntity.class, getSelectAllMergeRequests().where("REPOSITORY_ID = ? AND DB_UPDATE_TIME > ?", repositoryId, dbUpdateDate), callback);
    }

    private Query getSelectAllMergeRequests() {
        return Query.select("ID, REPOSITORY_ID, EXTERNAL_ID, TITLE, DESCRIPTION, BASE_BRANCH, COMPARE_BRANCH, MERGE_REQUEST_STATE, URL, ISSUE_WEB_PANEL_GROUPING_KEY, CREATION_TIME, LAST_UPDATE_TIME, DB_UPDATE_TIME, REMOVED");
    }

    @Override
    public void create(int repositoryId, MergeRequest mergeRequest, long dbUpdateTime) {
        // The row is inserted with only its key columns; update then fills every other field and
        // saves, so both steps are needed for a complete row.
        MergeRequestEntity entry = ao.create(MergeRequestEntity.class,
                new DBParam("REPOSITORY_ID", repositoryId),
                new DBParam("EXTERNAL_ID", mergeRequest.getId()));

        update(entry, mergeRequest, dbUpdateTime);
    }

    @Override
    public void delete(int entityId, long dbUpdateTime) {
        // The row is kept and flagged removed, and the new db update time lets
        // streamByRepoIdAndDbUpdateDate report the removal to readers that track changes.
        MergeRequestEntity entity = get(entityId);
        entity.setRemoved(true);
        entity.setDbUpdateTime(dbUpdateTime);
        entity.save();
    }

    @Override
    public void removeByRepoId(int repositoryId) {
        // Unlike delete, this drops the rows with SQL and leaves no removed flag behind.
        ao.deleteWithSQL(MergeRequestEntity.class, "REPOSITORY_ID = ?", repositoryId);
    }

    @Override
    public void removeByRepoIdAndExternalId(int repositoryId, String externalId) {
        ao.deleteWithSQL(MergeRequestEntity.class, "REPOSITORY_ID = ? AND EXTERNAL_ID = ?", repositoryId, externalId);
    }

    @Override
    public void streamCommitsByRepoIdAndExternalId(int repositoryId, String externalId, EntityStreamCallback<MergeRequestCommitEntity, Integer> callback) {
        ao.stream(MergeRequestCommitEntity.class, Query.select("ID, REPOSITORY_ID, EXTERNAL_ID, REVISION").where(
                "REPOSITORY_ID = ? AND EXTERNAL_ID = ?", repositoryId, externalId
        ), callback);
    }

    @Override
    public Collection<String> getExternalIdsByRepoIdAndRevision(int repositoryId, String revision) {
        Collection<String> result = new HashSet<>();
        // Only ID and EXTERNAL_ID are read, and the HashSet keeps one copy of an external id when
        // several commit rows match the same revision.
        ao.stream(MergeRequestCommitEntity.class,
                Query.select("ID, EXTERNAL_ID").where(
                        "REVISION = ? AND REPOSITORY_ID = ?",
                        revision,
                        repositoryId),
                commitEntity -> result.add(commitEntity.getExternalId()));
        return result;
    }

    @Override
    public void createCommit(int repositoryId, String externalId, String revision) {
        ao.create(MergeRequestCommitEntity.class,
                new DBParam("REPOSITORY_ID", repositoryId),
                new DBParam("EXTERNAL_ID", externalId),
                new DBParam("REVISION", revision));
    }

    @Override
    public void removeCommitsByRepoId(int repositoryId) {
        ao.deleteWithSQL(MergeRequestCommitEntity.class, "REPOSITORY_ID = ?", repositoryId);
    }

    @Override
    public void removeCommits(Collection<MergeRequestCommitEntity> entities) {
        // Removes the commit rows by their entity ids through DaoUtils.
        DaoUtils.deleteByIDs(ao, MergeRequestCommitEntity.class, entities);
    }
}
