package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.alnodex.jira.git.ao.dao.utils.OrConditionBuilder;
import com.alnodex.jira.git.ao.dao.utils.WhereBuilder;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.ao.model.MockReindexQueueLogEntity;
import com.alnodex.jira.git.ao.model.ReindexLockEntity;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.ao.model.ReindexQueueLogEntity;
import com.alnodex.jira.git.exceptions.internal.InternalGitPluginErrorException;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the dao to operate with reindex queue.
 */
public class ReindexQueueDaoImpl implements ReindexQueueDao {

  /**
   * cleanRepositoryLocks always keeps a lock row for this ID, and top() uses it for its temporary
   * row.
   */
  public static final int ALL_REPO_ID = 0;
  public static final int OP_REINDEX = 1;
  public static final int OP_GIT_GC = 2;
  public static final int OP_RM_REPO = 3;

  public static final int OP_FLAG_NONE = 0;
  /**
   * Flag bits are read per operation type: OP_REINDEX_FLAG_RESET and OP_RM_REPO_FLAG_RM_FILES
   * share bit 1.
   */
  public static final int OP_REINDEX_FLAG_RESET = 1;
  public static final int OP_RM_REPO_FLAG_RM_FILES = 1;

  /**
   * Priorities for reindexing tasks.<br/>
   * Higher value - higher priority.<br/>
   */
  public static final int PRIORITY_GC = 2;
  public static final int PRIORITY_RM_REPOSITORY = 10;
  public static final int PRIORITY_SCHEDULED_REINDEX = 20;
  public static final int PRIORITY_WEBHOOK_REINDEX = 22;
  public static final int PRIORITY_MANUAL_REINDEX = 24;
  public static final int PRIORITY_MANUAL_REINDEX_SUB_REPO = 25;

  public static final int PRIORITY_MAX_VALUE_VISIBLE_TO_USER = 50;

  // simulate null value for indexing log
  private static final String EMPTY_INDEXING_LOG = "[]";

  //====== Common SQL conditions ======

  private static final String PRIMARY_KEY_CONDITION = "REPOSITORY_ID = ? AND OPERATION_TYPE = ?";
  private static final String PRIMARY_KEY_CONDITION_QUEUED =
      "REPOSITORY_ID = ? AND OPERATION_TYPE = ? AND START_TIME = 0";
  /**
   * Matches rows that have started and whose FINISH_TIME is before the cutoff. A started row still
   * at FINISH_TIME = 0 also matches, because 0 is below any positive cutoff.
   */
  private static final String PRIMARY_KEY_CONDITION_OLD_STARTED =
      "REPOSITORY_ID = ? AND OPERATION_TYPE = ? AND START_TIME > 0 AND FINISH_TIME < ?";

  private static final String ENTITY_KEY_CONDITION = "ENTITY_ID = ?";
  private static final String REPOSITORY_CONDITION = "REPOSITORY_ID = ?";
  private static final String REINDEX_KEY_CONDITION = "REINDEX_ID = ?";

  private static final String REMOVE_ALL_QUEUED_CONDITION = "START_TIME = 0";

  private static final String REMOVE_QUEUED_TASK_CONDITION =
      ENTITY_KEY_CONDITION + " AND " + REMOVE_ALL_QUEUED_CONDITION;

  private static final String QUEUED_STATUS_CONDITION = "START_TIME = 0";
  private static final String INDEXING_STATUS_CONDITION = "START_TIME > 0 AND FINISH_TIME = 0";
  private static final String INDEXED_STATUS_CONDITION = "START_TIME > 0 AND FINISH_TIME > 0";

  /**
   * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
   */
  private static final long MAX_AGE_FOR_COMPLETED_STATES = 60 * 60 * 1000L;

  //===== Complex Queries optimization: fetched and sorted fields limited =====

  private static final String FIELD_LIST_FOR_STATUS =
      "ID, ENTITY_ID, REPOSITORY_ID, START_TIME, FINISH_TIME, FINISHED";

  private static final String FIELD_LIST_FOR_QUEUE_LIST =
      "ID, ENTITY_ID, REPOSITORY_ID, PARENT_ID, PRIORITY, OPERATION_TYPE, OPERATION_FLAGS, "
          + "REINDEX_SOURCE, INSERTION_TIME, TIME_TO_START, START_TIME, FINISH_TIME, FINISHED, "
          + "STARTED";

  /**
   * Unfinished rows sort first, then the most recently finished, then the most recently started.
   * The first row is therefore the current or latest run.
   */
  private static final String SORT_LIST_FOR_STATUS =
      "FINISHED ASC, FINISH_TIME DESC, START_TIME DESC";
  /**
   * Running items come first, then queued ones, then finished ones newest first. Queued items fall
   * into the same PRIORITY, INSERTION_TIME, REPOSITORY_ID order that getNextFromQueue picks them
   * in.
   */
  private static final String SORT_LIST_FOR_QUEUE_LIST = "FINISHED ASC, STARTED DESC, "
      + "FINISH_TIME DESC, START_TIME ASC, PRIORITY DESC, INSERTION_TIME ASC, REPOSITORY_ID ASC";

  private static final String FIELD_LIST_FOR_MAIN_REINDEX_NODE =
      "ID, REINDEX_ID, NODE_ID";

  private static final String WHERE_FOR_MAIN_REINDEX_NODE = "MAIN_NODE = 1";

  private static final String SORT_LIST_FOR_MAIN_REINDEX_NODE = "ID ASC";

  private static final Logger log = LoggerFactory.getLogger(ReindexQueueDaoImpl.class);

  private final ActiveObjects ao;
  private final String myNodeId;
  private final ClusterLock reindexQueueLock;
  private final ObjectMapper objectMapper;

  /**
   * @param ao the current active objects.
   * @param clusterLockManager cluster lock manager.
   */
  public ReindexQueueDaoImpl(
      ActiveObjects ao,
      JiraUtils jiraUtils,
      ClusterLockManager clusterLockManager
  ) {
    this.ao = ao;
    this.myNodeId = jiraUtils.getNodeIdForDatabase();
    // Every node derives the same lock name from the class name, so the cluster lock serialises
    // queue changes across nodes. The synchronized modifier covers threads within this node.
    this.reindexQueueLock = clusterLockManager.getLock(this.getClass().getName() + ".lock");
    this.objectMapper = new ObjectMapper();
  }

  /**
   * @see ReindexQueueDao#putToQueue(int, int, int, ReindexSource, long, int)
   */
  @Override
  public synchronized String putToQueue(
      int repoId,
      int operationType,
      int operationFlags,
      ReindexSource reindexSource,
      long timeToStart,
      final int priority
  ) {
    // Both locks are held across the write and logQueue, so the debug dump shows the queue as this
    // call left it.
    reindexQueueLock.lock();
    try {
      String entityId = putToQueueImpl(
          null, repoId, operationType, operationFlags, reindexSource, timeToStart, priority
      );
      logQueue();
      return entityId;
    } finally {
      reindexQueueLock.unlock();
    }
  }

  /**
   * @see ReindexQueueDao#putToQueue(String, Collection, int, int, ReindexSource, long, int)
   */
  @Override
  public synchronized void putToQueue(
      String parentQueueItemId, Collection<Integer> repoIds, int operationType, int operationFlags,
      ReindexSource reindexSource, long timeToStart, final int priority
  ) {
    reindexQueueLock.lock();
    try {
      // All repositories share the same parent, source, time and priority. Each one is merged into
      // its own queued row separately.
      for (Integer repoId : repoIds) {
        putToQueueImpl(
            parentQueueItemId, repoId, operationType, operationFlags, reindexSource, timeToStart,
            priority
        );
      }

      logQueue();

    } finally {
      reindexQueueLock.unlock();
    }
  }

  /**
   * @see ReindexQueueDao#putToQueue(String, Collection, int, int, ReindexSource, long, int)
   */
  private String putToQueueImpl(
      String parentId, int repoId, int operationType, int operationFlags,
      ReindexSource reindexSource, long timeToStart, final int priority
  ) {
    log.debug("PUT the next item: repoId={}, type={}, flags={}, time={}, priority={}, source={}, "
            + "parentId={}", repoId, operationType, operationFlags, timeToStart, priority,
        reindexSource.name(), parentId
    );

    // At most one not-yet-started row per repository and operation exists. This method is the only
    // path that adds queued rows, and it merges into the existing row instead of adding a second
    // one.
    Query query = Query.select().where(
        PRIMARY_KEY_CONDITION_QUEUED,
        repoId, operationType
    );
    ReindexQueueEntity[] res = ao.find(ReindexQueueEntity.class, query);

    // Merging never lowers the priority and never delays the start. A request with a lower
    // priority or a later time only adds flags or a parent.
    if (res != null && res.length > 0) {
      ReindexQueueEntity entity = res[0];
      boolean needUpdate = false;
      if (entity.getPriority() < priority) {
        entity.setPriority(priority);
        needUpdate = true;
      }
      if (entity.getTimeToStart() > timeToStart) {
        entity.setTimeToStart(timeToStart);
        needUpdate = true;
      }
      // Flags are OR-ed, so queued flags 0 merged with OP_REINDEX_FLAG_RESET (1) give 1 and force
      // a save. A flag once set stays set until the item starts.
      int newOperationFlags = entity.getOperationFlags() | operationFlags;
      if (entity.getOperationFlags() != newOperationFlags) {
        needUpdate = true;
      }
      if (parentId != null && !parentId.equals(entity.getParentId())) {
        entity.setParentId(parentId);
        needUpdate = true;
      }
      // The source is overwritten only when something else changed, so a duplicate request keeps
      // the original source.
      if (needUpdate) {
        entity.setReindexSource(reindexSource);
        entity.setOperationFlags(newOperationFlags);
        entity.save();
        log.debug("UPDATED the next item: {}", getStringRepresentation(entity));
      } else {
        log.debug("SKIPPED due to the item: {}", getStringRepresentation(entity));
      }
      // Callers get the existing item's ID, not a new one, when the request is merged.
      return entity.getEntityId();
    } else {
      ReindexQueueEntity entity =
          createReindexQueueEntity(
              parentId, repoId, operationType, operationFlags, reindexSource, timeToStart, priority,
              false
          );
      log.debug("INSERTED the next item: {}", getStringRepresentation(entity));
      return entity.getEntityId();
    }
  }

  /**
   * @see ReindexQueueDao#removeFromQueue(int)
   */
  @Override
  public synchronized void removeFromQueue(int repoId) {
    reindexQueueLock.lock();
    try {
      final List<ReindexQueueEntity> entitiesToRemove = new ArrayList<>();
      // Each row's log rows are removed while streaming, and the queue rows themselves are deleted
      // afterwards in one batch by ID.
      ao.stream(
          ReindexQueueEntity.class,
          Query.select("ID, ENTITY_ID")
              .where(REPOSITORY_CONDITION, repoId),
          entity -> {
            deleteReindexQueueLogs(entity.getEntityId());
            entitiesToRemove.add(entity);
          }
      );
      // This removes every row of the repository, whether queued, running or finished.
      DaoUtils.deleteByIDs(ao, ReindexQueueEntity.class, entitiesToRemove);

      log.debug("Removed from the queue: repoId={} -- {} records", repoId, entitiesToRemove.size());
      logQueue();
    } finally {
      reindexQueueLock.unlock();
    }
  }

  @Override
  public synchronized void removeFromQueue(String reindexId) {
    reindexQueueLock.lock();
    try {
      deleteReindexQueueLogs(reindexId);
      // The row is deleted whatever its state, including a running one.
      ao.deleteWithSQL(ReindexQueueEntity.class, ENTITY_KEY_CONDITION, reindexId);
      log.debug("Removed from the queue: reindexId={}", reindexId);
      logQueue();
    } finally {
      reindexQueueLock.unlock();
    }
  }

  @Override
  public synchronized void clearQueuedItems() {
    reindexQueueLock.lock();
    try {
      // Only rows that have not started are removed; running and finished rows stay.
      int numberOfQueued = ao.deleteWithSQL(ReindexQueueEntity.class, REMOVE_ALL_QUEUED_CONDITION);
      log.debug(
          "Cleared queued tasks from queue. Number of entries removed: {}.",
          numberOfQueued
      );
      logQueue();
    } finally {
      reindexQueueLock.unlock();
    }
  }

  /**
   * @see ReindexQueueDao#cancel(String)
   */
  @Override
  public synchronized boolean cancel(String reindexId) {
    reindexQueueLock.lock();
    int numberOfDeleted;
    try {
      // Only a not-yet-started row can be cancelled. For a running or finished task nothing is
      // deleted, its logs are kept, and false is returned.
      numberOfDeleted = ao.deleteWithSQL(ReindexQueueEntity.class, REMOVE_QUEUED_TASK_CONDITION,
          reindexId
      );
      if (numberOfDeleted > 0) {
        deleteReindexQueueLogs(reindexId);
        if (log.isDebugEnabled()) {
          log.debug("Canceled task: reindexId={}", LogUtils.sanitizeUserData(reindexId));
        }
      } else if (log.isDebugEnabled()) {
        log.debug(
            "Canceled task: none. The task is already in progress or doesn't exist: reindexId={}",
            LogUtils.sanitizeUserData(reindexId)
        );
      }
      logQueue();
    } finally {
      reindexQueueLock.unlock();
    }
    return numberOfDeleted != 0;
  }

  /**
   * @see ReindexQueueDao#top(String)
   */
  @Override
  public synchronized boolean top(String reindexId) {
    reindexQueueLock.lock();
    try {
      boolean isInitial = true;
      // The row exists only to draw a fresh auto-increment ID, which becomes the new priority.
      // Each call gets a larger ID than the one before, so the task moved to the top last outranks
      // tasks moved earlier under PRIORITY DESC. The row is stored as started and finished, so no
      // query that needs START_TIME = 0 can pick it before it is deleted.
      ReindexQueueEntity sequenceId = createReindexQueueEntity(
          null, ALL_REPO_ID, OP_REINDEX, OP_FLAG_NONE, ReindexSource.INITIAL_REINDEX, 0,
          PRIORITY_SCHEDULED_REINDEX, isInitial
      );
      int nextPriority = sequenceId.getID();
      // The queue row and its log row are deleted here; the ID stays used even when reindexId is
      // not found below.
      deleteReindexQueueLogs(sequenceId.getEntityId());
      ao.delete(sequenceId);

      boolean res = performOperationOnEntity(
          Query.select().where(ENTITY_KEY_CONDITION, reindexId),
          reindexQueueEntity -> reindexQueueEntity.setPriority(nextPriority),
          false
      );
      if (log.isDebugEnabled()) {
        log.debug(
            "Set priority {} for reindexId={}.",
            nextPriority, LogUtils.sanitizeUserData(reindexId)
        );
      }
      logQueue();
      return res;
    } finally {
      reindexQueueLock.unlock();
    }
  }

  /**
   * @see ReindexQueueDao#getNextFromQueue()
   */
  @SuppressWarnings("SQLResolve")
  @Nullable
  @Override
  public synchronized ReindexQueueLockedItem getNextFromQueue() {
    reindexQueueLock.lock();
    try {
      long currentTime = System.currentTimeMillis();
      // This is an inner join, so an item whose repository has no lock row is never picked. The
      // highest priority goes first; equal priorities go in insertion order, then by repository
      // ID.
      Query query = Query.select()
          .join(ReindexLockEntity.class, "Q.REPOSITORY_ID = L.REPOSITORY_ID")
          .alias(ReindexQueueEntity.class, "Q")
          .alias(ReindexLockEntity.class, "L")
          .where("Q.TIME_TO_START <= ?"
                  + " and L.LOCKED = 0"
                  + " and Q.START_TIME = 0",
              currentTime
          )
          .order("Q.PRIORITY DESC, Q.INSERTION_TIME ASC, Q.REPOSITORY_ID ASC")
          .limit(1);
      ReindexQueueEntity[] res = ao.find(ReindexQueueEntity.class, query);

      if (res != null && res.length > 0) {
        ReindexQueueEntity entity = res[0];
        // Log rows of the old runs are deleted first, because they are found through the queue
        // rows that the next statement removes.
        ao.stream(
            ReindexQueueEntity.class,
            Query.select("ID, ENTITY_ID")
                .where(PRIMARY_KEY_CONDITION_OLD_STARTED,
                    entity.getRepositoryId(), entity.getOperationType(),
                    currentTime - MAX_AGE_FOR_COMPLETED_STATES
                ),
            oldEntity -> deleteReindexQueueLogs(oldEntity.getEntityId())
        );
        // Purges older runs of the same repository and operation. With a cutoff of now minus
        // 3,600,000 ms, a run that finished 30 minutes ago survives and one that finished two
        // hours ago is removed.
        ao.deleteWithSQL(
            ReindexQueueEntity.class,
            PRIMARY_KEY_CONDITION_OLD_STARTED,
            entity.getRepositoryId(), entity.getOperationType(), currentTime - MAX_AGE_FOR_COMPLETED_STATES
        );

        // update entity
        entity.setStartTime(currentTime);
        entity.setStarted(1);
        entity.setFinishTime(0);
        entity.setFinished(0);
        entity.save();
        // Log rows written under this ID before it started are dropped, so its status is built
        // only from the run starting now.
        deleteReindexQueueLogs(entity.getEntityId());

        // update lock
        ReindexLockEntity lock = getRepositoryLock(entity.getRepositoryId());
        // The repository stays locked, and excluded from picking, until releaseRepositoryLock
        // runs.
        lock.setLocked(1);
        lock.setNodeId(myNodeId);
        lock.setStartTime(currentTime);
        lock.save();

        log.debug("RETRIEVE the next item: {}", getStringRepresentation(entity));
        logQueue();
        return new ReindexQueueLockedItem(this, entity, lock);
      }
    } finally {
      reindexQueueLock.unlock();
    }
    return null;
  }

  /**
   * @see ReindexQueueDao#getNearestFutureFromQueue()
   */
  @Nullable
  @Override
  public synchronized ReindexQueueEntity getNearestFutureFromQueue() {
    // Returns the earliest TIME_TO_START among unstarted items of unlocked repositories,
    // regardless of priority; ties go by ID. This read takes no cluster lock.
    Query query = Query.select()
        .join(ReindexLockEntity.class, "Q.REPOSITORY_ID = L.REPOSITORY_ID")
        .alias(ReindexQueueEntity.class, "Q")
        .alias(ReindexLockEntity.class, "L")
        .where("L.LOCKED = 0 and Q.START_TIME = 0")
        .order("Q.TIME_TO_START ASC, Q.ID ASC")
        .limit(1);
    ReindexQueueEntity[] res = ao.find(ReindexQueueEntity.class, query);

    if (res != null && res.length > 0) {
      return res[0];
    }
    return null;
  }

  /**
   * @see ReindexQueueDao#createRepositoryLock(int)
   */
  @Override
  public void createRepositoryLock(final int repoId) {
    createRepositoryLockInternal(repoId);
  }

  /**
   * @see ReindexQueueDao#removeRepositoryLock(int)
   */
  @Override
  public void removeRepositoryLock(final int repoId) {
    // This runs without the cluster lock or synchronization.
    ao.deleteWithSQL(ReindexLockEntity.class, REPOSITORY_CONDITION, repoId);
  }

  /**
   * @see ReindexQueueDao#releaseRepositoryLock(ReindexLockEntity)
   */
  @Override
  public synchronized void releaseRepositoryLock(ReindexLockEntity lock) {
    reindexQueueLock.lock();
    try {
      // Resets to the same values a new lock row gets; START_TIME keeps the last start.
      lock.setLocked(0);
      lock.setNodeId("");
      lock.save();
    } finally {
      reindexQueueLock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIndexingMessage(@Nonnull String reindexId, ReindexLogEntry logMessage) {
    ReindexQueueLogEntity indexingLog = findReindexQueueLogEntity(reindexId);
    if (indexingLog != null) {
      addMessagesToEntity(indexingLog, Collections.singletonList(logMessage));
      indexingLog.save();
    } else {
      log.warn("There is no log entry for reindexId = {}, creating default one with INDEXING status",
          reindexId
      );
      // The new row is flagged as the main-node row for this reindexId.
      createReindexQueueLogEntity(
          reindexId, myNodeId, safeGetIndexingLogString(Collections.singletonList(logMessage)),
          RepositoryStatus.Type.INDEXING, null, true
      );
    }

    log.debug(
        "INDEXING LOG: add to indexing log='{}'{}",
        logMessage.getMessage(),
        getLogState(reindexId)
    );
  }

  /**
   * Inserts a new entity to the queue.<br/>
   * Attention, only that method can insert into the queue.<br/>
   *
   * @param parentId parent reindexId
   * @param repoId repository id
   * @param operationType operation type (see {@link #OP_REINDEX}, etc.)
   * @param operationFlags operation flags (see {@link #OP_REINDEX_FLAG_RESET}, etc.)
   * @param reindexSource source
   * @param timeToStart start time
   * @param priority priority
   * @param isInitial true, if this is an initial reindexing job
   */
  @Nonnull
  @VisibleForTesting
  protected ReindexQueueEntity createReindexQueueEntity(
      String parentId, int repoId, int operationType, int operationFlags,
      ReindexSource reindexSource, long timeToStart, final int priority,
      boolean isInitial
  ) {
    // ENTITY_ID is a random UUID, and it is the key by which callers address the item.
    ReindexQueueEntity entity = ao.create(
        ReindexQueueEntity.class,
        new DBParam("REPOSITORY_ID", repoId),
        new DBParam("ENTITY_ID", UUID.randomUUID().toString()),
        new DBParam("PARENT_ID", parentId),
        new DBParam("OPERATION_TYPE", operationType),
        new DBParam("OPERATION_FLAGS", operationFlags),
        new DBParam("REINDEX_SOURCE", reindexSource),
        new DBParam("INSERTION_TIME", System.currentTimeMillis()),
        new DBParam("TIME_TO_START", timeToStart),
        new DBParam("PRIORITY", priority),
        // initial jobs are stored as already started and finished
        new DBParam("START_TIME", isInitial ? 1L : 0L),
        new DBParam("STARTED", isInitial ? 1 : 0),
        new DBParam("FINISH_TIME", isInitial ? 1L : 0L),
        new DBParam("FINISHED", isInitial ? 1 : 0)
    );

    // create empty initial log entity (type UPDATED)
    if (isInitial) {
      // The log row of an initial item is always flagged as main node.
      createReindexQueueLogEntity(
          entity.getEntityId(), myNodeId, EMPTY_INDEXING_LOG, RepositoryStatus.Type.UPDATED, null, true
      );
    }

    return entity;
  }

  /**
   * Inserts a new log entity for a queue item.<br/>
   * IMPORTANT: don't consider the newly created entity as the main one in the reindexing procedure!
   * Use {@link #createReindexQueueLogEntity(String, String, String, RepositoryStatus.Type, String,
   * boolean)}
   * if an entity has been created on the main node.
   *
   * @param entityId ID of the reindex item
   * @param nodeId node responsible for this queue item
   * @param indexingLog log of the indexing
   * @param repositoryStatus status of a logger
   * @param statusMessage message for a status
   */
  @VisibleForTesting
  void createReindexQueueLogEntity(
      @Nonnull String entityId, @Nonnull String nodeId, @Nonnull String indexingLog,
      RepositoryStatus.Type repositoryStatus, @Nullable String statusMessage
  ) {
    // Rows created through this overload get MAIN_NODE = 0.
    createReindexQueueLogEntity(entityId, nodeId, indexingLog, repositoryStatus, statusMessage,
        false
    );
  }

  /**
   * Inserts a new log entity for a queue item.<br/>
   *
   * @param entityId ID of the reindex item
   * @param nodeId node responsible for this queue item
   * @param indexingLog log of the indexing
   * @param repositoryStatus status of a logger
   * @param statusMessage message for a status
   * @param itIsMainNode true if this nodeId is the Main indexing node
   */
  void createReindexQueueLogEntity(
      @Nonnull String entityId, @Nonnull String nodeId, @Nonnull String indexingLog,
      RepositoryStatus.Type repositoryStatus, @Nullable String statusMessage, boolean itIsMainNode
  ) {
    ao.create(
        ReindexQueueLogEntity.class,
        new DBParam("REINDEX_ID", entityId),
        new DBParam("NODE_ID", nodeId),
        new DBParam("MAIN_NODE", itIsMainNode ? 1 : 0),
        new DBParam("INDEXING_LOG", indexingLog),
        new DBParam("REPOSITORY_STATUS", repositoryStatus),
        new DBParam("STATUS_MESSAGE", statusMessage)
    );
  }

  /**
   * Removes all entities from {@link ReindexQueueLogEntity} for a given reindexId.
   * Multiple rows may exist if multiple nodes are in a cluster.
   *
   * @param reindexId an ID from {@link ReindexQueueEntity#getEntityId()}
   */
  private void deleteReindexQueueLogs(@Nonnull String reindexId) {
    // Deletes the rows of all nodes, not only this one.
    ao.deleteWithSQL(ReindexQueueLogEntity.class, REINDEX_KEY_CONDITION, reindexId);
  }

  /**
   * Finds a log entity that corresponds to an indexing on my node for a given reindexId.
   *
   * @param reindexId an ID from {@link ReindexQueueEntity#getEntityId()}
   *
   * @return an entity or null
   */
  @Nullable
  private ReindexQueueLogEntity findReindexQueueLogEntity(@Nonnull String reindexId) {
    return findReindexQueueLogEntity(reindexId, myNodeId);
  }

  /**
   * Finds a log entity for a given reindexId.
   *
   * @param reindexId an ID from {@link ReindexQueueEntity#getEntityId()}
   * @param nodeId an ID of the node that initiated the indexing
   *
   * @return an entity or null
   */
  @VisibleForTesting
  @Nullable
  ReindexQueueLogEntity findReindexQueueLogEntity(@Nonnull String reindexId,
      @Nonnull String nodeId) {
    // When this node has several rows for the ID, the earliest one by ID is used.
    ReindexQueueLogEntity[] result = ao.find(ReindexQueueLogEntity.class,
        Query.select()
            .where("REINDEX_ID = ? AND NODE_ID = ?", reindexId, nodeId)
            .order("ID ASC"));

    return result != null && result.length > 0 ? result[0] : null;
  }

  /**
   * Mark the task finished.
   *
   * @param reindexId the Index ID.
   * @param ignoreErrors whether not to warn if the task is not found.
   */
  @Override
  public void markTaskFinished(@Nonnull String reindexId, boolean ignoreErrors) {
    performOperationOnEntity(
        Query.select().where(ENTITY_KEY_CONDITION, reindexId),
        reindexQueueEntity -> {
          // Only the queue row is marked; the repository lock is released separately.
          reindexQueueEntity.setFinishTime(System.currentTimeMillis());
          reindexQueueEntity.setFinished(1);
        },
        ignoreErrors
    );
    log.debug("INDEXING LOG: mark finished{}", getLogState(reindexId));
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public ReindexingQueueItem getIndexingStatus(String reindexId) {
    Query query = Query.select(FIELD_LIST_FOR_STATUS).where(ENTITY_KEY_CONDITION, reindexId);
    return getIndexingStatus(query, true, true);
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public Map<String, String> getMainNodeIdsByReindexIds(@Nonnull Set<String> reindexIds) {
    final Map<String, String> result = new HashMap<>();
    DaoUtils.partitionLargeINStatements(reindexIds.iterator(), "REINDEX_ID",
        (whereString, ids) -> {
          Query query = Query.select(FIELD_LIST_FOR_MAIN_REINDEX_NODE)
              .where(whereString + " AND " + WHERE_FOR_MAIN_REINDEX_NODE, ids.toArray())
              .order(SORT_LIST_FOR_MAIN_REINDEX_NODE);
          ao.stream(
              ReindexQueueLogEntity.class,
              query,
              entry -> {
                // Rows are ordered by ID, so putIfAbsent keeps the earliest main-node row per
                // reindexId. IDs with no main-node row are absent from the map.
                String ignored = result.putIfAbsent(entry.getReindexId(), entry.getNodeId());
              }
          );
        }
    );

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public ReindexingQueueItem getIndexingStatus(@Nonnull ReindexQueueEntity reindexEntity,
      boolean recursive) {
    // Logs are never collected on this path.
    return this.createTopLevelReindexingQueueItem(recursive, false, reindexEntity);
  }

  /**
   * Finds a queue entity by its ID.
   *
   * @param entityId the ID.
   */
  @Nullable
  @VisibleForTesting
  protected ReindexQueueEntity get(String entityId) {
    ReindexQueueEntity[] entities =
        ao.find(ReindexQueueEntity.class, Query.select().where(ENTITY_KEY_CONDITION, entityId));
    return entities.length == 0 ? null : entities[0];
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public List<ReindexQueueEntity> getReindexQueueItems(Integer offset, int limit,
      ReindexQueueManager.Status status, ReindexSource trigger, Integer operationType, String node,
      String filter) {
    List<ReindexQueueEntity> entities = new ArrayList<>();
    Query query = Query.select(FIELD_LIST_FOR_QUEUE_LIST)
        .order(SORT_LIST_FOR_QUEUE_LIST)
        .limit(limit);

    // Without an offset, the page starts at the first row.
    if (offset != null) {
      query.offset(offset);
    }

    // filterByStatus has to run before filterByNode. The ERROR filter joins the log table
    // unconditionally, while filterByNode joins it only when the alias is missing.
    GetReindexQueueItemsSqlBuilder sqlBuilder =
        new GetReindexQueueItemsSqlBuilder(query)
            .filterByTrigger(trigger)
            .filterByOperationType(operationType)
            .filterByStatus(status)
            .filterByNode(node)
            .filterByRepoNameOrIdOrParentId(filter);

    query = sqlBuilder.build();

    ao.stream(ReindexQueueEntity.class, query, entities::add);
    return entities;
  }

  /**
   * Counts the queue items matching the given filters.
   */
  @Override
  public int getReindexQueueItemsCount(ReindexQueueManager.Status status, ReindexSource trigger,
      Integer operationType, String node, String filter) {
    Query query = Query.select("ID");
    // The filters must stay the same as in getReindexQueueItems so the count matches the pages.
    GetReindexQueueItemsSqlBuilder sqlBuilder = new GetReindexQueueItemsSqlBuilder(query);

    sqlBuilder.filterByTrigger(trigger);
    sqlBuilder.filterByOperationType(operationType);
    sqlBuilder.filterByStatus(status);
    sqlBuilder.filterByNode(node);
    sqlBuilder.filterByRepoNameOrIdOrParentId(filter);

    query = sqlBuilder.build();

    return ao.count(ReindexQueueEntity.class, query);
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public ReindexingQueueItem getIndexingStatus(
      int repoId,
      int operationType,
      boolean recursive,
      boolean collectLogs
  ) {
    Query query =
        Query.select(FIELD_LIST_FOR_STATUS)
            .where(PRIMARY_KEY_CONDITION, repoId, operationType)
            .order(SORT_LIST_FOR_STATUS);
    // Because of SORT_LIST_FOR_STATUS, the status reflects the current run or, failing that, the
    // latest finished one.
    return getIndexingStatus(query, recursive, collectLogs);
  }

  /**
   * Get the {@link ReindexingQueueItem} for this query.
   *
   * @param query query.
   * @param recursive (if recursive == true, return the sub-repositories statuses).
   */
  @Nullable
  private ReindexingQueueItem getIndexingStatus(
      Query query,
      boolean recursive,
      boolean collectLogs
  ) {
    ReindexingQueueItem reindexingQueueItem;
    try {
      List<ReindexQueueEntity> entities = new ArrayList<>();
      ao.stream(ReindexQueueEntity.class, query, entities::add);

      if (entities.isEmpty()) {
        return null;
      }

      reindexingQueueItem = this.createTopLevelReindexingQueueItem(
          recursive, collectLogs, entities.get(0)
      );
    } catch (Exception ignored) {
      reindexingQueueItem = null;
    }
    return reindexingQueueItem;

  }

  @Nonnull
  @Override
  public Map<Integer, ReindexingQueueItem> getAllIndexingStatuses(int operationType) {
    final Map<Integer, ReindexingQueueItem> statuses = new HashMap<>();
    try {
      Query query = Query.select(FIELD_LIST_FOR_STATUS)
          .where("OPERATION_TYPE = ?", operationType)
          .order("REPOSITORY_ID ASC, " + SORT_LIST_FOR_STATUS);
      // -1 never equals a repository ID, so the first streamed row always starts a new entry.
      final int[] currentRepoId = new int[] { -1 };
      ao.stream(ReindexQueueEntity.class, query, entity -> {
        int repoId = entity.getRepositoryId();
        // Rows arrive grouped by repository and sorted by SORT_LIST_FOR_STATUS, so only the first
        // row of each repository, its current or latest run, is kept.
        if (currentRepoId[0] != repoId) {
          currentRepoId[0] = repoId;
          final ReindexingQueueItem item = this.createTopLevelReindexingQueueItem(false, false, entity);
          statuses.put(repoId, item);
        }
      });
    } catch (Exception ignored) {
      // just ignore
    }

    // On an exception, the statuses collected so far are still returned.
    return statuses;
  }

  /**
   * Creates the top-level {@link ReindexingQueueItem} item with the request
   * for the readiness calculation.
   */
  @Nonnull
  private ReindexingQueueItem createTopLevelReindexingQueueItem(
      boolean recursive,
      boolean collectLogs,
      @Nonnull ReindexQueueEntity entity
  ) {
    ReindexingQueueItem reindexingQueueItem = new ReindexingQueueItem(entity);
    CalcPercent calc = new CalcPercent();
    // process this repo
    processRepo(entity, reindexingQueueItem, calc, recursive, collectLogs, true);
    // The result is a fraction scaled to a percent. If two of three sub-items are finished,
    // getResult is 0.667 and the percent is 66.7.
    reindexingQueueItem.setPercent(calc.getResult() * 100);
    return reindexingQueueItem;
  }

  /**
   * Process an entity.<br/>
   * Collects the logs of the entity, keeps the {@link ReindexingQueueItem#setType(RepositoryStatus.Type)}
   * and the progress calculation up to date.<br/>
   *
   * @param entity an Entity.
   * @param reindexingQueueItem an Item to keep the data and to return.
   * @param parentCalc a Parent progress status calculator.
   * @param recursive whether a recursive search of sub-items should be performed
   * @param collectLogs whether the log messages should be added to the item.
   * @param topLevel whether the {@link ReindexingQueueItem#setStatusMessage} and {@link ReindexingQueueItem#setType} should be set.
   */
  private void processRepo(
      @Nonnull ReindexQueueEntity entity,
      @Nonnull ReindexingQueueItem reindexingQueueItem,
      CalcPercent parentCalc,
      boolean recursive,
      boolean collectLogs,
      boolean topLevel
  ) {
    // Every processed entity counts once in the parent's total; finishedNum adds between 0 and 1
    // for it.
    parentCalc.totalNum++;
    List<ReindexQueueLogEntity> logEntities = new ArrayList<>();
    ao.stream(
        ReindexQueueLogEntity.class,
        Query.select("ID, REINDEX_ID, NODE_ID, INDEXING_LOG, REPOSITORY_STATUS, "
            + "STATUS_MESSAGE")
        .where(REINDEX_KEY_CONDITION, entity.getEntityId()),
        logEntities::add
    );
    // The default row is built only in memory and never saved; its status comes from the start and
    // finish times.
    if (logEntities.isEmpty()) {
      // add a default log entity if no other logs are available
      logEntities.add(new MockReindexQueueLogEntity(entity.getEntityId(), myNodeId,
          EMPTY_INDEXING_LOG, getDefaultStatusType(entity), null));
    }

    ReindexQueueLogEntity worstStatus = logEntities.get(0);
    for (ReindexQueueLogEntity logEntity : logEntities) {
      // Keeps the row that compareToAnotherNode ranks highest across nodes. On ties, the earlier
      // row stays.
      if (logEntity.getRepositoryStatus().compareToAnotherNode(worstStatus.getRepositoryStatus())
          > 0) {
        worstStatus = logEntity;
      }

      if (collectLogs) {
        try {
          reindexingQueueItem.addMessages(getIndexingLogEntries(logEntity.getIndexingLog()));
        } catch (IOException e) {
          log.warn(
              "Error reading messages from status for repoId={} and nodeID='{}'",
              entity.getRepositoryId(), logEntity.getNodeId(), e
          );
        }
      }
    }

    // Only the top-level item takes the type and status message; sub-items add messages and
    // progress only.
    if (topLevel) {
      reindexingQueueItem.setType(worstStatus.getRepositoryStatus());
      reindexingQueueItem.setStatusMessage(worstStatus.getStatusMessage());
    }

    reindexingQueueItem.updateFinished(entity.getFinishTime());

    if (recursive) {
      // process sub repos recursively
      CalcPercent calc = new CalcPercent();
      int cnt = processSubRepos(entity.getEntityId(), reindexingQueueItem, calc);
      if (cnt > 0) {
        // A parent with sub-items counts as the share of them that is finished. Two of four
        // finished sub-items add 0.5, whatever the parent's own finish time.
        parentCalc.finishedNum += calc.getResult();
      } else {
        // queued and indexing - 0%, indexed - 100%
        if (entity.getFinishTime() > 0) {
          parentCalc.finishedNum++;
        }
      }
    } else {
      // queued and indexing - 0%, indexed - 100%
      if (entity.getFinishTime() > 0) {
        parentCalc.finishedNum++;
      }
    }
  }

  /**
   * Calculates a {@link RepositoryStatus.Type} for a {@link
   * ReindexQueueEntity}.
   */
  @Nonnull
  private RepositoryStatus.Type getDefaultStatusType(@Nonnull ReindexQueueEntity entity) {
    // A row that started and finished but has no log rows reports NOT_INDEXED, not a success
    // status.
    return entity.getStartTime() > 0
        ? entity.getFinishTime() > 0 ? RepositoryStatus.Type.NOT_INDEXED : RepositoryStatus.Type.INDEXING
        : RepositoryStatus.Type.QUEUED;
  }

  /**
   * Process sub repositories for the parent.
   *
   * @param parentId a parent Repository Id.
   * @param reindexingQueueItem the top {@link ReindexingQueueItem}.
   * @param parentCalc a calculator for all repositories.
   */
  private int processSubRepos(
      @Nonnull String parentId,
      @Nonnull ReindexingQueueItem reindexingQueueItem,
      CalcPercent parentCalc
  ) {
    // START_TIME ASC puts sub-items that have not started first.
    Query query = Query.select(FIELD_LIST_FOR_STATUS)
        .where("PARENT_ID = ?", parentId)
        .order("START_TIME ASC, REPOSITORY_ID ASC");
    List<ReindexQueueEntity> entities = new ArrayList<>();
    ao.stream(ReindexQueueEntity.class, query, entities::add);
    for (ReindexQueueEntity entity : entities) {
      // Sub-items are always processed recursively with their logs collected, even when the
      // top-level call asked for no logs.
      processRepo(entity, reindexingQueueItem, parentCalc, true, true, false);
    }
    return entities.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setIndexingStatusAsMainNode(@Nonnull String reindexId,
      @Nonnull RepositoryStatus.Type repositoryStatus, @Nullable String statusMessage,
      @Nonnull List<ReindexLogEntry> logMessages) {
    innerSetIndexingStatus(reindexId, repositoryStatus, statusMessage, logMessages, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setIndexingStatus(@Nonnull String reindexId,
      @Nonnull RepositoryStatus.Type repositoryStatus, @Nullable String statusMessage,
      @Nonnull List<ReindexLogEntry> logMessages) {
    innerSetIndexingStatus(reindexId, repositoryStatus, statusMessage, logMessages, false);
  }

  private void innerSetIndexingStatus(@Nonnull String reindexId,
      @Nonnull RepositoryStatus.Type repositoryStatus,
      @Nullable String statusMessage, @Nonnull List<ReindexLogEntry> logMessages,
      boolean itIsMainNode) {
    ReindexQueueLogEntity logEntity = findReindexQueueLogEntity(reindexId);
    if (logEntity != null) {
      // do not overwrite ERROR; WARNING is overwritten only by ERROR
      if (logEntity.getRepositoryStatus() != RepositoryStatus.Type.ERROR
          && (repositoryStatus == RepositoryStatus.Type.ERROR
          || logEntity.getRepositoryStatus() != RepositoryStatus.Type.WARNING)) {
        // Status and message change together. When an existing ERROR or WARNING is kept, its
        // message is kept too, while the new log messages below are still appended.
        logEntity.setRepositoryStatus(repositoryStatus);
        logEntity.setStatusMessage(statusMessage);
      }

      addMessagesToEntity(logEntity, logMessages);

      if (itIsMainNode) {
        log.warn("Log entry for reindexId = {} exists, marking it as a first log of the main "
            + "indexing node", reindexId);
        // The main-node flag is only ever raised here, never cleared.
        logEntity.setMainNode(1);
      }

      logEntity.save();
    } else {
      // With no row for this node yet, a new one is created with the given status, without the
      // precedence check.
      createReindexQueueLogEntity(
          reindexId, myNodeId, safeGetIndexingLogString(logMessages), repositoryStatus,
          statusMessage, itIsMainNode
      );
    }

    if (log.isDebugEnabled()) {
      log.debug(
          "INDEXING LOG: SET status={}, message={}, add to indexing log='{}'{}",
          repositoryStatus,
          statusMessage,
          logMessages.stream().map(ReindexLogEntry::getMessage).collect(Collectors.joining(",")),
          getLogState(reindexId)
      );
    }
  }

  /**
   * Add messages to the indexing log for the given entity
   *
   * @param entity to modify
   * @param logMessages new messages
   */
  private void addMessagesToEntity(@Nonnull ReindexQueueLogEntity entity,
      @Nonnull List<ReindexLogEntry> logMessages) {
    // An empty list leaves the row untouched.
    if (logMessages.isEmpty()) {
      return;
    }
    try {
      // The whole JSON array is read, extended and rewritten on every append.
      List<ReindexLogEntry> existingLogMessages = getIndexingLogEntries(entity.getIndexingLog());
      existingLogMessages.addAll(logMessages);

      entity.setIndexingLog(getIndexingLogString(existingLogMessages));
    } catch (IOException e) {
      log.warn(
          "Error storing log messages for reindexId={} and nodeId={}",
          entity.getReindexId(), entity.getNodeId(), e
      );
    }
  }

  /**
   * Transfer indexingLog to the string for storing in the AO entity
   *
   * @param logMessages list of log messages to represent
   * @return String object containing indexingLog
   */
  @Nonnull
  private String getIndexingLogString(@Nonnull List<ReindexLogEntry> logMessages)
      throws IOException {
    return objectMapper.writeValueAsString(logMessages);
  }

  /**
   * Transfer indexingLog to the string for storing in the AO entity, do not throw IOException
   *
   * @param logMessages list of log messages to represent
   * @return String object containing indexingLog
   */
  @Nonnull
  private String safeGetIndexingLogString(@Nonnull List<ReindexLogEntry> logMessages) {
    try {
      return getIndexingLogString(logMessages);
    } catch (IOException e) {
      log.warn("Error storing log messages {}", logMessages, e);
      // A serialisation failure stores an empty array instead of failing the caller.
      return EMPTY_INDEXING_LOG;
    }
  }

  /**
   * Transfer indexingLog stored in the table from String to the list of log entries
   *
   * @param indexingLog String, as stored in the table
   * @return List of log messages
   */
  @VisibleForTesting
  List<ReindexLogEntry> getIndexingLogEntries(String indexingLog) throws IOException {
    // The stored text must be a JSON array; EMPTY_INDEXING_LOG gives an empty list.
    // addMessagesToEntity appends to the result, so the list has to be mutable.
    return objectMapper.readValue(indexingLog, new TypeReference<List<ReindexLogEntry>>() {});
  }

  /**
   * Performs repository integrity check and removes broken records from DB.
   *
   * @param existingRepoIds existed repositories
   */
  @Override
  public void cleanRepositoryLocks(Set<Integer> existingRepoIds) {
    final Set<Integer> remainingRepoIds = new HashSet<>(existingRepoIds);
    // Adding ALL_REPO_ID keeps its lock row and recreates it if it is missing.
    remainingRepoIds.add(ALL_REPO_ID);

    ao.stream(ReindexLockEntity.class, entity -> {
      // The streamed instance is used only for its ID; the row is fetched again before it is
      // changed or deleted.
      ReindexLockEntity lockEntity = ao.get(ReindexLockEntity.class, entity.getID());
      // remove succeeds only once per repository, so the first lock row is kept and released,
      // while any further row of the same repository is deleted, as are rows of repositories not
      // in the set.
      if (remainingRepoIds.remove(lockEntity.getRepositoryId())) {
        if (lockEntity.getLocked() > 0) {
          lockEntity.setLocked(0);
          lockEntity.setNodeId("");
          lockEntity.save();
        }
      } else {
        ao.delete(lockEntity);
      }
    });

    // Repositories still in the set had no lock row and get a fresh, unlocked one.
    for (Integer repoId : remainingRepoIds) {
      createRepositoryLockInternal(repoId);
    }
  }

  /**
   * Cleans queue table removing all queued items and marking unfinished ones as {@link
   * RepositoryStatus.Type#NOT_INDEXED}.
   */
  @Override
  public void cleanTheQueue() {
    // clear queued items
    ao.deleteWithSQL(ReindexQueueEntity.class, REMOVE_ALL_QUEUED_CONDITION);
    // mark unfinished indexing tasks
    ReindexQueueEntity[] res = ao.find(ReindexQueueEntity.class,
        Query.select().where(INDEXING_STATUS_CONDITION));

    // Running rows of every node are marked, not only this node's. A log row already at ERROR or
    // WARNING keeps that status because of the precedence in innerSetIndexingStatus.
    if (res != null) {
      // clear unfinished items
      for (ReindexQueueEntity entity : res) {
        String errorMessage = "Indexing has not been finished for repository (repoId="
            + entity.getRepositoryId() + "). It has been marked as NOT INDEXED on the plugin "
            + "restart.";
        setIndexingStatus(entity.getEntityId(), RepositoryStatus.Type.NOT_INDEXED, "Unfinished indexing",
            Collections.singletonList(new ReindexLogEntry(errorMessage, true)));
        entity.setFinishTime(System.currentTimeMillis());
        entity.setFinished(1);
        entity.save();
      }
    }
  }

  /**
   * Adds all repositories to queue on migration.
   *
   * @param gitManagerIds All repositories
   * @return true, if migration was successful.
   */
  @SuppressWarnings("UnusedReturnValue")
  @Override
  public boolean migrateTheQueue(Collection<Integer> gitManagerIds) {
    // Nothing checks for existing rows. Each repository gets a started-and-finished entry with an
    // UPDATED log row, which is never picked for work.
    for (Integer repoId : gitManagerIds) {
      createReindexQueueEntity(null, repoId, OP_REINDEX, OP_FLAG_NONE,
          ReindexSource.INITIAL_REINDEX, 0, PRIORITY_SCHEDULED_REINDEX, true
      );
    }
    return true;
  }

  /**
   * Sets the started flag for all queue items according to their start time on migration.
   *
   * @return true, if migration was successful.
   */
  @Override
  public boolean migrateTheQueueInitStarted() {
    for (ReindexQueueEntity entity : ao.find(ReindexQueueEntity.class)) {
      // STARTED is derived from START_TIME, so a START_TIME of 0 gives 0 and any positive value
      // gives 1.
      entity.setStarted(entity.getStartTime() > 0 ? 1 : 0);
      entity.save();
    }
    return true;
  }

  /**
   * Creates a new record in AO with default parameters for a new repository.
   *
   * @param repoId a plugin repository ID.
   */
  private ReindexLockEntity createRepositoryLockInternal(int repoId) {
    return ao.create(ReindexLockEntity.class,
        new DBParam("REPOSITORY_ID", repoId),
        new DBParam("NODE_ID", ""),
        new DBParam("START_TIME", 0L),
        new DBParam("LOCKED", 0)
    );
  }

  /**
   * Returns the existing lock from {@link ReindexLockEntity} or creates a new one if it doesn't
   * exist.
   *
   * @param repoId ID of the repository
   */
  private ReindexLockEntity getRepositoryLock(int repoId) {
    Query lockQuery = Query.select().where(REPOSITORY_CONDITION, repoId);
    ReindexLockEntity[] result = ao.find(ReindexLockEntity.class, lockQuery);

    if (result != null && result.length > 0) {
      return result[0];
    }

    // Create the lock if it doesn't exist
    log.warn("ReindexLock is not found for repository repoId={}, creating the lock...", repoId);
    // Called from getNextFromQueue, which holds the cluster lock.
    return createRepositoryLockInternal(repoId);
  }

  /**
   * @param entity the entity.
   */
  public static String getStringRepresentation(ReindexQueueEntity entity) {
    return
        "repoId=" + entity.getRepositoryId() + ", type=" + entity.getOperationType() + ", flags=" + entity
            .getOperationFlags() + ", time=" + entity.getTimeToStart() + ", priority=" + entity.getPriority()
            + ", source=" + entity.getReindexSource().name() + ", insertionTime=" + entity.getInsertionTime()
            + ", entityID=" + entity.getEntityId() + ", parentId='" + entity.getParentId() + "'";
  }

  /**
   * It does the following operations on an entity:
   * <ul>
   *    <li>queries entities from the base;</li>
   *    <li>takes the first found entity;</li>
   *    <li>performs the action with a found entity.</li>
   * </ul>
   *
   * @return true, if the operation has been performed successfully
   */
  private boolean performOperationOnEntity(Query query,
      @Nonnull Consumer<ReindexQueueEntity> operation,
      boolean ignoreErrors) {
    ReindexQueueEntity[] res = ao.find(ReindexQueueEntity.class, query);

    if (res != null && res.length > 0) {
      ReindexQueueEntity reindexQueueEntity = res[0];
      // Only the first matching row is changed and saved.
      operation.accept(reindexQueueEntity);
      reindexQueueEntity.save();

      return true;
    }

    if (!ignoreErrors) {
      log.warn("ReindexQueueEntity for '{}' {} not found!",
          query.getWhereClause(), query.getWhereParams());
    }

    return false;
  }

  /**
   * Prints the waiting queue items.
   */
  private void logQueue() {
    if (log.isDebugEnabled()) {
      // Lists only queued rows, in the order getNextFromQueue would consider them, but without its
      // time and lock filters.
      Query query = Query.select("ID, ENTITY_ID, REPOSITORY_ID, OPERATION_TYPE, PARENT_ID, "
              + "OPERATION_FLAGS, REINDEX_SOURCE, INSERTION_TIME, TIME_TO_START, PRIORITY, "
              + "START_TIME, FINISH_TIME, FINISHED")
          .where(QUEUED_STATUS_CONDITION)
          .order("PRIORITY DESC, INSERTION_TIME ASC, REPOSITORY_ID ASC");
      StringBuilder sb = new StringBuilder();
      final int[] count = { 0 };
      ao.stream(ReindexQueueEntity.class, query, entity -> sb.append("\n")
          .append(++count[0])
          .append(". ")
          .append(getStringRepresentation(entity))
      );
      log.debug("\n------- REINDEX QUEUE (size={}):{}", count[0], sb);
    }
  }

  /**
   * Prints the current operation state from the queue.
   *
   * @param reindexId the ID
   *
   * @return the log string.
   */
  private String getLogState(String reindexId) {
    // The queries run only at debug level. Otherwise the empty string returned lets callers append
    // the result unconditionally.
    if (log.isDebugEnabled()) {
      Query query = Query.select("ID, ENTITY_ID, REPOSITORY_ID, OPERATION_TYPE, PARENT_ID, "
              + "OPERATION_FLAGS, REINDEX_SOURCE, INSERTION_TIME, TIME_TO_START, PRIORITY, "
              + "START_TIME, FINISH_TIME, FINISHED")
          .where(ENTITY_KEY_CONDITION + " AND " + "START_TIME > 0", reindexId);
      List<ReindexQueueEntity> entities = new ArrayList<>();
      ao.stream(ReindexQueueEntity.class, query, entities::add);
      StringBuilder sb = new StringBuilder();

      for (ReindexQueueEntity entity : entities) {
        sb.append("\nrepoId=")
            .append(entity.getRepositoryId())
            .append(", type=")
            .append(entity.getOperationType())
            .append(", started=")
            .append(entity.getStartTime())
            .append(", finished=")
            .append(entity.getFinishTime())
            .append(", flags=")
            .append(entity.getOperationFlags())
            .append(", reindexId=")
            .append(entity.getEntityId());

        Query subQuery =
            Query.select("ID, NODE_ID, INDEXING_LOG, REPOSITORY_STATUS, STATUS_MESSAGE")
                .where(REINDEX_KEY_CONDITION, entity.getEntityId())
                .order("NODE_ID ASC");
        ao.stream(ReindexQueueLogEntity.class, subQuery, logEntity -> {
          List<ReindexLogEntry> indexingLog = new ArrayList<>();
          try {
            // An unparsable log is shown with size 0.
            indexingLog = getIndexingLogEntries(logEntity.getIndexingLog());
          } catch (Exception ignored) {
            // just safely skip incorrect log entries
          }
          sb.append("\n\tnodeId=")
              .append(logEntity.getNodeId())
              .append(", status=")
              .append(logEntity.getRepositoryStatus().name())
              .append(", message=")
              .append(logEntity.getStatusMessage())
              .append(", indexingLog size=")
              .append(indexingLog.size())
              .append(": ")
              .append(
                  indexingLog.stream().map(ReindexLogEntry::getMessage)
                      .collect(Collectors.joining(","))
              );
        });
      }

      return "\n------- CURRENT STATE:" + sb;
    }

    return "";
  }

  /**
   * If index must be reset.
   *
   * @param opFlags operation flags.
   * @return true if need to reset index.
   */
  public static boolean isIndexReset(int opFlags) {
    // Bit test: flags 1 or 3 give true, 0 or 2 give false.
    return (opFlags & OP_REINDEX_FLAG_RESET) > 0;
  }

  private static class CalcPercent {
    double finishedNum = 0;
    int totalNum = 0;

    double getResult() {
      // With nothing counted the result is 0, which avoids a division by zero.
      return totalNum == 0 ? 0 : (finishedNum / totalNum);
    }
  }

  private static class GetReindexQueueItemsSqlBuilder {
    private final Query query;
    private final WhereBuilder where;

    public GetReindexQueueItemsSqlBuilder(Query query) {
      this.query = query;
      this.where = new WhereBuilder();
    }

    public GetReindexQueueItemsSqlBuilder filterByTrigger(@Nullable ReindexSource trigger) {
      if (trigger == null) {
        return this;
      }
      ReindexSource[] similarTriggers = trigger.getSimilarTriggers();
      if (similarTriggers.length == 0) {
        throw new InternalGitPluginErrorException("similarTriggers is empty");
      }
      // One placeholder per similar trigger, so three triggers give "REINDEX_SOURCE IN (?,?,?)".
      // An empty list throws instead of building an IN clause with no parameter.
      final String whereCondition =
          "REINDEX_SOURCE IN (" + StringUtils.repeat("?,", similarTriggers.length - 1) + "?)";
      where.and(whereCondition, Arrays.asList(similarTriggers));
      return this;
    }

    public GetReindexQueueItemsSqlBuilder filterByOperationType(@Nullable Integer operationType) {
      if (operationType == null) {
        return this;
      }

      switch (operationType) {
        case OP_REINDEX:
        case OP_GIT_GC:
        case OP_RM_REPO:
          where.and("OPERATION_TYPE = ?", operationType);
          break;
        // An unknown operation type adds no condition, so it widens the result rather than
        // emptying it.
        default:
          break;
      }

      return this;
    }

    public GetReindexQueueItemsSqlBuilder filterByStatus(@Nullable ReindexQueueManager.Status status) {
      if (status == null) {
        return this;
      }

      switch (status) {
        case QUEUED:
          where.and(QUEUED_STATUS_CONDITION);
          break;
        case INDEXING:
          where.and(INDEXING_STATUS_CONDITION);
          break;
        case INDEXED:
          where.and(INDEXED_STATUS_CONDITION);
          break;
        case ERROR:
          // A row matches if any node's log row holds ERROR or WARNING. DISTINCT keeps a queue row
          // that has several matching log rows from appearing more than once.
          query
              .join(ReindexQueueLogEntity.class, "L.REINDEX_ID = Q.ENTITY_ID")
              .alias(ReindexQueueLogEntity.class, "L");
          if (query.getAlias(ReindexQueueEntity.class) == null) {
            query.alias(ReindexQueueEntity.class, "Q");
          }
          where.and(
              "L.REPOSITORY_STATUS in (?, ?)",
              Arrays.asList(new Object[]{RepositoryStatus.Type.ERROR, RepositoryStatus.Type.WARNING}));
          query.distinct();
          break;
        default:
          break;
      }

      return this;
    }

    public GetReindexQueueItemsSqlBuilder filterByNode(String node) {
      if (node == null) {
        return this;
      }

      // Only the main-node log row decides which node an item belongs to.
      if (query.getAlias(ReindexQueueLogEntity.class) == null) {
        query
            .join(ReindexQueueLogEntity.class, "L.REINDEX_ID = Q.ENTITY_ID")
            .alias(ReindexQueueLogEntity.class, "L");
      }
      if (query.getAlias(ReindexQueueEntity.class) == null) {
        query.alias(ReindexQueueEntity.class, "Q");
      }

      where.and("L.MAIN_NODE = 1 AND L.NODE_ID = ?", node);

      return this;
    }

    public GetReindexQueueItemsSqlBuilder filterByRepoNameOrIdOrParentId(@Nullable String filter) {
      if (StringUtils.isEmpty(filter)) {
        return this;
      }

      // This is an inner join, so when a filter is set, items whose REPOSITORY_ID has no
      // GitRepository row drop out.
      query.join(GitRepository.class, "Q.REPOSITORY_ID = R.ID").alias(GitRepository.class, "R");
      if (query.getAlias(ReindexQueueEntity.class) == null) {
        query.alias(ReindexQueueEntity.class, "Q");
      }

      final OrConditionBuilder orCondition = new OrConditionBuilder();
      // The filter matches name substrings. A '%' or '_' in the filter keeps its LIKE meaning.
      orCondition.or("(R.DISPLAY_NAME LIKE ?)", ("%" + filter + "%"));
      orCondition.or("(R.GROUP_NAME LIKE ?)", ("%" + filter + "%"));
      orCondition.or("(Q.PARENT_ID = ?)", filter);
      orCondition.or("(Q.ENTITY_ID = ?)", filter);
      Long repoId = this.parseLong(filter);
      if (repoId != null) {
        // The repository ID is compared only when the whole filter parses as a number; "12" does,
        // "12a" does not.
        orCondition.or("(R.ID = ?)", repoId);
      }

      where.and(orCondition.build(), orCondition.getWhereConditionParams());

      return this;
    }

    private Long parseLong(String filter) {
      try {
        return Long.valueOf(filter);
      } catch (final NumberFormatException ex) {
        return null;
      }
    }

    /**
     * Returns final sql query.
     */
    public Query build() {
      where.applyAndTo(query);
      return query;
    }
  }
}
