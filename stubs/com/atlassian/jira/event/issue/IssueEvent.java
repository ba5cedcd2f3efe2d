/* Stand-in for the host API (issue event): only what the plug-in calls. */
package com.atlassian.jira.event.issue;

import java.util.Map;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public class IssueEvent extends AbstractEvent {
    private final Issue issue;
    private final Long eventTypeId;

    /** The parameters and the user who caused the event are not kept: nothing reads them. */
    public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId) {
        this.issue = issue;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() {
        return issue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
