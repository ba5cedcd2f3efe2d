/* Stand-in for the host API (scheduled job status): only what the plug-in calls. */
package com.atlassian.scheduler.status;

import java.util.Date;

/** The state of one scheduled job. */
public interface JobDetails {
    /** @return when the job runs next, or null if it will not run again */
    Date getNextRunTime();
}
