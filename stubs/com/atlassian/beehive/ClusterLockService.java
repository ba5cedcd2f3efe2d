/* Stand-in for the host API (cluster lock service): only what the plug-in calls. */
package com.atlassian.beehive;

/** Gives out cluster locks by name. */
public interface ClusterLockService {
    /** @return the lock of that name; the same name gives the same lock */
    ClusterLock getLockForName(String lockName);
}
