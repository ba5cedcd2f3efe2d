/* Stand-in for the host API (job schedule): only what the plug-in calls. */
package com.atlassian.scheduler.config;

import java.util.Date;

/**
 * When a job runs: from a first run time, repeated every interval (an interval of 0 runs once),
 * or at the times a cron expression names.
 */
public final class Schedule {
    /** The kind of a schedule. */
    public enum Type {
        INTERVAL,
        CRON_EXPRESSION
    }

    private final Type type;
    private final long intervalInMillis;
    private final Date firstRunTime;
    private final String cronExpression;

    private Schedule(Type type, long intervalInMillis, Date firstRunTime, String cronExpression) {
        this.type = type;
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime == null ? null : new Date(firstRunTime.getTime());
        this.cronExpression = cronExpression;
    }

    /** @param firstRunTime the first run, or null for now */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis < 0: " + intervalInMillis);
        }
        return new Schedule(Type.INTERVAL, intervalInMillis, firstRunTime, null);
    }

    /** @param runTime the only run, or null for now */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(Type.INTERVAL, 0L, runTime, null);
    }

    public static Schedule forCronExpression(String cronExpression) {
        if (cronExpression == null) {
            throw new IllegalArgumentException("cronExpression is null");
        }
        return new Schedule(Type.CRON_EXPRESSION, 0L, null, cronExpression);
    }

    public Type getType() {
        return type;
    }

    /** @return the repeat interval of an INTERVAL schedule; 0 means it runs once */
    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    /** @return the first run of an INTERVAL schedule, or null for now */
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    /** @return the expression of a CRON_EXPRESSION schedule */
    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public String toString() {
        return type == Type.INTERVAL
                ? "INTERVAL[" + intervalInMillis + " ms from " + firstRunTime + "]"
                : "CRON[" + cronExpression + "]";
    }
}
