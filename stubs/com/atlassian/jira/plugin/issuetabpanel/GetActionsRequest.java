/* Stand-in for the host API (request for the entries of an issue tab): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface GetActionsRequest {
    Issue issue();

    ApplicationUser remoteUser();

    ApplicationUser loggedInUser();
}
