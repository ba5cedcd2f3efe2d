/* Stand-in for the host API (URLs of the current request): only what the plug-in calls. */
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContextFactory {
    VelocityRequestContext getJiraVelocityRequestContext();
}
