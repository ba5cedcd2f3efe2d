/*
 * Pairs a queue entity with the repository lock acquired for it and the DAO that issued it.
 * Closing the item, for example at the end of try-with-resources, hands the lock back through
 * releaseRepositoryLock, and the entity stays readable through getEntity.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.ReindexLockEntity;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;

/**
 * Represents the locked entry of the {@link ReindexQueueEntity}
 */
public class ReindexQueueLockedItem implements AutoCloseable {
    private final ReindexQueueDao dao;
    private final ReindexQueueEntity entity;
    private final ReindexLockEntity lock;

    public ReindexQueueLockedItem(ReindexQueueDao dao, ReindexQueueEntity entity, ReindexLockEntity lock) {
        this.dao = dao;
        this.entity = entity;
        this.lock = lock;
    }

    public ReindexQueueEntity getEntity() {
        return entity;
    }

    /**
     * Releases the held {@link ReindexLockEntity}
     */
    @Override
    public void close() {
        dao.releaseRepositoryLock(lock);
    }
}
