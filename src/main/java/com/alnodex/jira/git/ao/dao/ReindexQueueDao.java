/*
 * Declares the storage contract for the repository reindex queue: enqueueing single repositories
 * or groups under a parent id, removing and cancelling items, handing out the next item with a
 * repository lock, recording status and log entries per task, paging through queue items, and a
 * migration step. getNextFromQueue returns a ReindexQueueLockedItem whose close() passes its lock
 * to releaseRepositoryLock, so the item fits a try-with-resources block.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.ReindexLockEntity;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ReindexQueueDao {

    /**
     * Single-repository enqueue that returns a String, unlike the batch overload below, which
     * returns nothing and files every repository under the caller-supplied parentQueueItemId.
     */
    String putToQueue(int repoId, int operationType, int operationFlags, ReindexSource reindexSource, long timeToStart,
                      int priority);

    /**
     * Queues several repositories under one parentQueueItemId.
     */
    void putToQueue(String parentQueueItemId, Collection<Integer> repoIds, int operationType, int operationFlags,
                    ReindexSource reindexSource, long timeToStart, int priority);

    /**
     * Removal overloads: this one is keyed by repository id, the next one by the String task id.
     */
    void removeFromQueue(int repoId);

    void removeFromQueue(String taskId);

    void clearQueuedItems();


    boolean cancel(String taskId);

    boolean top(String taskId);

    /**
     * Returns the most actual item from the Reindex Queue that can be processed by current node.
     * Technically it returns the item for which lock has been successfully created and acquired.
     *
     * @return locked queue item or null if nothing is queued
     */
    @Nullable
    ReindexQueueLockedItem getNextFromQueue();

    /**
     * Returns a bare entity with no lock, unlike getNextFromQueue.
     */
    @Nullable
    ReindexQueueEntity getNearestFutureFromQueue();


    void createRepositoryLock(int repoId);

    void removeRepositoryLock(int repoId);

    void releaseRepositoryLock(ReindexLockEntity lockEntity);


    void addIndexingMessage(String taskId, ReindexLogEntry logEntry);

    void markTaskFinished(String taskId, boolean ignoreErrors);

    @Nullable
    ReindexingQueueItem getIndexingStatus(String taskId);

    /**
     * The entity overload is annotated never to return null, while the taskId and repoId overloads
     * may.
     */
    @Nonnull
    ReindexingQueueItem getIndexingStatus(@Nonnull ReindexQueueEntity queueEntity , boolean recursive);

    @Nullable
    ReindexingQueueItem getIndexingStatus(int repoId, int operationType, boolean recursive, boolean collectLogs);

    void setIndexingStatus(@Nonnull String taskId, @Nonnull RepositoryStatus.Type status,
                           @Nullable String message, @Nonnull List<ReindexLogEntry> logs);
    void setIndexingStatusAsMainNode(@Nonnull String taskId, @Nonnull RepositoryStatus.Type status,
                           @Nullable String message, @Nonnull List<ReindexLogEntry> logs);

    @Nonnull
    Map<String, String> getMainNodeIdsByReindexIds(@Nonnull Set<String> reindexIds);

    @Nonnull
    Map<Integer, ReindexingQueueItem> getAllIndexingStatuses(int operationType);


    /**
     * Takes the same filter arguments as getReindexQueueItemsCount below, plus offset and
     * maxResults for paging; offset is a boxed Integer.
     */
    @Nonnull
    List<ReindexQueueEntity> getReindexQueueItems(Integer offset, int maxResults, ReindexQueueManager.Status status, ReindexSource source, Integer operationType,
                                                  String node, String filter);

    int getReindexQueueItemsCount(ReindexQueueManager.Status status, ReindexSource source, Integer operationType,
                                                   String node, String filter);

    void cleanRepositoryLocks(Set<Integer> idsToKeep);

    void cleanTheQueue();

    // Migration facility

    boolean migrateTheQueue(Collection<Integer> repositoryIds);

    boolean migrateTheQueueInitStarted();

}
