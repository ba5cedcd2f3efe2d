/*
 * Tests ReindexQueueDaoImpl on an H2-backed ActiveObjects with the queue, queue log, repository
 * lock and repository tables. Each DAO is built for one cluster node id, with a JiraUtils proxy
 * and a ClusterLockManager over an in-memory ReentrantLock. The first test checks the order in
 * which queued items are handed out and how locked repositories are skipped. The second checks
 * listing and counting with filters on log status, node, source, operation and repository.
 */
package com.alnodex.jira.git.ao.dao;

import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.OP_FLAG_NONE;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.OP_REINDEX;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.PRIORITY_MANUAL_REINDEX;
import static com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl.PRIORITY_SCHEDULED_REINDEX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.ao.model.ReindexLockEntity;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.ao.model.ReindexQueueLogEntity;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.utils.JiraUtils;
import com.atlassian.beehive.ClusterLock;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.H2ActiveObjects;

class ReindexQueueDaoImplTest {

    @TempDir
    Path home;

    private H2ActiveObjects ao;
    private ReindexQueueDaoImpl dao;

    @BeforeEach
    void setUp() {
        ao = new H2ActiveObjects(home.resolve("ao").toString());
        // The repository table is needed for filtering queue items by repository name.
        ao.migrate(ReindexQueueEntity.class, ReindexQueueLogEntity.class, ReindexLockEntity.class, GitRepository.class);
        dao = dao("node-1");
    }

    /** The DAO as seen from one cluster node. */
    private ReindexQueueDaoImpl dao(String nodeId) {
        // This proxy answers only the node id call; any other JiraUtils method throws, so a code
        // path that needs more of JiraUtils fails at once.
        JiraUtils jiraUtils = (JiraUtils) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JiraUtils.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getNodeIdForDatabase")) {
                        return nodeId;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // A single lock for every name this manager hands out; each DAO built by this method gets
        // its own lock.
        ReentrantLock lock = new ReentrantLock();
        return new ReindexQueueDaoImpl(ao, jiraUtils, new ClusterLockManager(name -> new ClusterLock() {
            @Override
            public void lock() {
                lock.lock();
            }

            @Override
            public void unlock() {
                lock.unlock();
            }
        }));
    }

    @AfterEach
    void tearDown() {
        ao.close();
    }

    @Test
    void nextItemIsTheHighestPriorityOfAnUnlockedRepository() {
        // Lock rows exist only for repositories 1 and 2.
        dao.createRepositoryLock(1);
        dao.createRepositoryLock(2);
        String scheduled = dao.putToQueue(1, OP_REINDEX, OP_FLAG_NONE, ReindexSource.PERIODIC_JOB, 0, PRIORITY_SCHEDULED_REINDEX);
        String manual = dao.putToQueue(2, OP_REINDEX, OP_FLAG_NONE, ReindexSource.MANUAL, 0, PRIORITY_MANUAL_REINDEX);
        // repository 3 has no lock row, so the join never picks its item
        dao.putToQueue(3, OP_REINDEX, OP_FLAG_NONE, ReindexSource.MANUAL, 0, PRIORITY_MANUAL_REINDEX + 1);

        // The nearest-future lookup returns the scheduled item, not the manual one.
        assertEquals(scheduled, dao.getNearestFutureFromQueue().getEntityId());
        // The manual item has the higher priority and comes first. While it is held open, the next
        // call skips repository 2 and gives the scheduled item. A third call finds nothing, since
        // both repositories are busy and repository 3 has no lock row.
        try (ReindexQueueLockedItem first = dao.getNextFromQueue()) {
            assertEquals(manual, first.getEntity().getEntityId());
            try (ReindexQueueLockedItem second = dao.getNextFromQueue()) {
                assertEquals(scheduled, second.getEntity().getEntityId());
                assertNull(dao.getNextFromQueue());
            }
        }
        // Even after both items are closed, no further item is handed out.
        assertNull(dao.getNextFromQueue());
    }

    @Test
    void itemsAreListedByLogStatusAndRepositoryName() {
        // Named repository rows let the search filter match on display name.
        int alpha = ao.create(GitRepository.class, new DBParam("DISPLAY_NAME", "alpha")).getID();
        int beta = ao.create(GitRepository.class, new DBParam("DISPLAY_NAME", "beta")).getID();
        String failed = dao.putToQueue(alpha, OP_REINDEX, OP_FLAG_NONE, ReindexSource.MANUAL, 0, PRIORITY_MANUAL_REINDEX);
        String queued = dao.putToQueue(beta, OP_REINDEX, OP_FLAG_NONE, ReindexSource.MANUAL, 0, PRIORITY_MANUAL_REINDEX);
        // The main node logs the failure, with an error entry, for the first item only.
        dao.setIndexingStatusAsMainNode(failed, RepositoryStatus.Type.ERROR, "clone failed",
                Arrays.asList(new ReindexLogEntry("clone failed", true)));
        // a second node logs a warning for the same item: the ERROR filter joins both log rows
        dao("node-2").setIndexingStatus(failed, RepositoryStatus.Type.WARNING, "retry", Arrays.asList(new ReindexLogEntry("retry")));

        // Arguments: offset, limit, status, source, operation, node and search text. The ERROR
        // filter returns the failed item once, and the count is 1.
        assertEquals(Arrays.asList(failed), ids(dao.getReindexQueueItems(null, 10, ReindexQueueManager.Status.ERROR, null, null, null, null)));
        assertEquals(1, dao.getReindexQueueItemsCount(ReindexQueueManager.Status.ERROR, null, null, null, null));
        // Filtering by node "node-1" finds the item that this node logged.
        assertEquals(Arrays.asList(failed), ids(dao.getReindexQueueItems(null, 10, null, null, null, "node-1", null)));
        // "bet" matches part of the name "beta" together with the manual reindex filters.
        assertEquals(Arrays.asList(queued), ids(dao.getReindexQueueItems(null, 10, null, ReindexSource.MANUAL, OP_REINDEX, null, "bet")));
        // The search text also matches the repository id written as text.
        assertEquals(Arrays.asList(queued), ids(dao.getReindexQueueItems(null, 10, null, null, null, null, String.valueOf(beta))));
        // Under the QUEUED filter, both items are counted.
        assertEquals(2, dao.getReindexQueueItemsCount(ReindexQueueManager.Status.QUEUED, null, null, null, null));
        // Offset 1 skips the first of the two QUEUED items, so one remains.
        assertEquals(1, dao.getReindexQueueItems(1, 10, ReindexQueueManager.Status.QUEUED, null, null, null, null).size());
    }

    private static List<String> ids(List<ReindexQueueEntity> entities) {
        // Keeps the DAO's order so the list comparisons above check order too.
        return entities.stream().map(ReindexQueueEntity::getEntityId).collect(Collectors.toList());
    }
}
