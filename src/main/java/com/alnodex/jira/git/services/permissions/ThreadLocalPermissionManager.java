package com.alnodex.jira.git.services.permissions;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.function.Supplier;

public interface ThreadLocalPermissionManager {
    /**
     * Clears cached permission results so that later lookups on this thread are computed again.
     */
    public void reset();

    Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user);

    /**
     * Runs the code with its own permission cache and returns its result.
     */
    <P> P isolatedCache(Supplier<P> code);
}
