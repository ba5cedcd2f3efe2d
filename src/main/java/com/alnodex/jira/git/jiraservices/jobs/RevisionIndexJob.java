/*
 * Periodic job that puts one reindex request for all Git repositories on the reindex queue, tagged
 * as coming from the periodic job. The queue consumer does the indexing. Interval, cron expression
 * and schedule type come from the reindex settings in GlobalSettingsManager. JobSchedulerImpl
 * reads them each time it schedules or reschedules this job, and getNextIndexingTime looks it up
 * by JOB_KEY.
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
 * Job to index all git repositories (all associated gitManager)
 *
 */
public class RevisionIndexJob implements ScheduledJob {

    /**
     * An instance logger rather than a static one, unlike the other jobs.
     */
    private final Logger log = LoggerFactory.getLogger(RevisionIndexJob.class);

    /**
     * The fully qualified class name serves both as the scheduler job id and as the runner key.
     */
    private static final String JOB_KEY = RevisionIndexJob.class.getName();
    private static final JobRunnerKey JOB_HANDLER_KEY = JobRunnerKey.of(JOB_KEY);

    private final GlobalSettingsManager globalSettingsManager;
    private final ReindexQueueManager reindexQueueManager;

    public RevisionIndexJob(GlobalSettingsManager globalSettingsManager,
                            ReindexQueueManager reindexQueueManager) {
        this.globalSettingsManager = globalSettingsManager;
        this.reindexQueueManager = reindexQueueManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        JobRunnerResponse response;
        try {
            log.debug("Starting Git revision index job");
            // Only enqueues the request, so the job finishes quickly; "finished" below means
            // queued, not indexed.
            reindexQueueManager.putToQueueReindex(0, ReindexSource.PERIODIC_JOB, 20);
            log.debug("finished Git revision index job");
            response = JobRunnerResponse.success();
        } catch (Throwable th) {
            log.error("Error indexing changes: {}", th.getMessage(), th);
            response = JobRunnerResponse.failed(th);
        }
        return response;
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_HANDLER_KEY;
    }

    @Override
    public long getFirstRunInterval() {
        // The first run waits one full interval, plus jitter, rather than running right after
        // registration.
        return getRunInterval();
    }

    @Override
    public String getKey() {
        return JOB_KEY;
    }

    @Override
    public long getRunInterval() {
        Long value = globalSettingsManager.getReindexJobRunInterval();
        // The setting is in minutes and is converted to milliseconds: 15 gives 900,000. When it is
        // null, JobScheduler.DEFAULT_RUN_INTERVAL applies, which is 300,000 ms.
        return  value == null ? JobScheduler.DEFAULT_RUN_INTERVAL : (value * 60L * 1000L);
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
        // Used by JobSchedulerImpl only when getRunJobScheduleType is not INTERVAL.
        return globalSettingsManager.getReindexJobRunCron();
    }

    @Override
    public Schedule.Type getRunJobScheduleType() {
        // Taken from settings, so switching between interval and cron scheduling needs a call to
        // rescheduleJobs.
        return globalSettingsManager.getReindexJobRunScheduleType();
    }
}
