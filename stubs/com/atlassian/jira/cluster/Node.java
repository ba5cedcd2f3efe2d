/* Stand-in for the host API (cluster node): only what the plug-in calls. */
package com.atlassian.jira.cluster;

public interface Node {
    String getNodeId();
}
