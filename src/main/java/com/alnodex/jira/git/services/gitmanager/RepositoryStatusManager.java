/*
 * Declares how reindex queue items record a status type, an optional status message and log
 * entries, and how a repository's current status and log are read back by its id.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.jira.git.services.async.ReindexLogEntry;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RepositoryStatusManager {
    void setRepositoryStatusAsMainNode(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType, @Nonnull String logMessage);

    /**
     * The two- and three-argument forms both delegate to the list-based setter with a null status
     * message; the three-argument form wraps its log message as a single entry.
     */
    default void setRepositoryStatus(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType) {
        setRepositoryStatus(reindexId, statusType, null, Collections.emptyList());
    }

    default void setRepositoryStatus(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType, @Nonnull String logMessage) {
        setRepositoryStatus(reindexId, statusType, null, Collections.singletonList(new ReindexLogEntry(logMessage)));
    }

    /**
     * Records the failure with the ERROR type, whatever the failure.
     */
    default void setRepositoryStatus(@Nonnull String reindexId, @Nonnull String statusMessage, @Nonnull String logMessage, @Nonnull Throwable exception) {
        setRepositoryStatus(reindexId, RepositoryStatus.Type.ERROR, statusMessage, logMessage, exception);
    }

    void setRepositoryStatus(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType, @Nonnull String statusMessage, @Nonnull String logMessage, @Nonnull Throwable exception);

    void setRepositoryStatus(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType, @Nullable String statusMessage, @Nonnull List<ReindexLogEntry> logMessages);

    RepositoryStatus getRepositoryStatus(int repoId);

    List<ReindexLogEntry> getRepositoryIndexingLog(int repoId);

    void addMessageToReindexQueueItem(String reindexId, String message);
}
