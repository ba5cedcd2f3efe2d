/*
 * Contract JobSchedulerImpl relies on to register a JobRunner under its key, schedule it and pick
 * interval or cron timing.
 */
package com.alnodex.jira.git.jiraservices.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

/**
 * An interface for scheduled jobs
 *
 */
public interface ScheduledJob extends JobRunner {
    JobRunnerKey getJobRunnerKey();
    String getKey();
    long getRunInterval();
    long getFirstRunInterval();
    RunMode getRunMode();

    /**
     * Defaults fit interval-only jobs: a null cron and the INTERVAL type, so only getRunInterval
     * and getFirstRunInterval matter.
     */
    default String getRunCron() {
        return null;
    }

    default Schedule.Type getRunJobScheduleType() {
        return Schedule.Type.INTERVAL;
    }
}
