/*
 * Active Objects table ReindexQueueLog, which keeps the indexing log, the resulting repository
 * status and a status message for each reindex id and node id pair, plus an int main-node marker.
 * Reindex id, node id and status are required, while log and message are unlimited-length text.
 * Its indexes serve lookups by reindex and node, and by status.
 */
package com.alnodex.jira.git.ao.model;

import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ReindexQueueLog")
@Indexes({ @Index(name = "indexReindexQueueLogUniqueIds", methodNames = {"getReindexId", "getNodeId"}),
        @Index(name = "indexReindexQueueLogRepositoryStatus", methodNames = {"getRepositoryStatus"}) })
public interface ReindexQueueLogEntity extends Entity {


    @NotNull String getReindexId();
    void setReindexId (String reindexId);

    @NotNull String getNodeId();
    void setNodeId( String nodeId );

    int getMainNode();
    void setMainNode(int isMainNode);

    @StringLength(StringLength.UNLIMITED) String getIndexingLog();
    void setIndexingLog( String indexingLog );

    @NotNull RepositoryStatus.Type getRepositoryStatus();
    void setRepositoryStatus(RepositoryStatus.Type type);

    @StringLength(StringLength.UNLIMITED) String getStatusMessage();
    void setStatusMessage(String message);
}
