/* Stand-in for the host API (groups): only what the plug-in calls. */
package com.atlassian.jira.security.groups;

import java.util.Collection;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

public interface GroupManager {
    Collection<ApplicationUser> getUsersInGroup(Group group);
}
