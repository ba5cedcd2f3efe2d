/* Stand-in for the host API (cluster-wide lock): only what the plug-in calls. */
package com.atlassian.beehive;

/** A lock held across all nodes of a cluster. */
public interface ClusterLock {
    void lock();

    void unlock();
}
