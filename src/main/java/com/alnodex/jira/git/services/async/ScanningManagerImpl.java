/*
 * Accepts scan requests, turns the arguments into external service properties and wraps them in a
 * ScanTrackedRepoTask. The task is submitted to a single-thread pool that reads from a bounded
 * queue. The caller gets the task's UUID string, which is also the key its analyser uses in the
 * history cache, or an empty string when the plugin is unlicensed. With async false the call
 * blocks until the scan has run.
 */
package com.alnodex.jira.git.services.async;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.indexer.revisions.AnalysersHistoryCache;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.alnodex.jira.git.utils.concurrent.JiraAdaptedThreadFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanningManagerImpl implements ScanningManager {
    /**
     * Bound of the waiting-task queue; the pool built here uses the default rejection policy, so a
     * submit beyond this many waiting tasks throws RejectedExecutionException, which addTask does
     * not catch.
     */
    private static final int CAPACITY_TASKS_QUEUE = 10_000;
    private static final Logger log = LoggerFactory.getLogger(ScanningManagerImpl.class);

    private final AnalysersHistoryCache analysersHistoryCache;
    private final ExternalServiceFactory externalServiceFactory;
    private final PluginLicenseManager licenseManager;
    private final I18nManager i18nManager;

    /**
     * Kept as a field so the debug log lines can report how many tasks are waiting.
     */
    private final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(CAPACITY_TASKS_QUEUE);
    private final ThreadPoolExecutor executor;

    public ScanningManagerImpl(
            AnalysersHistoryCache analysersHistoryCache,
            ExternalServiceFactory externalServiceFactory,
            ExecutorManager executorManager,
            PluginLicenseManager licenseManager,
            I18nManager i18nManager) {
        this.analysersHistoryCache = analysersHistoryCache;
        this.externalServiceFactory = externalServiceFactory;
        this.licenseManager = licenseManager;
        this.i18nManager = i18nManager;

        // Core and maximum size of 1 mean scans run one at a time in submission order. The threads
        // are daemon threads, so they do not keep the JVM alive.
        this.executor = executorManager.register(
                "ScanningExecutor",
                new ThreadPoolExecutor(
                        1,
                        1,
                        60,
                        TimeUnit.MINUTES,
                        queue,
                        new ThreadFactoryBuilder()
                                .setNameFormat("alnodex-gitplugin-scanning" + ":thread - %d")
                                .setThreadFactory(new JiraAdaptedThreadFactory())
                                .setDaemon(true)
                                .build()
                ));
    }


    @Override
    public String doScanning(
            IntegrationType type,
            String origin,
            String user,
            EncryptedString password,
            EncryptedString pat,
            boolean disableSslVerification,
            String apiPath,
            String apiFilter,
            Integer folderDepth,
            String tfsCollection,
            String awsRegion,
            boolean async,
            Locale locale) {
        ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(type, origin, user, password, pat, disableSslVerification, apiPath, apiFilter, folderDepth, tfsCollection, awsRegion, null);
        ScanTrackedRepoTask task = new ScanTrackedRepoTask(props, externalServiceFactory, analysersHistoryCache, i18nManager, locale);
        return addTask(task, async);
    }

    private String addTask(AsyncTask entry, boolean async) {
        // When unlicensed, nothing is queued and the empty string is returned instead of a UUID.
        if (!LicensingUtils.isLicensed(licenseManager)) { // do not run tasks when we are unlicensed
            return "";
        }

        log.debug("adding reindex task to queue. queue size = {}", queue.size());

        try {
            // submit(Runnable, result) yields a Future whose get() returns the task's UUID string
            // once the run completes.
            Future<String> result = executor.submit(() -> {
                        log.debug("Started processing of an async task. queue size = {}", queue.size());
                        entry.run();
                    }
                , entry.getUuid().toString());
            if (!async) {
                // In sync mode the caller blocks here; an exception thrown by the task's run
                // arrives as ExecutionException.
                result.get();
            }
        } catch (InterruptedException e) {
            log.warn("AsyncProcessor was interrupted", e);
            // Restore interrupted state
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A RuntimeException cause is rethrown as it is; any other cause, including an Error,
            // is wrapped in a new RuntimeException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } finally {
            log.debug("Async task is finished. Async queue size: {}", queue.size());
        }
        // Returned in both modes; this is the same UUID under which ScanTrackedRepoTask registers
        // its analyser, so the caller can look up progress with it.
        return entry.getUuid().toString();
    }

    @Override
    public AnalysersHistoryCache getAnalysersHistoryCache() {
        return analysersHistoryCache;
    }
}
