/* Stand-in for the host API (project version): only what the plug-in calls. */
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

public interface Version {
    Project getProject();
}
