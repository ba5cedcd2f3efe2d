/* Stand-in for the host API (request whether to show an issue tab): only what the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface ShowPanelRequest {
    Issue issue();

    ApplicationUser remoteUser();
}
