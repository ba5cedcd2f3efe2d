/*
 * Declares data access for merge request rows and the commit revisions linked to them, keyed by a
 * repository id plus an external id. Lookups either return one entity or push matches to a stream
 * callback. Writes take a db update time that is stamped onto the row. The default update copies a
 * MergeRequest onto an existing entity and saves it, so every path that fills a row shares one
 * copy step.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.MergeRequestCommitEntity;
import com.alnodex.jira.git.ao.model.MergeRequestEntity;
import com.alnodex.jira.git.services.integration.model.MergeRequest;

import java.util.Collection;

import net.java.ao.EntityStreamCallback;

public interface MergeRequestDao {

    MergeRequestEntity get(int entityId);

    MergeRequestEntity getByRepoIdAndExternalId(int repositoryId, String externalId);

    void stream(EntityStreamCallback<MergeRequestEntity, Integer> callback);

    void streamByRepoId(int repositoryId, EntityStreamCallback<MergeRequestEntity, Integer> callback);

    void streamByRepoIdAndDbUpdateDate(int repositoryId, long dbUpdateDate, EntityStreamCallback<MergeRequestEntity, Integer> callback);

    void create(int repoId, MergeRequest mergeRequest, long dbUpdateTime);

    void delete(int entityId, long dbUpdateTime);

    void removeByRepoId(int repositoryId);

    void removeByRepoIdAndExternalId(int repositoryId, String externalId);

    void streamCommitsByRepoIdAndExternalId(int repositoryId, String externalId, EntityStreamCallback<MergeRequestCommitEntity, Integer> callback);

    Collection<String> getExternalIdsByRepoIdAndRevision(int repositoryId, String revision);

    void createCommit(int repositoryId, String externalId, String revision);

    void removeCommitsByRepoId(int repositoryId);

    void removeCommits(Collection<MergeRequestCommitEntity> entities);

    default void update(MergeRequestEntity entity, MergeRequest mergeRequest, long dbUpdateTime) {
        entity.setTitle(mergeRequest.getTitle());
        entity.setDescription(mergeRequest.getDescription());
        entity.setBaseBranch(mergeRequest.getBaseBranch());
        entity.setCompareBranch(mergeRequest.getCompareBranch());
        entity.setMergeRequestState(mergeRequest.getState());
        entity.setURL(mergeRequest.getUrl());
        // The grouping key is stored by its enum name, so renaming an enum constant changes what
        // is written to the column.
        entity.setIssueWebPanelGroupingKey(mergeRequest.getIssueWebPanelGroupingKey().name());
        entity.setCreationTime(mergeRequest.getCreationTime());
        entity.setLastUpdateTime(mergeRequest.getLastUpdateTime());
        entity.setDbUpdateTime(dbUpdateTime);
        // Clearing the flag means that updating a row soft-deleted by delete marks it live again.
        entity.setRemoved(false);
        entity.save();
    }
}
