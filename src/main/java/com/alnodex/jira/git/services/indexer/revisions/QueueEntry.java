/*
 * Base class for a queued repository operation (remove, delete, reindex, scan or wait) covering
 * one repository or a batch. Construction adds the batch ids to a collection shared with the
 * queue. foundDuplicated removes them again and links this entry's progress analyser to another
 * entry's UUID. Subclasses supply doRun, and run wraps it with an MDC reset and optional start and
 * finish timing. Ordering is by operation kind, then batch size, then the sum of ids.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.MDC;

public abstract class QueueEntry implements Runnable, Comparable<QueueEntry> {

    private final Map<String, Long> tasksTimeLog;
    /**
     * Shared by all entries and changed only through setLogTasks; while it is false, no timings
     * are recorded.
     */
    static private boolean logTasks;

    public enum Operation {
        RM_REPO, DELETE, REINDEX, SCAN, WAIT;
    }
    private final Collection<Integer> queuedRepoIds;
    private final Integer repoId;
    final Collection<Integer> batchOfRepositoryIds;
    private final Operation type;
    private final UUID uuid;
    private final AnalysersHistoryCache analysersHistory;
    
    public QueueEntry(Integer repoId, Operation type, UUID uuid, Collection<Integer> queuedRepoIds,
            AnalysersHistoryCache analysersHistory, Map<String, Long> tasksTimeLog) {
        this(Collections.singletonList(repoId), type, uuid, queuedRepoIds, analysersHistory, tasksTimeLog);
    }

    public QueueEntry(Integer repoId, Operation type, Collection<Integer> queuedRepoIds,
            AnalysersHistoryCache analysersHistory, Map<String, Long> tasksTimeLog) {
        this(Collections.singletonList(repoId), type, null, queuedRepoIds, analysersHistory, tasksTimeLog);
    }

    public QueueEntry(List<Integer> batchOfRepositoryIds, Operation type, UUID uuid,
            Collection<Integer> queuedRepoIds, AnalysersHistoryCache analysersHistory, Map<String, Long> tasksTimeLog) {
        this.queuedRepoIds = queuedRepoIds;
        this.uuid = uuid != null ? uuid : UUID.randomUUID();
        // Only a single-element batch gets a repoId; larger batches leave it null, which getRepoId
        // cannot unbox.
        this.repoId = batchOfRepositoryIds.size() == 1 ? batchOfRepositoryIds.get(0) : null;
        this.type = type;
        this.batchOfRepositoryIds = batchOfRepositoryIds;
        this.analysersHistory = analysersHistory;
        this.tasksTimeLog = tasksTimeLog;
        queuedRepoIds.addAll(this.batchOfRepositoryIds);
    }

    public void foundDuplicated(QueueEntry other) {
        // Collection.remove drops one occurrence per id, undoing what the constructor added.
        for (Integer repoId : batchOfRepositoryIds) {
            // remove from queuedRepositories useless operation
            queuedRepoIds.remove(repoId);
        }
        // let's transfer UUID to the other
        if (analysersHistory != null) {
            ReindexProgressAnalyser thisAnalyser = analysersHistory.getAnalyser(uuid.toString());
            // After this link, the analyser under this UUID answers progress, monitor and finished
            // queries from the analyser under the other entry's UUID.
            thisAnalyser.setLinkedProgressAnalyser(other.getUuid().toString());
        }
    }

    @Override
    public void run() {
        // reset MDC context
        MDC.clear();
        // Clearing MDC first keeps logging context from an earlier task on the same thread out of
        // this one.
        try {
            if (logTasks && tasksTimeLog != null) {
                // Keys look like "REINDEX_start_<uuid>"; the finally block records the finish time
                // even when doRun throws.
                tasksTimeLog.put(type.name() + "_start_" + getUuid(), System.currentTimeMillis());
            }
            doRun();
        } finally {
            if (logTasks && tasksTimeLog != null) {
                tasksTimeLog.put(type.name() + "_finish_" + getUuid(), System.currentTimeMillis());
            }
        }
    }

    abstract public void doRun();

    /**
     * @return the uuid
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * @return the repoId
     */
    public int getRepoId() {
        return repoId;
    }

    /**
     * @return the type
     */
    public Operation getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashing and equals use only repoId and type, so UUIDs are ignored; batch entries of one
        // type all match because their repoId is null.
        hash = 53 * hash + (this.repoId != null ? this.repoId.hashCode() : 0);
        hash = 53 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final QueueEntry other = (QueueEntry) obj;
        if (this.repoId != other.repoId && (this.repoId == null || !this.repoId.equals(other.repoId))) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(QueueEntry other) {
        if (other == null) {
            return -1;
        }
        // Lower ordinals sort first, in enum order RM_REPO, DELETE, REINDEX, SCAN, WAIT; a null
        // type counts as ordinal 0.
        int order = type == null ? 0 : type.ordinal();
        int otherOrder = other.type == null ? 0 : other.type.ordinal();
        int res = order - otherOrder;
        if (res != 0) {
            return res;
        }
        res = batchOfRepositoryIds.size() - other.batchOfRepositoryIds.size();
        if (res != 0) {
            return res;
        }
        // Final tie-break on id sums: REINDEX [3] sorts before REINDEX [5] because 3 - 5 is
        // negative.
        return batchOfRepositoryIds.stream().mapToInt(Integer::intValue).sum() -
               other.batchOfRepositoryIds.stream().mapToInt(Integer::intValue).sum();
    }
    
    // should be used only from tests!!!
    @VisibleForTesting
    static public void setLogTasks(boolean logTasks) {
        QueueEntry.logTasks = logTasks;
    }

}
