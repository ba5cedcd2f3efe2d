/* Stand-in for the host API (issue links): only what the plug-in calls. */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueLinkManager {
    boolean isLinkingEnabled();

    void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long linkTypeId, Long sequence, ApplicationUser user)
            throws CreateException;
}
