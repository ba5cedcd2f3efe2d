/* Stand-in for the host API (issue event type ids): only what the plug-in calls. */
package com.atlassian.jira.event.type;

public class EventType {
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_RESOLVED_ID = 5L;
    public static final Long ISSUE_CLOSED_ID = 6L;
    public static final Long ISSUE_REOPENED_ID = 7L;
    public static final Long ISSUE_DELETED_ID = 8L;
    public static final Long ISSUE_WORKSTARTED_ID = 9L;
    public static final Long ISSUE_WORKSTOPPED_ID = 10L;
    public static final Long ISSUE_GENERICEVENT_ID = 11L;

    private EventType() {
    }
}
