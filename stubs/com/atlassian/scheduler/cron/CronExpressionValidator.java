/* Stand-in for the host API (cron expression check): only what the plug-in calls. */
package com.atlassian.scheduler.cron;

/** Tells whether a text is a cron expression the scheduler accepts. */
public interface CronExpressionValidator {
    boolean isValid(String cronExpression);
}
