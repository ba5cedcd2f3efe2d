/* Stand-in for the host API (base of host events): only what the plug-in calls. */
package com.atlassian.jira.event;

public abstract class AbstractEvent {
    public AbstractEvent() {
    }
}
