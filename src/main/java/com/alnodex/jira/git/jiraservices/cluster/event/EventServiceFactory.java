/*
 * Creates the event service lazily, picking cluster messaging when the instance is clustered and
 * the no-op service otherwise. The choice is made on the first call and kept.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessagingService;

public class EventServiceFactory {

  private final ClusterMessagingService clusterMessagingService;
  private final ClusterManager clusterManager;
  private volatile EventService service = null;

  public EventServiceFactory(ClusterMessagingService clusterMessagingService, ClusterManager clusterManager) {
    this.clusterMessagingService = clusterMessagingService;
    this.clusterManager = clusterManager;
  }

  public EventService getService() {
    // Double-checked locking on the volatile field, so only one service is created even when first
    // calls run concurrently; the lock is on the class, so all factory instances share it.
    if (null == service) {
      synchronized (EventServiceFactory.class) {
        if (null == service) {
          service = clusterManager.isClustered() ? new ClusterEventService(clusterMessagingService) : new DummyEventService();
        }
      }
    }
    return service;
  }
}
