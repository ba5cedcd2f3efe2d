/*
 * Checks the shared reindex queue reached through Indexing.queue(). It covers how a second request
 * for a waiting task merges into that task, how a task topped later outranks one topped earlier,
 * which tasks cancel and clear remove, and that a delayed task waits for its start time. The
 * BeforeEach step connects a repository for every test, and the AfterEach step clears the queue,
 * so waiting tasks do not leak into the next test.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.OP_FLAG_NONE;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.OP_GIT_GC;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.OP_REINDEX;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.PRIORITY_GC;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.PRIORITY_MANUAL_REINDEX;
import static com.alnodex.jira.git.services.indexer.revisions.Indexing.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules of the persistent reindex queue, as the host runs it. */
class ReindexQueueManagerImplTest {

    /**
     * One minute in milliseconds, the unit of the start times passed to putToQueue.
     */
    private static final long MINUTE = 60000;

    private int repoId;

    @BeforeEach
    void connect() throws Exception {
        // Every putToQueue call below targets the repository ID returned here.
        repoId = Indexing.connect("rules", Indexing.path(Indexing.repository("rules", "DEMO-1")), "");
    }

    @AfterEach
    void clear() {
        // Clearing removes only waiting tasks, as the second test shows, so finished ones such as
        // the initial reindex remain.
        queue().clearQueuedItems();
    }

    @Test
    void requestsForAWaitingTaskMergeIntoItWithTheHighestPriorityEarliestStartAndAllFlags() {
        long now = System.currentTimeMillis();
        // The arguments are repository, operation, flags, source, start time and priority, in the
        // order the merged entity's getters read them back below.
        String first = queue().putToQueue(repoId, 1, 0, ReindexSource.WEB_HOOK, now + 20 * MINUTE, 10);

        // This request has the same repository and operation while the first task is still
        // waiting, so the same task ID comes back. The earlier start of 10 minutes replaces 20,
        // and flag 1 is added.
        assertEquals(first, queue().putToQueue(repoId, 1, 1, ReindexSource.PERIODIC_JOB, now + 10 * MINUTE, 5));
        // Priority 30 beats 10 and 5, but the later start of 30 minutes is ignored. The merged
        // source is MANUAL, which came with the latest request and also the highest priority.
        assertEquals(first, queue().putToQueue(repoId, 1, 0, ReindexSource.MANUAL, now + 30 * MINUTE, 30));
        ReindexQueueEntity merged = entity(first);
        assertEquals(30, merged.getPriority());
        assertEquals(now + 10 * MINUTE, merged.getTimeToStart());
        // The flags 0, 1 and 0 combine to 1.
        assertEquals(1, merged.getOperationFlags());
        assertEquals(ReindexSource.MANUAL, merged.getReindexSource());
        // Operation 2 differs from 1, so a separate task ID is issued even though the repository
        // is the same.
        assertFalse(first.equals(queue().putToQueue(repoId, 2, 0, ReindexSource.MANUAL, now + 10 * MINUTE, 30)),
                "another operation is another task");
    }

    @Test
    void tasksRaisedLaterOutrankTasksRaisedBeforeAndOnlyWaitingTasksAreCancelledOrCleared() {
        // This is the reindex queued when BeforeEach connected the repository, found by its
        // INITIAL_REINDEX source among up to 1000 items. It is already finished, as the last
        // assertion confirms.
        String done = queue().getItems(null, 1000, null, ReindexSource.INITIAL_REINDEX, null, null, null).stream()
                .filter(item -> item.getRepositoryId() == repoId).findFirst().get().getEntityId();
        long later = System.currentTimeMillis() + 10 * MINUTE;
        String reindex = queue().putToQueue(repoId, OP_REINDEX, OP_FLAG_NONE, ReindexSource.MANUAL, later, PRIORITY_MANUAL_REINDEX);
        String gc = queue().putToQueue(repoId, OP_GIT_GC, OP_FLAG_NONE, ReindexSource.PERIODIC_JOB, later, PRIORITY_GC);

        // top raises a task above the others. gc is topped last and ends with the higher priority,
        // whatever the starting values of PRIORITY_GC and PRIORITY_MANUAL_REINDEX.
        assertTrue(queue().top(reindex));
        assertTrue(queue().top(gc));
        assertTrue(entity(gc).getPriority() > entity(reindex).getPriority());

        // A finished task cannot be cancelled. A waiting one can, and it is then gone from the
        // queue.
        assertFalse(queue().cancel(done));
        assertTrue(queue().cancel(reindex));
        assertNull(queue().getReindexQueueItem(reindex));
        queue().clearQueuedItems();
        assertNull(queue().getReindexQueueItem(gc));
        assertTrue(queue().getReindexQueueItem(done).isFinished());
    }

    @Test
    void delayedTaskWaitsForItsTimeThenRuns() throws Exception {
        // The task is due 2 seconds ahead, so after 500 ms it must not have started yet.
        // Indexing.await then waits for it to run.
        String delayed = queue().putToQueue(repoId, 1, 0, ReindexSource.WEB_HOOK, System.currentTimeMillis() + 2000, 24);
        Thread.sleep(500);
        assertFalse(queue().getReindexQueueItem(delayed).isStarted());
        Indexing.await(delayed);
    }

    private static ReindexQueueEntity entity(String taskId) {
        // The last argument filters by task ID, so at most one item comes back. get(0) throws if
        // the task is no longer in the queue.
        return queue().getItems(null, 1, null, null, null, null, taskId).get(0);
    }
}
