package com.alnodex.jira.git.jiraservices.jobs;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Manages schedule jobs
 *
 */
public interface JobScheduler {
    /**
     * In milliseconds, 5 * 60 * 1000 = 300000. This is the revision index job's fallback when no
     * interval is configured.
     */
    long DEFAULT_RUN_INTERVAL = 5 * 60 * 1000; //5 minutes

    /**
     * Registers jobs in scheduler and initially schedules them.
     */
    void registerJobs();

    /**
     * Unregisters jobs from scheduler.
     */
    void unregisterJobs();

    /**
     * Reconfigures jobs based on their config
     */
    void rescheduleJobs(boolean rescheduleRevisionIndexJob, boolean rescheduleGarbageCollectorJob, boolean rescheduleFlushIndexedRevisionsCacheJob);

    /**
     * @return the date the next {@link RevisionIndexJob} will run
     */
    @Nullable
    Date getNextIndexingTime();

    /**
     * @return the date the next {@link GarbageCollectionJob} will run
     */
    @Nullable
    Date getNextGcTime();
}
