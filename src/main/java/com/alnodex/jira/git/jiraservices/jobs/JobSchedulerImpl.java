/*
 * Registers, schedules, reschedules and removes the plugin's scheduled jobs with the Atlassian
 * SchedulerService. All four jobs live in one map keyed by canonical class name. registerJobs and
 * unregisterJobs walk that map, while rescheduleJobs looks up only the three jobs it has flags
 * for. Every scheduling call first removes the job's existing schedule by its key, then builds
 * either an interval schedule with a jittered first run or a cron schedule, as the job's schedule
 * type chooses. The next-run queries ask the scheduler for the job details of the index and GC
 * jobs by the same keys.
 */
package com.alnodex.jira.git.jiraservices.jobs;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobSchedulerImpl implements JobScheduler {
    private final Logger log = LoggerFactory.getLogger(JobSchedulerImpl.class);

    /**
     * One shared Random supplies the startup jitter for all jobs.
     */
    private static final Random RANDOM = new Random();
    /**
     * nextInt(MAX_JITTER) adds 0 to 9,999 milliseconds to the first run.
     */
    private static final int MAX_JITTER = 10000;

    private final SchedulerService schedulerService;
    private final RevisionIndexJob revisionIndexJob;
    private final GarbageCollectionJob garbageCollectionJob;

    /**
     * Keyed by canonical class name. Iteration order of the HashMap is unspecified, so jobs
     * register and unregister in no fixed order.
     */
    private final Map<String, ScheduledJob> scheduledJobs = new HashMap<>(); // class name->job

    public JobSchedulerImpl(SchedulerService schedulerService, RevisionIndexJob revisionIndexJob, GarbageCollectionJob garbageCollectionJob, FlushIndexedRevisionsCacheJob flushIndexedRevisionsCacheJob, GitRepositoryPermissionManager gitRepositoryPermissionManager) {
        this.schedulerService = schedulerService;
        this.revisionIndexJob = revisionIndexJob;
        this.garbageCollectionJob = garbageCollectionJob;

        scheduledJobs.put(RevisionIndexJob.class.getCanonicalName(), revisionIndexJob);
        scheduledJobs.put(GarbageCollectionJob.class.getCanonicalName(), garbageCollectionJob);
        scheduledJobs.put(FlushIndexedRevisionsCacheJob.class.getCanonicalName(), flushIndexedRevisionsCacheJob);
        // The permission manager is stored as a ScheduledJob, so it is registered and unregistered
        // with the others, but rescheduleJobs never reschedules it.
        scheduledJobs.put(GitRepositoryPermissionManager.class.getCanonicalName(), gitRepositoryPermissionManager);
    }

    @Override
    public void registerJobs() {
        scheduledJobs.values().forEach(this::registerJob);
    }

    @Override
    public void unregisterJobs() {
        scheduledJobs.values().forEach(this::unregisterJob);
    }

    /**
     * Removes the schedule before the runner, so no schedule is left pointing at a runner key that
     * no longer exists.
     */
    private void unregisterJob(ScheduledJob job) {
        unscheduleJob(job);
        schedulerService.unregisterJobRunner(job.getJobRunnerKey());
        log.info("Unregistered job {}", job.getKey());
    }

    /**
     * The runner is registered before scheduling, so the scheduler has a runner for the key when
     * the schedule is created.
     */
    private void registerJob(ScheduledJob job) {
        schedulerService.registerJobRunner(job.getJobRunnerKey(), job);
        scheduleJob(job);
        log.info("Registered job {}", job.getKey());
    }

    @Override
    public void rescheduleJobs(boolean rescheduleRevisionIndexJob, boolean rescheduleGarbageCollectorJob, boolean rescheduleFlushIndexedRevisionsCacheJob) {

        // Each flag reschedules one job independently; passing false for all three does nothing.
        if (rescheduleRevisionIndexJob) {
            log.debug("rescheduleRevisionIndexJob");
            scheduleJob(scheduledJobs.get(RevisionIndexJob.class.getCanonicalName()));
        }
        if (rescheduleGarbageCollectorJob) {
            log.debug("rescheduleGarbageCollectorJob");
            scheduleJob(scheduledJobs.get(GarbageCollectionJob.class.getCanonicalName()));
        }
        if (rescheduleFlushIndexedRevisionsCacheJob) {
            log.debug("rescheduleFlushIndexedRevisionsCacheJob");
            scheduleJob(scheduledJobs.get(FlushIndexedRevisionsCacheJob.class.getCanonicalName()));
        }
    }

    private void scheduleJob(ScheduledJob job) {
        // Clears any schedule under the same job id first, so scheduling again replaces the old
        // schedule rather than adding to it.
        unscheduleJob(job);

        String jobKey = job.getKey();
        long now = new Date().getTime();
        // Stagger the jobs, so they don't all run at the same time
        Date firstRun = new Date(now + job.getFirstRunInterval() + RANDOM.nextInt(MAX_JITTER));
        try {
            // The cron branch ignores firstRun; the cron expression alone decides when the job
            // runs.
            Schedule schedule = job.getRunJobScheduleType() == Schedule.Type.INTERVAL ?
                    Schedule.forInterval(job.getRunInterval(), firstRun) :
                    Schedule.forCronExpression(job.getRunCron());

            schedulerService.scheduleJob(JobId.of(jobKey), JobConfig.forJobRunnerKey(job.getJobRunnerKey())
                    .withRunMode(job.getRunMode())
                    .withSchedule(schedule));
            // The log shows first run and interval for interval schedules, and the expression for
            // cron schedules.
            String scheduleInfo = job.getRunJobScheduleType() == Schedule.Type.INTERVAL ?
                    ". First run: " + firstRun + ", interval:" + job.getRunInterval() :
                    ". Cron expression: " + job.getRunCron();
            log.info("Scheduled {} job {}{}", job.getRunMode(), job.getKey(), scheduleInfo);
        } catch (SchedulerServiceException e) {
            log.error("Error while scheduling jobs", e);
        }
    }

    private void unscheduleJob(ScheduledJob job) {
        String jobKey = job.getKey();
        schedulerService.unscheduleJob(JobId.of(jobKey));
        log.info("Unscheduled job {}", job.getKey());
    }

    @Nullable
    @Override
    public Date getNextIndexingTime() {
        // Returns null when the scheduler has no details for the job id, for example before
        // registerJobs has run.
        JobDetails jobDetails = schedulerService.getJobDetails(JobId.of(revisionIndexJob.getKey()));
        return jobDetails != null ? jobDetails.getNextRunTime() : null;
    }

    @Nullable
    @Override
    public Date getNextGcTime() {
        JobDetails jobDetails = schedulerService.getJobDetails(JobId.of(garbageCollectionJob.getKey()));
        return jobDetails != null ? jobDetails.getNextRunTime() : null;
    }
}
