/*
 * In-memory implementation of ReindexQueueLogEntity that keeps reindex id, node id, log, status
 * and message in plain fields instead of a database row. The constructor fills those five fields,
 * and their getters and setters read and write them directly. Main node and ID always read as 0,
 * and the persistence and listener methods throw UnsupportedOperationException. The object can be
 * built and read without an EntityManager, but it must not reach code that saves it or registers
 * listeners.
 */
package com.alnodex.jira.git.ao.model;

import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;

import java.beans.PropertyChangeListener;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

public class MockReindexQueueLogEntity implements ReindexQueueLogEntity {

    String reindexId;
    String nodeId;
    String indexingLog;
    RepositoryStatus.Type repositoryStatus;
    String statusMessage;

    public MockReindexQueueLogEntity(final String reindexId,
                                     final String nodeId,
                                     final String indexingLog,
                                     final RepositoryStatus.Type repositoryStatus,
                                     final String statusMessage) {
        this.reindexId = reindexId;
        this.nodeId = nodeId;
        this.indexingLog = indexingLog;
        this.repositoryStatus = repositoryStatus;
        this.statusMessage = statusMessage;
    }

    @Override
    public String getReindexId() {
        return reindexId;
    }

    @Override
    public void setReindexId(final String reindexId) {
        this.reindexId = reindexId;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public int getMainNode() {
        return 0;
    }

    @Override
    public void setMainNode(final int isMainNode) {
    }

    @Override
    public String getIndexingLog() {
        return indexingLog;
    }

    @Override
    public void setIndexingLog(final String indexingLog) {
        this.indexingLog = indexingLog;
    }

    @Override
    public RepositoryStatus.Type getRepositoryStatus() {
        return repositoryStatus;
    }

    @Override
    public void setRepositoryStatus(final RepositoryStatus.Type repositoryStatus) {
        this.repositoryStatus = repositoryStatus;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public int getID() {
        return 0;
    }

    /**
     * From here on, every lifecycle, EntityManager, entity type and listener method throws
     * UnsupportedOperationException, so any path that saves or inspects this object as a live
     * entity fails at once.
     */
    public void init() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityManager getEntityManager() {
        throw new UnsupportedOperationException();
    }

    public <X extends RawEntity<Integer>> Class<X> getEntityType() {
        throw new UnsupportedOperationException();
    }

    public void addPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
        throw new UnsupportedOperationException();
    }

    public void removePropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
        throw new UnsupportedOperationException();
    }
}
