/*
 * Queues repository reindex and revision-delete tasks onto a one-thread executor with a bounded
 * queue, so a single worker thread runs every Lucene index update in submission order. updateIndex
 * and removeEntries each wrap their work in an anonymous QueueEntry and pass it to
 * runAndCollectCounters, which checks the license and submits it. That method then either returns
 * the entry's UUID at once or blocks until the task has run. A reindex task puts a fresh progress
 * analyser into the shared analyser field when it starts and marks it finished when it ends, and
 * the progress getters read that field from other threads. queuedRepoIds and tasksTimeLog are
 * handed to every QueueEntry, and destroy shuts the executor down and clears it.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.alnodex.jira.git.utils.concurrent.JiraAdaptedThreadFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevisionIndexerImpl implements RevisionIndexer {

    private static final Logger log = LoggerFactory.getLogger(RevisionIndexerImpl.class);

    /** Idle thread will be terminated! */
    private static final long MAX_REINDEX_THREAD_IDLE_TIME_IN_MINS = 300L;
    /**
     * Capacity of the executor's ArrayBlockingQueue: once 20000 tasks are waiting, further submits
     * are rejected and runAndCollectCounters returns null.
     */
    private static final int MAX_QUEUE_SIZE = 20000;

    /**
     * Used as both core and maximum pool size, so the pool never grows past one worker and queued
     * tasks run strictly one after another.
     */
    private static final int MAX_LUCENE_INDEXING_THREADS = 1;

    private final RevisionIndexUpdater indexUpdater;
    private final AnalysersHistoryCache analysersHistory;

    /**
     * Replaced by initCounters at the start of each reindex task and never cleared afterwards; it
     * is null until the first reindex runs, which is why the getters and the delete task
     * null-check it.
     */
    private ReindexProgressAnalyser analyser;
    /**
     * Shared with every QueueEntry; each task removes its repository id here as soon as it starts
     * running. The synchronized wrapper guards single calls only, so iteration still needs a lock
     * on the list.
     */
    private final Collection<Integer> queuedRepoIds =
        Collections.synchronizedList(new LinkedList<Integer>());

    /**
     * Package-visible and non-final so tests can reach it and destroy can null it; getQueueSize
     * guards against that null.
     */
    @VisibleForTesting
    ThreadPoolExecutor executor;

    private final PluginLicenseManager licenseManager;
    private final RepositoryStatusManager repositoryStatusManager;
    private final I18nManager i18nManager;
    /**
     * Insertion-ordered map shared with every QueueEntry; getTasksTimeLog copies it under its own
     * lock.
     */
    private final Map<String, Long> tasksTimeLog = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Max simultaneous Lucene writers is configured to be 1, so exactly one thread updates the Lucene index. */
    public RevisionIndexerImpl(
        final RevisionIndexUpdater indexUpdater,
        final AnalysersHistoryCache analysersHistory,
        final PluginLicenseManager licenseManager,
        final RepositoryStatusManager repositoryStatusManager,
        final I18nManager i18nManager,
        final ExecutorManager executorManager) {
        // Uses the default queue capacity of MAX_QUEUE_SIZE.
        this(indexUpdater, analysersHistory, licenseManager, repositoryStatusManager,
            i18nManager, MAX_QUEUE_SIZE, executorManager);
    }

    @VisibleForTesting
    RevisionIndexerImpl(
        final RevisionIndexUpdater indexUpdater,
        final AnalysersHistoryCache analysersHistory,
        final PluginLicenseManager licenseManager,
        final RepositoryStatusManager repositoryStatusManager,
        final I18nManager i18nManager,
        final int maxQueueSize,
        final ExecutorManager executorManager) {
        this.indexUpdater = indexUpdater;
        this.analysersHistory = analysersHistory;
        this.licenseManager = licenseManager;
        this.repositoryStatusManager = repositoryStatusManager;
        this.i18nManager = i18nManager;

        // The pool is registered with the ExecutorManager under a fixed name and the returned
        // instance is kept. Its threads are daemons named by the "%d" counter, so they never keep
        // the JVM alive on shutdown.
        this.executor = executorManager.register("RevisionIndexerExecutor",
                new ThreadPoolExecutor(MAX_LUCENE_INDEXING_THREADS, MAX_LUCENE_INDEXING_THREADS,
                    MAX_REINDEX_THREAD_IDLE_TIME_IN_MINS, TimeUnit.MINUTES,
                    new ArrayBlockingQueue<Runnable>(maxQueueSize),
                    new ThreadFactoryBuilder()
                        .setNameFormat("alnodex-gitplugin-RevisionIndexerImpl:thread - %d")
                        .setThreadFactory(new JiraAdaptedThreadFactory())
                        .setDaemon(true)
                        .build()));
    }

    /**
     * Gives the running task its own analyser, keyed by the task's UUID string, so progress
     * getters report on the task now executing.
     */
    private void initCounters(QueueEntry task) {
        LogUtils.logDebugRepoList(log, "initCounters: Started a reindex task.", task.batchOfRepositoryIds);
        analyser = analysersHistory.createAnalyser(task.getUuid().toString());
    }

    /**
     * Only reached from the reindex task's finally block after initCounters has set analyser. The
     * finished analyser stays in the field, so getProgress keeps reading its last parameters.
     */
    private void resetCounters() {
        log.debug("resetCounters");
        analyser.setFinished(true);
    }

    /**
     * Returns "" without queuing anything when unlicensed, and null when the queue is full, the
     * caller is interrupted or the task threw. Otherwise it returns the entry's UUID string: with
     * async it is returned immediately, and without it result.get() yields that same UUID once the
     * task has run.
     */
    @VisibleForTesting
    @SuppressWarnings("unchecked")
    protected String runAndCollectCounters(QueueEntry entry, boolean async) {
        if (!LicensingUtils.isLicensed(licenseManager)) {
            return "";
        }

        // Submit for processing
        try {
            Future<String> result = executor.submit(entry, entry.getUuid().toString());
            // A synchronous call waits behind every task already queued, because there is only one
            // worker.
            return async ? entry.getUuid().toString() : result.get();
        } catch (RejectedExecutionException e) {
            log.warn("Reindex queue is full. Task {} was rejected", entry.getType(), e);
            return null;
        } catch (RuntimeException e) {
            log.error("Unexpected error while reindexing", e);
            throw e;
        } catch (InterruptedException e) {
            log.debug("Reindexer was interrupted", e);
            // Restores the interrupt flag so code further up the caller's stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            log.debug("Reindexer was interrupted", e);
            return null;
        } finally {
            // Runs on every exit path, including the rethrow of a RuntimeException.
            log.debug("Reindex queue size: {}", getQueueSize());
        }
    }

    @VisibleForTesting
    @SuppressWarnings("unchecked")
    protected int getQueueSize() {
        // Reads the field once into a local so a concurrent destroy cannot null it between the
        // check and the use; -1 means the executor is gone.
        ThreadPoolExecutor tmpExec = this.executor;
        if (tmpExec != null) {
            return tmpExec.getQueue().size();
        }
        return -1;
    }

    @Override
    public String updateIndex(final String reindexId, @Nonnull final SingleGitManager singleGitManager, final Locale locale,
            final int operationFlags, final boolean isMainNode, final boolean tagsChanged,
            boolean async) {
        // doRun executes on the worker thread, not the caller's, so every variable it captures
        // must stay valid until the task actually runs.
        QueueEntry runnable = new QueueEntry(singleGitManager.getId(),
                QueueEntry.Operation.REINDEX, queuedRepoIds, analysersHistory, tasksTimeLog) {
            @Override
            public void doRun() {
                initCounters(this);
                try {
                    // The field is typed Collection, which has only remove(Object), so the id is
                    // removed by value rather than taken as a list index.
                    queuedRepoIds.remove(singleGitManager.getId());
                    try {
                        ReindexProgressMonitor monitor = new ReindexProgressMonitor();
                        // Gives the analyser the new monitor before the update starts, so
                        // getProgressMonitor sees this run's monitor while it is in progress.
                        analyser.updateParameters(MAX_LUCENE_INDEXING_THREADS, 0, 0, monitor);
                        indexUpdater.updateIndexLocally(reindexId, singleGitManager, monitor, locale,
                                operationFlags, isMainNode, tagsChanged);
                    } catch (Throwable t) {
                        ReindexProgressMonitor monitor = analyser.getMonitor();
                        if (monitor != null)
                            monitor.addError(t);

                        repositoryStatusManager.setRepositoryStatus(reindexId,
                                i18nManager.getText(locale, "git.errors.lucene.indexing"),
                                LogUtils.getStdRepoLogString("Error Lucene index update for", singleGitManager), t);
                        // The exception is matched by class name as a string, so no compile-time
                        // dependency on that Spring OSGi class is needed; the match only adds a
                        // log line.
                        if ("org.springframework.osgi.service.importer.ServiceProxyDestroyedException"
                                .equals(t.getClass().getCanonicalName())) {
                            log.error("Interrupted reindex.");
                        }
                    }
                } finally {
                    resetCounters();
                }

            }
        };

        // Reindexing honours the caller's async flag, unlike deletion.
        return runAndCollectCounters(runnable, async);
    }

    /**
     * Gets a <b>synchronized</b> list, all reads/access/iteration should happen
     * inside <code>synchronized(queuedRepoIds) {}</code> block.
     */
    @Override
    public Collection<Integer> getQueuedRepositories() {
        // Returns the live shared list, not a copy, so its contents change as tasks start.
        return queuedRepoIds;
    }

    @Override
    public String removeEntries(final Integer repoId) {
        log.debug("deleting revisions for repoId: {}", repoId);

        // Deletion is always submitted asynchronously, so the caller gets the UUID (or "" / null)
        // without waiting for the removal.
        return runAndCollectCounters(new QueueEntry(repoId,
                QueueEntry.Operation.DELETE, queuedRepoIds, analysersHistory, tasksTimeLog) {
            @Override
            public void doRun() {
                try {
                    // repoId is an Integer, so this removes the matching value from the shared
                    // list.
                    queuedRepoIds.remove(repoId);
                    indexUpdater.remove(repoId);
                } catch (Exception e) {
                    // Delete tasks never create an analyser, so errors go to the last reindex's
                    // monitor, if one exists.
                    ReindexProgressMonitor monitor = analyser == null ? null : analyser.getMonitor();
                    if (monitor != null)
                        monitor.addError(e);

                    log.error("Can't remove entries for repoId: {}", repoId, e);
                }
            }
        }, true);
    }

    @Override
    public boolean isRunning() {
        // Counts only a task the worker is executing; tasks still waiting in the queue do not make
        // this true.
        return this.executor.getActiveCount() > 0;
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts the running task and drops all queued ones; clearing the field
        // makes getQueueSize return -1.
        executor.shutdownNow();
        executor = null;
    }

    @Override
    public ReindexProgressMonitor getProgressMonitor() {
        // May return the monitor of a reindex that has already finished, because analyser is never
        // cleared.
        return analyser == null ? null : analyser.getMonitor();
    }

    @Override
    public Double getProgress() {
        ReindexProgressAnalyser.AnalyserParameters params =
                analyser == null ? null : analyser.getAnalyserParameters();
        // Reports 0.0 until some reindex has set an analyser with parameters.
        return params == null ? 0.0d : params.getFullPercent();
    }

    @Override
    public Date getStartDate() {
        ReindexProgressMonitor monitor = getProgressMonitor();
        // Returns null while the worker is idle, even though the last monitor is still available.
        return isRunning() && monitor != null ? monitor.getStartDate() : null;
    }

    @VisibleForTesting
    public Map<String, Long> getTasksTimeLog() {
        // A synchronizedMap must be locked for iteration, and copying it inside the lock gives the
        // caller a stable snapshot.
        synchronized (tasksTimeLog) {
            return new LinkedHashMap<String, Long>(tasksTimeLog);
        }
    }
}
