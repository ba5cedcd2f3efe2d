/*
 * Scheduled job that asks IndexedRevisionsCacheManager to write its cached indexed revision info
 * to disk every ten minutes. JobSchedulerImpl registers it as a runner and schedules it by its
 * key. It does not override the schedule type, so the ScheduledJob default of INTERVAL applies,
 * and the interval is fixed rather than read from settings.
 */
package com.alnodex.jira.git.jiraservices.jobs;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.alnodex.jira.git.services.gitmanager.IndexedRevisionsCacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flushes cached indexed revision info to disk.
 *
 */
public class FlushIndexedRevisionsCacheJob implements ScheduledJob {
    /**
     * 10 * 60 * 1000 = 600,000 milliseconds.
     */
    public static final int DEFAULT_RUN_JOB_INTERVAL = 10 * 60 * 1000; //10 min

    private static final Logger log = LoggerFactory.getLogger(FlushIndexedRevisionsCacheJob.class);
    private static final String JOB_KEY = FlushIndexedRevisionsCacheJob.class.getName();
    private static final JobRunnerKey JOB_HANDLER_KEY = JobRunnerKey.of(JOB_KEY);

    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;

    public FlushIndexedRevisionsCacheJob(IndexedRevisionsCacheManager indexedRevisionsCacheManager) {
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_HANDLER_KEY;
    }

    @Override
    public String getKey() {
        return JOB_KEY;
    }

    @Override
    public long getRunInterval() {
        return DEFAULT_RUN_JOB_INTERVAL;
    }

    @Override
    public long getFirstRunInterval() {
        // The first run waits one full interval, plus the scheduler's random jitter, rather than
        // running at startup.
        return getRunInterval();
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobInfo) {
        try {
            log.debug("Started flushing indexed revisions info cache to disk");
            indexedRevisionsCacheManager.flushIndexedRevisionsInfoCache();
            log.debug("Finished flushing indexed revisions info cache to disk");
            return JobRunnerResponse.success();
        } catch (Throwable th) {
            log.error("Error running flushing job: {}", th.getMessage(), th);
            return JobRunnerResponse.failed(th);
        }
    }

    @Override
    public RunMode getRunMode() {
        // Runs on every node, since each node holds its own cache.
        return RunMode.RUN_LOCALLY;
    }
}
