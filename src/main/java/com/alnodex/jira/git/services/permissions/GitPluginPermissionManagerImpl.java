/*
 * Answers the git plugin's permission questions by combining Jira project permissions with
 * repository-to-project mappings and an optional per-repository check. Read access to a project
 * means holding the key that ProjectPermissionsCache picks: VIEW_DEV_TOOLS when Jira lists it,
 * otherwise BROWSE_PROJECTS. Repository access goes through hasReadAccessByGitManager, which can
 * drop disabled or inactive repositories, lets global ones through for anyone who reads at least
 * one project, and otherwise consults the project mapping manager. When the git permission state
 * reports enabled, results are filtered again per repository. The checkReadPermissions and
 * checkDiffPermissions methods throw instead of returning false.
 */
package com.alnodex.jira.git.services.permissions;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.utils.cache.IntArraySetKey;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitPluginPermissionManagerImpl implements GitPluginPermissionManager {
    private static final Logger log = LoggerFactory.getLogger(GitPluginPermissionManagerImpl.class);

    private final PermissionManager permissionManager;
    private final ProjectPermissionsCache projectPermissionsCache;
    private final IssueService issueService;
    private final ProjectService projectService;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final ProjectMappingManager projectMappingManager;
    private final GroupManager groupManager;

    /**
     * Last system admin found by getSystemAdmin. It is reused only while the user manager still
     * reports that name as a system admin.
     */
    private ApplicationUser cachedAdminUser = null;

    public GitPluginPermissionManagerImpl(PermissionManager permissionManager,
                                          IssueService issueService,
                                          ProjectService projectService,
                                          MultipleGitRepositoryManager multipleGitRepositoryManager,
                                          JiraAuthenticationContext jiraAuthenticationContext,
                                          UserManager userManager,
                                          GlobalPermissionManager globalPermissionManager,
                                          GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                          ProjectMappingManager projectMappingManager,
                                          GroupManager groupManager) {
        this.permissionManager = permissionManager;
        // Each instance gets its own cache, and the read key is resolved on first use rather than
        // at construction.
        this.projectPermissionsCache = new ProjectPermissionsCache(permissionManager);
        this.issueService = issueService;
        this.projectService = projectService;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.globalPermissionManager = globalPermissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.projectMappingManager = projectMappingManager;
        this.groupManager = groupManager;
    }

    @Override
    public boolean isViewDevToolExists() {
        // While Jira still returns no project permissions, the cache also answers VIEW_DEV_TOOLS,
        // so this reports true in that state too.
        return projectPermissionsCache.getProjectPermissionKey().equals(ProjectPermissions.VIEW_DEV_TOOLS);
    }

    @Override
    public boolean hasAdminAccess(ApplicationUser user) {
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    @Override
    public boolean hasReadAccess(ApplicationUser user) {
        // Global administrators pass without any project lookup. Otherwise one readable project
        // among those the service returns is enough, and an empty list gives false.
        if (hasAdminAccess(user)) {
            return true;
        }
        final List<Project> projects = this.projectService
            .getAllProjects(user)
            .getReturnedValue();
        for (Project project : projects) {
            if (hasReadAccessByProject(project, user)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasReadAccess(Issue issue, ApplicationUser user) {
        // The issue-id and issue-key overloads below pass a null issue when the lookup finds
        // nothing, so a missing issue and an anonymous user are both denied here.
        if((issue == null)||(user == null)) {
            return false;
        }
        return permissionManager.hasPermission(projectPermissionsCache.getProjectPermissionKey(), issue, user);
    }

    @Override
    public void logPluginDebugInfo() {
        ProjectPermissionKey readProjectPermissionKey = projectPermissionsCache.getProjectPermissionKey();
        log.debug("readProjectPermissionKey={}", readProjectPermissionKey);
    }

    @Override
    public boolean hasReadAccess(Long issueId, ApplicationUser user) {
        return hasReadAccess(issueService.getIssue(user, issueId).getIssue(), user);
    }

    @Override
    public boolean hasReadAccess(String issueKey, ApplicationUser user) {
        return hasReadAccess(issueService.getIssue(user, issueKey).getIssue(), user);
    }

    @Override
    public boolean hasProjectReadAccessByIssueKey(String key, ApplicationUser user) {
        // The project key is the text before the first hyphen, so "ABC-123" gives "ABC", and a key
        // with no hyphen is used whole. The issue itself never has to exist; an invalid project
        // result gives false.
        ProjectService.GetProjectResult projectResult = projectService.getProjectByKey(StringUtils.substringBefore(key, "-"));
        if (projectResult.isValid()) {
            return hasReadAccessByProject(projectResult.getProject(), user);
        }
        return false;
    }

    @Override
    public boolean hasAdminProjectAccessByIssueKey(String key, ApplicationUser user) {
        // Unlike the project-key variant above, this needs the issue to resolve for this user, and
        // a null issue is refused before the permission check.
        Issue issue = issueService.getIssue(user, key).getIssue();
        if (issue == null) return false;
        return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, issue, user);
    }


    @Override
    public boolean hasReadAccessByProject(Project project, ApplicationUser user) {
        if (project == null) {
            return false;
        }
        return permissionManager.hasPermission(projectPermissionsCache.getProjectPermissionKey(), project, user);
    }

    @Override
    public Set<Long> getProjectIDsWithReadAccessForUser(ApplicationUser user) {
        // The projects the service lists for the user are filtered again by the read key. When
        // that key is VIEW_DEV_TOOLS, a listed project without dev-tools permission is left out.
        List<Project> userProjects = projectService.getAllProjects(user).getReturnedValue();
        return userProjects.stream()
                .filter(project -> hasReadAccessByProject(project, user))
                .map(Project::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<SingleGitManager> getAccessedRepositoriesForUserNoPermCheck(ApplicationUser user) {
        Set<Long> userProjectIds = this.getProjectIDsWithReadAccessForUser(user);
        // Returns early with an empty set, so the mapping query never runs for a user with no
        // readable projects.
        if (userProjectIds.isEmpty()) {
            return Collections.emptySet();
        }
        return multipleGitRepositoryManager.getMappingRepositoriesForProjects(userProjectIds);
    }

    @Override
    public Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user) {
        // One state token is taken per call and shared by the check on every candidate repository.
        GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        return getAccessedRepositoriesForUserNoPermCheck(user).stream()
                .filter(r -> gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state, r, user))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean hasReadAccessByRepository(Integer repositoryId, ApplicationUser user) {
        // An anonymous user is logged as "Anonymous". Passing true means disabled or inactive
        // repositories are refused.
        log.debug("Checking whether user {} hasReadAccessByRepository repositoryId = {}", user == null ? "Anonymous" : user.getKey(), repositoryId);
        return hasAccessByRepository(repositoryId, user, true);
    }

    @Override
    public boolean hasReadAccessByRepositoryIncludeDisabled(Integer repositoryId, ApplicationUser user) {
        // The only difference from hasReadAccessByRepository is that disabled and inactive
        // repositories are not filtered out.
        return hasAccessByRepository(repositoryId, user, false);
    }

    private boolean hasAccessByRepository(Integer repositoryId, ApplicationUser user, boolean onlyEnabled) {
        // An unknown id yields a null manager, which hasReadAccessByGitManager turns into false.
        SingleGitManager gitManager = multipleGitRepositoryManager.getSingleGitManager(repositoryId);
        return hasReadAccessByGitManager(gitManager, user, onlyEnabled);
    }

    @Override
    public Collection<SingleGitManager> getRepositoriesForProject(@Nullable Long projectId, ApplicationUser user) {
        return getRepositoriesForProject(projectId, user, true);
    }

    @Override
    public Collection<SingleGitManager> getRepositoriesForProject(@Nullable Long projectId, ApplicationUser user, boolean includeGlobalRepositories) {
        Collection<SingleGitManager> repositories;
        // Administrators start from every tracked repository. Other users start from the
        // repositories mapped to their readable projects, which have not yet had the
        // per-repository check.
        if (hasAdminAccess(user)) {
            repositories = multipleGitRepositoryManager.getSingleGitManagerList();
        } else {
            repositories = getAccessedRepositoriesForUserNoPermCheck(user);
        }

        // A project id narrows the candidates to those also mapped to that project; for example,
        // candidates {1,2,3} and project repositories {2,3,4} leave {2,3}. A null id keeps every
        // candidate.
        if (projectId != null) {
            Collection<SingleGitManager> projectRepositories =
                multipleGitRepositoryManager.getMappingRepositoriesForProject(projectId, true, includeGlobalRepositories);
            Set<SingleGitManager> projectRepositoriesSet = new HashSet<>(projectRepositories);
            repositories = Sets.intersection(projectRepositoriesSet, new HashSet<>(repositories));
        }

        GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        // The per-repository check applies only when the state reports git permissions enabled;
        // otherwise the candidates are returned unfiltered.
        if (state.isGitPermissionsEnabled()) {
            return repositories.stream()
                .filter(r -> gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state, r, user))
                .collect(Collectors.toSet());
        } else {
            return repositories;
        }
    }

    @Override
    public Collection<SingleGitManager> getRepositoriesForProject(@Nullable String issueKey, ApplicationUser user) {
        // A missing issue gives an empty list. Otherwise the issue's project is used with global
        // repositories included.
        Issue issue = issueService.getIssue(user, issueKey).getIssue();
        if (issue == null) return Collections.emptyList();
        return getRepositoriesForProject(issue.getProjectId(), user);
    }

    @Override
    public boolean hasAdminAccess() {
        return hasAdminAccess(getCurrentUser());
    }

    @Override
    public ApplicationUser getCurrentUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    @Override
    public boolean hasAccessToReindex(Integer repoId) {
        // Administrators may always reindex. For one repository, a non-admin needs read access,
        // and when git permissions are enabled the manager must also be a SingleGitManager that
        // passes the per-repository check.
        if (hasAdminAccess()) {
            return true;
        }
        ApplicationUser currentUser = getCurrentUser();
        if (repoId != null) {
            GitManager manager = multipleGitRepositoryManager.getGitManager(repoId);
            GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
            if (state.isGitPermissionsEnabled()) {
                return manager instanceof SingleGitManager
                    && gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state, (SingleGitManager) manager, currentUser)
                    && hasReadAccessByRepository(repoId, currentUser);
            } else {
                return hasReadAccessByRepository(repoId, currentUser);
            }
        } else {
            // A null id asks for every repository, so only the counts are compared: with 5 tracked
            // repositories, 5 accessible gives true and 4 gives false.
            return getAccessedRepositoriesForUser(currentUser).size() ==
                multipleGitRepositoryManager.getSingleGitManagerList().size();
        }
    }

    @Override
    public ApplicationUser getSystemAdmin() {
        // The field is read once, so the null check and the returned value see the same reference.
        ApplicationUser cached = cachedAdminUser;
        if (null != cached) {
            if (userManager.isSystemAdmin(cached.getName())) { //we still have admin user use him!
                return cached;
            }
            cachedAdminUser = null;//asking to invalidate the cache
        }
        // The first user of the first group with SYSTEM_ADMIN is chosen in iteration order. A null
        // result is not cached, so later calls repeat the lookup.
        Collection<Group> adminGroups = globalPermissionManager.getGroupsWithPermission(GlobalPermissionKey.SYSTEM_ADMIN);
        // Take the first user of the first group with system admin permission
        if (!adminGroups.isEmpty()) {
            Collection<ApplicationUser> sysAdmins = groupManager.getUsersInGroup(adminGroups.iterator().next());
            if (sysAdmins != null && !sysAdmins.isEmpty()) {
                cachedAdminUser = sysAdmins.iterator().next();
                return cachedAdminUser;
            }
        }
        return null;
    }

    @Override
    public List<Project> getProjectsWithReadAccess(ApplicationUser user) {
        // Uses the same filter as getProjectIDsWithReadAccessForUser but keeps the Project objects
        // in the order the service returns them.
        List<Project> all = this.projectService.getAllProjects(user).getReturnedValue();
        List<Project> result = new ArrayList<>();
        for (Project project : all) {
            if (this.hasReadAccessByProject(project, user)) {
                result.add(project);
            }
        }
        return result;
    }

    @Override
    public boolean hasReadAccessByAggregatedGitManager(AggregatedGitManager gitManager, ApplicationUser user) {
        // Aggregated managers are checked without the disabled or inactive filter.
        return hasReadAccessByGitManager(gitManager, user, false);
    }

    private boolean hasReadAccessByGitManager(GitManager gitManager, ApplicationUser user, boolean onlyEnabled) {
        if (gitManager == null) {
            return false;
        }
        if (onlyEnabled && (gitManager.isDisabled() || !gitManager.isActive())) {
            return false;
        }
        List<Project> userProjects = projectService.getAllProjects(user).getReturnedValue();
        // A global repository is readable by any user who can read at least one project, whatever
        // its mappings.
        if (Boolean.TRUE.equals(gitManager.isGlobal())) {
            // All projects know about global
            return userProjects.stream()
                .anyMatch(project -> hasReadAccessByProject(project, user));
        }

        // The ids of readable projects are sent to the mapping manager. Access is granted if the
        // manager's own id or any of its repositories' ids is mapped; for example, a manager with
        // id 7 wrapping repositories 3 and 4 passes with mapped ids {4}.
        Set<Long> projectIDs = userProjects.stream()
            .filter(project -> hasReadAccessByProject(project, user))
            .map(Project::getId)
            .collect(Collectors.toSet());

        IntArraySetKey mappedRepoIds = projectMappingManager.getMappingRepositoriesForProjects(projectIDs);
        if (mappedRepoIds.contains(gitManager.getId())) {
            return true;
        }

        return gitManager.getRepositories().stream()
            .anyMatch(repo -> mappedRepoIds.contains(repo.getId()));
    }

    @Override
    public SingleGitManager checkReadPermissions(int repoId) {
        // Uses allowAdmins false and the logged-in user.
        return checkReadPermissions(repoId, false, getCurrentUser());
    }

    @Override
    public SingleGitManager checkReadPermissions(int repoId, ApplicationUser currentUser) {
        return checkReadPermissions(repoId, false, currentUser);
    }

    @Override
    public SingleGitManager checkReadPermissions(int repoId, boolean allowAdmins) {
        return checkReadPermissions(repoId, allowAdmins, getCurrentUser());
    }

    @Override
    public SingleGitManager checkReadPermissions(int repoId, boolean allowAdmins, ApplicationUser currentUser) {
        // The anonymous check runs first, so an anonymous caller gets AccessDeniedException even
        // for an unknown id. A known user with an unknown id gets NoSuchRepoException.
        if (currentUser == null) {
            throw new AccessDeniedException();
        }
        SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
        if (repository == null) {
            throw new NoSuchRepoException(repoId);
        }

        GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        // With git permissions enabled, both the per-repository check and read access are
        // required, and allowAdmins is ignored.
        if (state.isGitPermissionsEnabled()) {
            if (
                !gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state, repository, currentUser)
                    || !hasReadAccessByRepository(repoId, currentUser)
            ) {
                throw new AccessDeniedException();
            }
        } else {
            // With git permissions off, allowAdmins lets a global administrator through without
            // read access to the repository.
            if (allowAdmins) {
                if (!hasAdminAccess(currentUser) && !hasReadAccessByRepository(repoId, currentUser)) {
                    throw new AccessDeniedException();
                }
            } else {
                if (!hasReadAccessByRepository(repoId, currentUser)) {
                    throw new AccessDeniedException();
                }
            }
        }

        return repository;
    }

    @Override
    public SingleGitManager checkDiffPermissions(int repoId) {
        // The repository lookup comes first and there is no null-user check, so an unknown id
        // gives NoSuchRepoException for anyone. The single-repository check is called directly,
        // with no state token and no enabled branch.
        SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
        if (repository == null) {
            throw new NoSuchRepoException(repoId);
        }

        ApplicationUser currentUser = getCurrentUser();
        if (
            !gitRepositoryPermissionManager.checkSingleRepositoryPermissionForAUser(repository, currentUser)
                || !hasReadAccessByRepository(repoId, currentUser)
        ) {
            throw new AccessDeniedException();
        }
        return repository;
    }

}
