/* Stand-in for the host API (user search service): only what the plug-in calls. */
package com.atlassian.jira.bc.user.search;

import java.util.Collection;
import com.atlassian.jira.user.ApplicationUser;

public interface UserSearchService {
    Collection<ApplicationUser> findUsers(String query, UserSearchParams params);

    Iterable<ApplicationUser> findUsersByEmail(String email);
}
