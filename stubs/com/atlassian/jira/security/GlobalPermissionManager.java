/* Stand-in for the host API (global permissions): only what the plug-in calls. */
package com.atlassian.jira.security;

import java.util.Collection;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface GlobalPermissionManager {
    boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user);

    Collection<Group> getGroupsWithPermission(GlobalPermissionKey permission);
}
