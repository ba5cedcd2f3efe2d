/* Stand-in for the host API (context of a project page): only what the plug-in calls. */
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface BrowseContext {
    Project getProject();

    ApplicationUser getUser();
}
