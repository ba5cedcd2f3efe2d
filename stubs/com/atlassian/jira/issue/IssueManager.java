/* Stand-in for the host API (issue manager): only what the plug-in calls. */
package com.atlassian.jira.issue;

import java.util.Set;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Looks up issues by id or key, creates them and saves their updates.
 */
public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueObject(String key);

    MutableIssue getIssueByCurrentKey(String key);

    Set<String> getAllIssueKeys(Long issueId);

    Issue createIssueObject(ApplicationUser user, MutableIssue issue) throws CreateException;

    Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);
}
