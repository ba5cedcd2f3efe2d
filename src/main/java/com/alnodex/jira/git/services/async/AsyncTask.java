/*
 * Base for repository-keyed runnable tasks: equals and hashCode use only repoId, so two tasks of
 * the same class for the same repository compare equal even though each has its own UUID.
 * Subclasses supply the repository currently being processed and their queue operation type.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.services.indexer.revisions.QueueEntry;

import java.util.Objects;
import java.util.UUID;

abstract class AsyncTask implements Runnable {

    Integer repoId;
    private UUID uuid;

    public AsyncTask(Integer repoId) {
        this(repoId, null);
    }

    private AsyncTask(Integer repoId, UUID uuid) {
        // The public constructor always passes null, so every task gets a fresh random UUID.
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
        this.repoId = repoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AsyncTask that = (AsyncTask) o;

        return Objects.equals(repoId, that.repoId);
    }

    @Override
    public int hashCode() {
        return repoId != null ? repoId.hashCode() : 0;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public UUID getUuid() {
        return uuid;
    }

    abstract Integer getCurrentProcessingRepoId();

    abstract QueueEntry.Operation getOperationType();

}
