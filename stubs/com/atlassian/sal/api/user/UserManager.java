/* Stand-in for the host API (user checks): only what the plug-in calls. */
package com.atlassian.sal.api.user;

/** Checks users' passwords and rights. */
public interface UserManager {
    boolean authenticate(String username, String password);

    boolean isSystemAdmin(String username);
}
