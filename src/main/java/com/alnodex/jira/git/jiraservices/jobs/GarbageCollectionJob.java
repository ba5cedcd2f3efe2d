/*
 * Periodic job that requests Git garbage collection for all repositories by putting one request on
 * the reindex queue. The work itself happens in whatever consumes that queue. Interval, cron
 * expression and schedule type all come from the GC and revision validation settings in
 * GlobalSettingsManager. JobSchedulerImpl reads them whenever it schedules the job, so a settings
 * change takes effect only on the next reschedule.
 */
package com.alnodex.jira.git.jiraservices.jobs;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for git garbage collection call
 *
 */
public class GarbageCollectionJob implements ScheduledJob {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, used only when no interval is configured.
     */
    public static final int DEFAULT_RUN_JOB_INTERVAL = 24 * 60 * 60 * 1000; //24 hours

    private static final Logger log = LoggerFactory.getLogger(GarbageCollectionJob.class);
    private static final String JOB_KEY = GarbageCollectionJob.class.getName();
    private static final JobRunnerKey JOB_HANDLER_KEY = JobRunnerKey.of(JOB_KEY);
    private final GlobalSettingsManager globalSettingsManager;
    private final ReindexQueueManager reindexQueueManager;

    public GarbageCollectionJob(GlobalSettingsManager globalSettingsManager, ReindexQueueManager reindexQueueManager) {
        this.globalSettingsManager = globalSettingsManager;
        this.reindexQueueManager = reindexQueueManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        log.info("Scheduled Git GC for all repositories");
        // Only enqueues and returns success at once; the queue call is not wrapped in a try block,
        // so an exception from it propagates out of runJob.
        reindexQueueManager.putToQueue(0, 2, 0, ReindexSource.PERIODIC_JOB, 0L, 2);
        return JobRunnerResponse.success();
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_HANDLER_KEY;
    }

    @Override
    public long getFirstRunInterval() {
        return getRunInterval();
    }

    @Override
    public String getKey() {
        return JOB_KEY;
    }

    @Override
    public long getRunInterval() {
        Long value = globalSettingsManager.getGcAndRevisionValidationJobRunInterval();
        // The setting is in minutes and is converted to milliseconds: 30 gives 30 * 60 * 1000 =
        // 1,800,000. When the setting is null, the int default is widened to long.
        return  value == null ? DEFAULT_RUN_JOB_INTERVAL : (value * 60L * 1000L);
    }

    /**
     * Only one instance of the job must be run across cluster.
     * @return See {@link RunMode#RUN_ONCE_PER_CLUSTER}.
     */
    @Override
    public RunMode getRunMode() {
        return RunMode.RUN_ONCE_PER_CLUSTER;
    }

    @Override
    public String getRunCron() {
        // Read by JobSchedulerImpl only when the schedule type is not INTERVAL; otherwise the
        // interval above is used.
        return globalSettingsManager.getGcAndRevisionValidationJobRunCron();
    }

    @Override
    public Schedule.Type getRunJobScheduleType() {
        return globalSettingsManager.getGcAndRevisionValidationJobRunScheduleType();
    }
}
