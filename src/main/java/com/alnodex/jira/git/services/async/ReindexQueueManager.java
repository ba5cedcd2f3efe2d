package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.jiraservices.cluster.event.Dispatcher;
import com.alnodex.jira.git.services.ReindexSource;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the GitManager reindexing queue which is used to handle multiple
 * user requests for repository reindexing running smoothly.
 */
public interface ReindexQueueManager extends Dispatcher {

    /**
     * Reindex queue item status
     */
    enum Status {
        /**
         * Queue item is completed successfully,
         * or queue item is still in progress, but job is already done,
         * or queue item is parent, and all its children are completed successfully.
         */
        INDEXED,
        /**
         * Queue item is not completed successfully,
         * or queue item is parent, and its children are not completed successfully.
         */
        ERROR,
        /**
         * Queue item is queued for processing
         */
        QUEUED,
        /**
         * Queue item is in progress, ans its children are in progress
         * or complete successfully, but not all children are complete successfully.
         */
        INDEXING
    }

    /**
     * Start queue manager
     */
    void start();

    /**
     * Destroy queue manager
     */
    void destroy();

    /**
     * Update self indexing status.
     */
    void updateSelfIndexing();

    /**
     * Puts a new item to the queue
     *
     * @param repId           ID of the repository
     * @param type            Item type
     * @param operationFlags  Different operation flags
     * @param reindexSource   Source of reindex request
     * @param timeToStart     Earliest moment to start
     * @param priority        Reindexing priority
     * @return ID of the queued item
     */
    String putToQueue(int repId, int type, int operationFlags, ReindexSource reindexSource, long timeToStart, int priority);

    /**
     * Puts a list of new items for reindex to the queue
     *
     * @param parentQueueItemId    Parent queue item id
     * @param repIds               List of repository ids
     * @param type                 Item type
     * @param operationFlags       Different operation flags
     * @param reindexSource        Source of reindex request
     * @param timeToStart          Earliest moment to start
     * @param priority             Priority
     */
    void putToQueue(String parentQueueItemId, List<Integer> repIds, int type, int operationFlags,
                    ReindexSource reindexSource, long timeToStart, int priority);

    /**
     * Puts a new item to the queue
     *
     * @param repId            ID of the repository
     * @param operationFlags   Different operation flags
     * @param reindexSource    Source of reindex request
     * @param priority         Priority
     * @return ID of the queued item
     */
    default String putToQueueReindex(int repId, int operationFlags, ReindexSource reindexSource, int priority) {
        // Type 1 is the item type used by every reindex helper here. The GC task queues its
        // per-repository children with type 2, so the two kinds are told apart by this number. A
        // timeToStart of 0 is passed, so the earliest start moment is the epoch and any current
        // time is already past it. Flags and priority go through unchanged, and the ID comes back
        // from the single-item putToQueue.
        return putToQueue(repId, 1, operationFlags, reindexSource, 0, priority);
    }

    /**
     * Puts a new item to the reindex queue, without operation flags.
     *
     * @param repId            ID of the repository
     * @param reindexSource    Source of reindex request
     * @param priority         Priority
     * @return ID of the queued item
     */
    default String putToQueueReindex(int repId, ReindexSource reindexSource, int priority) {
        // This is the same as the flagged overload with operationFlags fixed at 0, so no
        // flag-driven behaviour can be requested through it. The type stays 1 and timeToStart
        // stays 0.
        return putToQueue(repId, 1, 0, reindexSource, 0, priority);
    }

    /**
     * Puts a new item to the reindex queue, without operation flags.
     *
     * @param parentQueueItemId    Parent queue item id
     * @param repIds               List of repository ids
     * @param reindexSource        Source of reindex request
     * @param priority             Priority
     */
    default void putToQueueReindex(String parentQueueItemId, List<Integer> repIds,
                                   ReindexSource reindexSource, int priority) {
        // This delegates to the list form with type 1, flags 0 and timeToStart 0. Each repository
        // ID becomes a child item of parentQueueItemId. Unlike the single-item overloads it
        // returns nothing, so callers get no ID for the individual children.
        putToQueue(parentQueueItemId, repIds, 1, 0, reindexSource, 0, priority);
    }

    /**
     * Return reindex queue item state
     *
     * @param queueItemId    Queue item ID
     * @return Reindex queue item
     */
    @Nullable
    ReindexingQueueItem getReindexQueueItem(String queueItemId);

    /**
     * Return known map of child reindex item ids to their parent reindex item ids
     *
     * @param  reindexItemIds    Set of reindex item ids
     * @return Known map of child reindex item ids to their parent reindex item ids
     */
    @Nonnull
    Map<String, String> getNodeIdsByReindexIds(@Nonnull Set<String> reindexItemIds);

    /**
     * Return reindex queue item state
     *
     * @param queueItemEntity    Reindex queue item entity
     * @param loadChildren       Load children
     * @return Reindex queue item
     */
    @Nullable
    ReindexingQueueItem getReindexQueueItem(ReindexQueueEntity queueItemEntity, boolean loadChildren);

    /**
     * Returns the items from the queue
     *
     * @param offset          Number of items to skip, or null to start at the first
     * @param limit           Maximum number of items to return
     * @param status          Queued item status
     * @param source          Source of reindexing request
     * @param operation       Operation type
     * @param node            Node ID of the main node
     * @param filter          Filter on repository name or group, repository ID, queue item ID or parent ID
     * @return Items of reindex queue
     */
    @Nonnull
    List<ReindexQueueEntity> getItems(
            Integer offset,
            int limit,
            Status status,
            ReindexSource source,
            Integer operation,
            String node,
            String filter
    );

    /**
     * Return number of items matched the filter from the queue
     *
     * @param status          Queued item status
     * @param source          Source of reindexing request
     * @param operation       Operation type
     * @param node            Node ID of the main node
     * @param filter          Filter on repository name or group, repository ID, queue item ID or parent ID
     * @return Number of items of reindex queue
     */
    int getItemsCount(
            Status status,
            ReindexSource source,
            Integer operation,
            String node,
            String filter
    );

    /**
     * Gets the number of currently processing items
     *
     * @return Number of items
     */
    int getProcessingItemsCount();

    /**
     * Gets the number of the queued items (=those which are waiting to being processed)
     *
     * @return Number of items
     */
    int getQueuedItemsCount();

    /**
     * Adds message to queue item log
     *
     * @param queueItemId       Queue item ID
     * @param message           Message to add
     */
    void addMessageToReindexQueueItem(String queueItemId, String message);

    /**
     * Removes an item from the queue
     *
     * @param queueItemId Queue item ID
     */
    void removeFromQueue(String queueItemId);

    /**
     * Removes all items from the queue
     */
    void clearQueuedItems();

    /**
     * Cancel a queue item which has not yet begun processing
     *
     * @param queueItemId Queue item ID
     * @return Whether the item has been successfully cancelled or not.
     */
    boolean cancel(String queueItemId);

    /**
     * Top a queue item to be processed early
     *
     * @param queueItemId Queue item ID
     * @return Whether the item has been successfully topped or not.
     */
    boolean top(String queueItemId);

}
