/* Stand-in for the host API (cluster manager): only what the plug-in calls. */
package com.atlassian.jira.cluster;

import java.util.Collection;
import java.util.Set;

public interface ClusterManager {
    Collection<Node> findLiveNodes();

    Set<Node> getAllNodes();

    String getNodeId();

    boolean isClustered();
}
