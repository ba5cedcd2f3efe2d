/* Stand-in for the host API (scheduler job run request): only what the plug-in calls. */
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.util.Date;

/** What the scheduler hands a job runner for one run. */
public interface JobRunnerRequest {
    JobId getJobId();

    JobConfig getJobConfig();

    Date getStartTime();
}
