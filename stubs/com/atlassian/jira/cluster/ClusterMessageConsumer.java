/* Stand-in for the host API (cluster message listener): only what the plug-in calls. */
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
