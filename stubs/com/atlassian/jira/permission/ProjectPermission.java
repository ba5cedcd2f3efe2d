/* Stand-in for the host API (project permission): only what the plug-in calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public interface ProjectPermission {
    ProjectPermissionKey getProjectPermissionKey();
}
