package com.alnodex.jira.git.services.permissions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Permission checks for the Git integration. Project and issue read access uses a single project
 * permission key: VIEW_DEV_TOOLS when Jira defines it, otherwise BROWSE_PROJECTS.
 */
public interface GitPluginPermissionManager {

    /**
     * @return true if the key goes for {@link com.atlassian.jira.permission.ProjectPermissions#VIEW_DEV_TOOLS}.
     */
    boolean isViewDevToolExists();

    boolean hasAdminAccess(ApplicationUser user);

    boolean hasReadAccess(ApplicationUser user);

    //Basic Permission check methods. You should use them as much as possible
    boolean hasReadAccess(Issue issue, ApplicationUser user);
    boolean hasReadAccess(Long issueId, ApplicationUser user);
    boolean hasReadAccess(String issueKey, ApplicationUser user);
    /**
     * Takes the project key as the text before the first "-" without loading the issue. For
     * example, "ABC-12" gives "ABC". A key with no dash is used whole.
     */
    boolean hasProjectReadAccessByIssueKey(String key, ApplicationUser user);

    /**
     * @return true if the user has ProjectPermissions.ADMINISTER_PROJECTS permission
     * on the project of the supplied issueKey.
     */
    boolean hasAdminProjectAccessByIssueKey(String key, ApplicationUser user);

    Collection<Project> getProjectsWithReadAccess(ApplicationUser user);
    boolean hasReadAccessByProject(Project project, ApplicationUser user);
    Set<Long> getProjectIDsWithReadAccessForUser(ApplicationUser user);
    /**
     * Repositories mapped to projects the user can read. Unlike getAccessedRepositoriesForUser,
     * the per-repository Git permission filter is not applied.
     */
    Collection<SingleGitManager> getAccessedRepositoriesForUserNoPermCheck(ApplicationUser user);
    Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user);

    boolean hasReadAccessByRepository(Integer repositoryId, ApplicationUser user);

    /**
     * @return true if the user hasReadAccess even when the repository is disabled.
     */
    boolean hasReadAccessByRepositoryIncludeDisabled(Integer repositoryId, ApplicationUser user);

    /**
     * Returns repositories related to the specified project
     *
     * @param projectId is another filter
     * @return tracked repositories related to the project which the user can read
     */
    Collection<SingleGitManager> getRepositoriesForProject(@Nullable Long projectId, ApplicationUser user);

    /**
     * @param projectId                 is the id of the project that you need to check ALL repos including global.
     * @param includeGlobalRepositories Set it to {false} and you'll get exactly the project repositories
     * @return all tracked repositories related to the project_id
     */
    Collection<SingleGitManager> getRepositoriesForProject(@Nullable Long projectId, ApplicationUser user, boolean includeGlobalRepositories);

    /**
     * Returns an empty collection when the issue cannot be found or seen by the user.
     */
    Collection<SingleGitManager> getRepositoriesForProject(@Nullable String issueKey, ApplicationUser user);

    boolean hasAdminAccess();

    boolean hasAccessToReindex(Integer repoId);

    ApplicationUser getCurrentUser();

    ApplicationUser getSystemAdmin();

    void logPluginDebugInfo();

    boolean hasReadAccessByAggregatedGitManager(AggregatedGitManager mapping, ApplicationUser user);

    /**
     * Each variant either returns the repository or throws. Variants without a user use the
     * logged-in user, and variants without allowAdmins pass false.
     */
    SingleGitManager checkReadPermissions(int repoId);

    SingleGitManager checkReadPermissions(int repoId, ApplicationUser currentUser);

    SingleGitManager checkReadPermissions(int repoId, boolean allowAdmins);

    SingleGitManager checkReadPermissions(int repoId, boolean allowAdmins, ApplicationUser currentUser);

    SingleGitManager checkDiffPermissions(int repoId);
}
