/* Stand-in for the host API (user manager): only what the plug-in calls. */
package com.atlassian.jira.user.util;

import java.util.Optional;
import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    Optional<ApplicationUser> getUserById(Long id);

    ApplicationUser getUserByKey(String key);

    ApplicationUser getUserByName(String userName);
}
