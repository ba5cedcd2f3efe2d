/* Stand-in for the host API (cluster messaging service): only what the plug-in calls. */
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    void sendRemote(String channel, String message);

    void unregisterListener(String channel, ClusterMessageConsumer consumer);
}
