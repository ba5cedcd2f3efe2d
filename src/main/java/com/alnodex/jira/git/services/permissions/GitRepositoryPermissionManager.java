package com.alnodex.jira.git.services.permissions;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.jiraservices.jobs.ScheduledJob;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides method to define whether a user has a permission for a particular repository
 * {repositoryId, userKey}.
 */
public interface GitRepositoryPermissionManager extends ScheduledJob {
    /**
     * Special method should be called at the start of every request aggregation receive a Request processing token,
     * that allows to process the check quicker.
     */
    @Nonnull
    PermissionCheckState startRepositoryPermissionCheck();

    /**
     * @return {true} for all types of repositories if Git-Security-Plugin is disabled in the system.
     */
    Boolean checkRepositoryPermissionForAUser(@Nonnull PermissionCheckState state, @Nonnull SingleGitManager gitManager, @Nullable ApplicationUser user);

    /**
     * @return {true} for all types of repositories if Git-Security-Plugin is disabled in the system.
     * Also, it is not exception-prone.
     */
    boolean safeCheckRepositoryPermissionForAUser(@Nonnull PermissionCheckState state, @Nonnull SingleGitManager gitManager, @Nullable ApplicationUser user);

    /**
     * Takes no PermissionCheckState, so no prior startRepositoryPermissionCheck call is needed.
     */
    boolean checkSingleRepositoryPermissionForAUser(@Nonnull SingleGitManager repo, @Nullable ApplicationUser user);

    void resetCache();

    void invalidateCache();

    /**
     * Requests an update of the cached permissions.
     *
     * @param integrationId id of the integration whose repositories are checked
     * @param user          whose permissions are updated
     */
    void requestCacheUpdate(int integrationId, @Nonnull ApplicationUser user);
    void requestCacheUpdate(int integrationId);

    /**
     * Token object used for bulk-permission check in the single request processing context
     */
    interface PermissionCheckState {
        /**
         * When false, the callers shown skip per-repository filtering entirely and rely only on
         * project-based access.
         */
        public boolean isGitPermissionsEnabled();
    }
}
