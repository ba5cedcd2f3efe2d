/* Stand-in for the host API (scheduler job runner): only what the plug-in calls. */
package com.atlassian.scheduler;

/** Code the scheduler runs for the jobs registered under its runner key. */
public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
