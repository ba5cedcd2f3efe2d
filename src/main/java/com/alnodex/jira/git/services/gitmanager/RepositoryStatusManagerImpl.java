/*
 * Records and reads repository indexing status through the reindex queue DAO, logging failures
 * along the way. Setters write the status type, message and log entries onto the queue item
 * identified by reindexId. Readers look up a repository's item by id and turn a missing item into
 * NOT_INDEXED or an empty log.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.utils.LogUtils;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryStatusManagerImpl implements RepositoryStatusManager {
    private static final Logger log = LoggerFactory.getLogger(RepositoryStatusManagerImpl.class);

    private final ReindexQueueDao reindexQueueDao;

    public RepositoryStatusManagerImpl(ReindexQueueDao reindexQueueDao) {
        this.reindexQueueDao = reindexQueueDao;
    }

    @Override
    public void setRepositoryStatus(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType, @Nonnull String statusMessage, @Nonnull String logMessage, @Nonnull Throwable exception) {
        // The stack trace goes to the server log here. The stored status message and the single
        // log entry both get the text LogUtils derives from the exception appended after a colon.
        log.error(logMessage, exception);
        String message = logMessage + ": " + LogUtils.getLocalizedMessage(exception);
        reindexQueueDao.setIndexingStatus(reindexId,
                statusType,
                statusMessage + ": " + LogUtils.getLocalizedMessage(exception),
                Collections.singletonList(new ReindexLogEntry(message, exception)
                ));
    }

    @Override
    public void setRepositoryStatus(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType, @Nullable String statusMessage, @Nonnull List<ReindexLogEntry> logMessages) {
        // Only entries flagged as errors are written to the server log, with their details on a
        // second line; every entry is still passed on for storage.
        for (ReindexLogEntry logMessage : logMessages) {
            if (logMessage.isError()) {
                log.error(logMessage.getMessage() + "\n" + logMessage.getDetails());
            }
        }
        reindexQueueDao.setIndexingStatus(reindexId, statusType, statusMessage, logMessages);
    }

    @Override
    public void setRepositoryStatusAsMainNode(@Nonnull String reindexId, @Nonnull RepositoryStatus.Type statusType, @Nonnull String logMessage) {
        // Records the same data as the plain setter, but through the DAO's main-node call and with
        // no status message.
        reindexQueueDao.setIndexingStatusAsMainNode(reindexId, statusType, null, Collections.singletonList(new ReindexLogEntry(logMessage)));
    }

    @Override
    public RepositoryStatus getRepositoryStatus(int repoId) {
        ReindexingQueueItem reindexingQueueItem = reindexQueueDao.getIndexingStatus(repoId, 1, false, false);
        // A repository with no queue item is reported as never indexed.
        if (reindexingQueueItem == null) {
            return new RepositoryStatus(RepositoryStatus.Type.NOT_INDEXED);
        }
        return new RepositoryStatus(reindexingQueueItem.getType(), reindexingQueueItem.getStatusMessage());
    }

    @Override
    public List<ReindexLogEntry> getRepositoryIndexingLog(int repoId) {
        // Differs from getRepositoryStatus only in the last DAO flag; a missing item yields an
        // empty list rather than null.
        ReindexingQueueItem reindexingQueueItem = reindexQueueDao.getIndexingStatus(repoId, 1, false, true);
        if (reindexingQueueItem == null) {
            return Collections.emptyList();
        }
        return reindexingQueueItem.getMessages();
    }

    @Override
    public void addMessageToReindexQueueItem(String reindexId, String message) {
        reindexQueueDao.addIndexingMessage(reindexId, new ReindexLogEntry(message));
    }
}
