/* Stand-in for the host API (scheduler failure): only what the plug-in calls. */
package com.atlassian.scheduler;

/** Thrown when a job cannot be scheduled. */
public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }

    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
