/* Stand-in for the host API (event dispatch option of an issue update): only what the plug-in calls. */
package com.atlassian.jira.event.type;

public interface EventDispatchOption {
    EventDispatchOption ISSUE_UPDATED = () -> EventType.ISSUE_UPDATED_ID;

    /** The type of the event to publish. */
    Long getEventTypeId();
}
