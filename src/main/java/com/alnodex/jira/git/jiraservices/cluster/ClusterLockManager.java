/*
 * Thin wrapper that returns named cluster-wide locks from the injected lock service, without
 * creating or caching them itself.
 */
package com.alnodex.jira.git.jiraservices.cluster;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

public class ClusterLockManager {

	private final ClusterLockService lockService;

	public ClusterLockManager(final ClusterLockService lockService) {
		this.lockService = lockService;
	}
	
	public ClusterLock getLock(final String name) {
		return lockService.getLockForName(name);
	}
	
}
