/*
 * Active Objects table MergeRequest, which stores one merge request from a remote host per row,
 * identified by repository id plus the host's external id. Title, description and both branch
 * names are unlimited-length columns. Their getters override MergeRequestFieldsHavingKeys, so a
 * stored row can be passed to code written against that interface. A second composite index on
 * repository id and DB update time serves lookups of a repository's rows by when they were saved.
 */
package com.alnodex.jira.git.ao.model;

import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestFieldsHavingKeys;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("MergeRequest")
@Indexes({ @Index(name = "indexUniqueIds", methodNames = {"getRepositoryId", "getExternalId"}),
           @Index(name = "indexDbUpdates", methodNames = {"getRepositoryId", "getDbUpdateTime"}) })
public interface MergeRequestEntity extends Entity, MergeRequestFieldsHavingKeys {

    // Indexed alone as well as leading both composite indexes, so filters on repository id by
    // itself are indexed too.
    @Indexed @NotNull
    int getRepositoryId();

    void setRepositoryId(int repoId);

    @NotNull
    String getExternalId();

    void setExternalId(String id);

    @StringLength(StringLength.UNLIMITED)
    @Override
    String getTitle();

    void setTitle(String title);

    @StringLength(StringLength.UNLIMITED)
    @Override
    String getDescription();

    void setDescription(String description);

    @StringLength(StringLength.UNLIMITED)
    @Override
    String getBaseBranch();

    void setBaseBranch(String baseBranch);

    @StringLength(StringLength.UNLIMITED)
    @Override
    String getCompareBranch();

    void setCompareBranch(String compareBranch);

    // Kept as free text rather than an enum, so any state string can be stored.
    String getMergeRequestState();

    void setMergeRequestState(String mergeRequestState);

    @StringLength(StringLength.UNLIMITED)
    String getUrl();

    void setURL(String url);

    String getIssueWebPanelGroupingKey();

    void setIssueWebPanelGroupingKey(String webPanelGroupingKey);

    long getCreationTime();

    void setCreationTime(long creationTime);

    long getLastUpdateTime();

    void setLastUpdateTime(long lastUpdateTime);

    /**
     * Returns timestamp value indicating when current record was updated/saved to DB.
     *
     * @return timestamp or 0 in case if the field value is absent from database
     */
    long getDbUpdateTime();

    // Paired with repository id in indexDbUpdates; a row whose value was never written reads back
    // as 0.
    void setDbUpdateTime(long dbUpdateTime);

    /** Returns {@link Boolean#TRUE} if merge request was removed from external remote host */
    Boolean isRemoved();

    // Nullable Boolean: only TRUE marks removal, so callers must treat null like not removed.
    void setRemoved(Boolean removed);

}
