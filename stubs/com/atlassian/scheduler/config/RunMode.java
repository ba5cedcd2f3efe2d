/* Stand-in for the host API (scheduler run mode): only what the plug-in calls. */
package com.atlassian.scheduler.config;

/** Where a job runs: on this node only, or on one node of the cluster. */
public enum RunMode {
    RUN_LOCALLY,
    RUN_ONCE_PER_CLUSTER
}
