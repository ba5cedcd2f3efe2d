/*
 * Active Objects table ReindexQueue, in which each row is one queued reindex operation for a
 * repository. A row carries its type, flags, source, priority, optional parent, and times for
 * insertion, earliest start, start and finish. Started and finished are int columns rather than
 * booleans. The composite indexes serve lookups by repository and operation type, and by operation
 * type and start time.
 */
package com.alnodex.jira.git.ao.model;

import com.alnodex.jira.git.services.ReindexSource;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Represents some reindex operation.
 */
@Preload
@Table("ReindexQueue")
@Indexes({ @Index(name = "indexReindexQueueUniqueIds", methodNames = {"getRepositoryId", "getOperationType"}),
		   @Index(name = "indexReindexQueueOpStartTime", methodNames = {"getOperationType", "getStartTime"}) })
public interface ReindexQueueEntity extends Entity {

    /**
     * Must be unique.
     */
    @Unique @NotNull
    String getEntityId();
    // Because of the unique constraint, inserting a second row with the same entity id fails in
    // the database.
    void setEntityId (String entityId);

    @NotNull
    int getRepositoryId();
    void setRepositoryId( int repositoryId );

    @NotNull
    int getOperationType();
    void setOperationType( int operationType );

    // The only column without @NotNull, so a row may have no parent id.
    String getParentId();
    void setParentId( String parentId );

    @NotNull
    int getOperationFlags();
    void setOperationFlags( int operationFlags );

    @NotNull
    ReindexSource getReindexSource();

    void setReindexSource( ReindexSource reindexSource );

    @NotNull
    long getInsertionTime();
    void setInsertionTime( long insertionTime );

    @NotNull
    long getTimeToStart();
    void setTimeToStart( long timeToStart );

    @NotNull
    int getPriority();
    void setPriority( int priority );

    @NotNull
    long getStartTime();
    void setStartTime(long startTime);

    @NotNull
    long getFinishTime();
    void setFinishTime(long finishTime);

    @NotNull
    int getFinished();
    void setFinished(int finished);

    @NotNull
    int getStarted();
    void setStarted(int started);

}
