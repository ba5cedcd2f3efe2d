/*
 * Serves the /repository REST endpoints. They list, create, update, enable or disable, and delete
 * git repositories. They create and delete branches and pull requests through a repository's
 * external API, link issue keys to commits, store per-user access tokens, and build the
 * all-repositories view. Most REST methods hand off to a public method of the same purpose, which
 * first checks access through permissionManager, then resolves the repository through
 * repositoryManager or the permission check, then does the work. Changes to branches, pull
 * requests, commit links and new repositories end by queueing a reindex on reindexQueueManager.
 * The all-repositories view restores the sort, order and limit from stored frontend settings,
 * filters, sorts and paginates, and then writes those settings back.
 */
package com.alnodex.jira.git.rest.repository;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.NoSuchProjectException;
import com.alnodex.jira.git.exceptions.external.BranchNotExistException;
import com.alnodex.jira.git.exceptions.operations.AccessDeniedForCommitIssueChangeException;
import com.alnodex.jira.git.exceptions.operations.OperationIsDisabledException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.EmptyProjectMappingException;
import com.alnodex.jira.git.exceptions.repository.InvalidProjectMappingException;
import com.alnodex.jira.git.exceptions.repository.InvalidPrHideFilterPatternException;
import com.alnodex.jira.git.exceptions.repository.InvalidRepositoryKeyException;
import com.alnodex.jira.git.exceptions.repository.InvalidRootException;
import com.alnodex.jira.git.exceptions.repository.InvalidTagsFilterPatternException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.exceptions.repository.RepositoryIsNotActiveException;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.rest.BaseResource;
import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.rest.PaginatedResponse;
import com.alnodex.jira.git.rest.TrackedFolderResource;
import com.alnodex.jira.git.rest.UserSettings;
import com.alnodex.jira.git.rest.issuewebpanel.BranchInfo;
import com.alnodex.jira.git.rest.issuewebpanel.BranchInfoMini;
import com.alnodex.jira.git.rest.issuewebpanel.TagInfo;
import com.alnodex.jira.git.rest.publicmodels.IssuesAssociationRequest;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.rest.wizard.CloneParams;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerStatusCalculator;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RefSpecProperties;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.visitors.UpdateIsDisabledVisitor;
import com.alnodex.jira.git.services.gitmanager.visitors.UpdateWizardSettingsVisitor;
import com.alnodex.jira.git.services.gitviewer.GitViewerFilter;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.RepoInfo;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitIssueChange;
import com.alnodex.jira.git.services.indexer.revisions.CommitIssueChangesService;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolder;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.issuewebpanel.IssueGitDetailsService;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.services.wizard.CloneInfo;
import com.alnodex.jira.git.services.wizard.RepositoryCloneRunnable;
import com.alnodex.jira.git.utils.BranchHelper;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.PaginationUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;

import static org.apache.commons.lang3.ObjectUtils.firstNonNull;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Every instance field is a final injected service and the only constant is a parameter name, so
 * the resource keeps no per-request state between calls.
 */
@Path("/repository")
public class RepositoryResource extends BaseResource {

    /**
     * Used as the parameter name in errors when a pull request's integration type is missing or
     * has no merge-request grouping key.
     */
    private static final String INTEGRATION_TYPE = "integrationType";

    /**
     * Looks up repositories by id and creates, updates and removes them, including project
     * mappings and integration types.
     */
    private final MultipleGitRepositoryManager repositoryManager;
    /**
     * Resolves the current user and answers the admin and read-access checks; several of its
     * checks also return the SingleGitManager to work on.
     */
    private final GitPluginPermissionManager permissionManager;
    /**
     * Used by the all-repositories listing, which starts one permission-check state and reuses it
     * for each candidate repository.
     */
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    /**
     * Turns a project key from a query string into a project id for filtering the repository list.
     */
    private final ProjectService projectService;

    private final ValidationUtil validationUtil;
    private final EventServiceFactory eventServiceFactory;
    private final IntegrationPropertiesHolder integrationPropertiesHolder;
    private final I18nHelper i18nHelper;
    /**
     * Receives the reindex requests queued after repository setup, branch, pull-request and
     * commit-issue operations.
     */
    private final ReindexQueueManager reindexQueueManager;
    private final KeyManager keyManager;
    private final IssueGitDetailsService issueGitDetailsService;
    private final RevisionsIndexManager revisionsIndexManager;
    private final CommitIssueChangesService commitIssueChangesService;
    /**
     * Stores per-user tokens and AWS-style credentials, keyed by the id of the manager that
     * getIntegrationManager resolves.
     */
    private final UserPatsManager userPatsManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final GlobalSettingsManager globalSettingsManager;
    private final AuditManager auditManager;
    private final FavouritesRepoManager favouritesRepoManager;
    private final RepositoryWatchManager repositoryWatchManager;
    /**
     * Persists the sort, order and limit of the all-repositories list between requests of the same
     * user.
     */
    private final UserFrontendSettingsManager userFrontendSettingsManager;
    private final GitKrakenUtils gitKrakenUtils;
    private final UrlManager urlManager;

    /**
     * Plain field assignment of the injected services; the constructor does no work and calls no
     * service.
     */
    public RepositoryResource(
            MultipleGitRepositoryManager repositoryManager,
            GitPluginPermissionManager permissionManager,
            GitRepositoryPermissionManager gitRepositoryPermissionManager,
            ProjectService projectService,
            ValidationUtil validationUtil,
            EventServiceFactory eventServiceFactory,
            ReindexQueueManager reindexQueueManager,
            IssueGitDetailsService issueGitDetailsService, RevisionsIndexManager revisionsIndexManager,
            CommitIssueChangesService commitIssueChangesService,
            UserPatsManager userPatsManager,
            GitJiraUsersUtil gitJiraUsersUtil,
            GlobalSettingsManager globalSettingsManager,
            KeyManager keyManager,
            IntegrationPropertiesHolder integrationPropertiesHolder,
            AuditManager auditManager, I18nHelper i18nHelper, FavouritesRepoManager favouritesRepoManager, RepositoryWatchManager repositoryWatchManager,
            UserFrontendSettingsManager userFrontendSettingsManager,
            GitKrakenUtils gitKrakenUtils, UrlManager urlManager) {

        this.repositoryManager = repositoryManager;
        this.permissionManager = permissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.projectService = projectService;
        this.validationUtil = validationUtil;
        this.eventServiceFactory = eventServiceFactory;
        this.reindexQueueManager = reindexQueueManager;
        this.issueGitDetailsService = issueGitDetailsService;
        this.revisionsIndexManager = revisionsIndexManager;
        this.commitIssueChangesService = commitIssueChangesService;
        this.userPatsManager = userPatsManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.globalSettingsManager = globalSettingsManager;
        this.keyManager = keyManager;
        this.integrationPropertiesHolder = integrationPropertiesHolder;
        this.i18nHelper = i18nHelper;
        this.auditManager = auditManager;
        this.favouritesRepoManager = favouritesRepoManager;
        this.repositoryWatchManager = repositoryWatchManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
        this.gitKrakenUtils = gitKrakenUtils;
        this.urlManager = urlManager;
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     * Get a branches list of the repository.
     *
     * @param repoId the id of the repository
     * @return a list of branches
     * @responseMessage 200 valid repoId
     * @responseMessage 401 unauthorized to make such request
     * @responseMessage 403 forbidden because of lack of permissions
     */
    @Path(value = "/branches")
    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    public BranchesResponse getBranches(@QueryParam(value = "repoId") int repoId) {
        // The read check also returns the repository manager, and the branch, tag and main-branch
        // data below are read from it directly.
        final SingleGitManager repo = permissionManager.checkReadPermissions(repoId, true);

        final BranchesResponse branchesResponse = new BranchesResponse();
        // Branches and tags are both listed as pairs by BranchHelper from the same manager, so
        // both lists reflect one repository state.
        branchesResponse.setBranchPairs(BranchHelper.listBranchPairs(repo));
        branchesResponse.setTagPairs(BranchHelper.listTagPairs(repo));
        branchesResponse.setSuccess(true);
        branchesResponse.setMainBranch(repo.getMainBranch());

        return branchesResponse;
    }

    /**
     * Return list of registered repositories.
     *
     * @param projectKey key of the project to which repositories are mapped
     * @return list of registered repositories
     * @responseMessage 200 everything is ok
     * @responseMessage 440 authorization error
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response restGetRepositories(@QueryParam("projectKey") String projectKey,
                                        @QueryParam("onlyWithSourcesDiffViewEnabled")
                                        boolean onlyWithSourcesDiffViewEnabled,
                                        @QueryParam("short") Boolean isShort,
                                        @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) {
        // A null result means no pagination was asked for, and the response shape then switches
        // from a PaginatedResponse to a GetRepositoriesResponse.
        PaginationUtils.PaginationParameters paginationParameters =
                PaginationUtils.checkPaginationRequired(offset, limit, validationUtil);
        // The same getRepositories call serves both shapes; only the wrapping below differs.
        PaginatedResponse<Repository> repositories =
                getRepositories(projectKey, onlyWithSourcesDiffViewEnabled, isShort, paginationParameters);
        if (paginationParameters != null) {
            return Response.ok(repositories).build();
        } else {
            // Without pagination only the items are copied out, so the total and offset of the
            // paginated object are not sent.
            GetRepositoriesResponse response = new GetRepositoriesResponse();
            response.setRepositories(repositories.getItems());
            response.setSuccess(true);
            return Response.ok(response).build();
        }
    }

    /**
     * Resolves the project filter, fetches the repositories the user may see, optionally keeps
     * only those with the sources diff view, records the total, slices a page, and converts each
     * manager to the short or full Repository form.
     */
    public PaginatedResponse<Repository> getRepositories(String projectKey, boolean onlyWithSourcesDiffViewEnabled,
                                                     Boolean isShort, PaginationUtils.PaginationParameters paginationParameters) {
        final ApplicationUser user = permissionManager.getCurrentUser();
        Collection<SingleGitManager> repositories = permissionManager.getRepositoriesForProject(
                getProjectId(projectKey, user), user);
        // The diff-view filter runs before counting, so the total counts only the repositories
        // that pass it.
        repositories = onlyWithSourcesDiffViewEnabled ? repositories.stream().filter(GitManager::isSourcesDiffViewEnabled).collect(Collectors.toList()) : repositories;
        // The total is taken before slicing, so it stays the full filtered count rather than the
        // size of the returned page.
        int total = repositories.size();
        if (paginationParameters != null) {
            repositories = PaginationUtils.paginateCollectionIfNeeded(repositories, paginationParameters);
        }
        Collection<Repository> infos;
        // A null short flag counts as false and yields the full form.
        if (isShort != null && isShort) {
            infos = repositories.stream().map(Repository.toShortFormRepositoryTransformer(repositoryManager))
                    .collect(Collectors.toList());
        } else {
            // Only the full form fills project mapping ids; peek runs updateProjectMappingIds on
            // each item as the stream is collected.
            infos = repositories.stream().map(Repository.toRepositoryTransformer(repositoryManager))
                    .peek(this::updateProjectMappingIds)
                    .collect(Collectors.toList());
        }
        
        if (paginationParameters != null) {
            return PaginationUtils.createPaginationResponseObject(total, paginationParameters.getOffset(),
                    paginationParameters.getLimit(), "repositories", infos);
        } else {
            // The unpaginated result still uses the paginated type, with offset 0, an
            // Integer.MAX_VALUE limit and the key "any", so one object can carry all items.
            return PaginationUtils.createPaginationResponseObject(total, 0, Integer.MAX_VALUE, "any", infos);
        }
    }

    /**
     * Returns the project id for the key, or null when no key is given; the null is passed on to
     * getRepositoriesForProject unchanged.
     */
    private Long getProjectId(String projectKey, ApplicationUser user) {
        if (projectKey == null) {
            return null;
        }
        // The lookup is done for the current user, and a null project in the service result is
        // reported as NoSuchProjectException with the key.
        final Project project = projectService.getProjectByKey(user, projectKey).getProject();
        if (project == null) {
            throw new NoSuchProjectException(projectKey);
        }
        return project.getId();
    }

    /**
     * Global repositories get an empty id set without asking the manager; a null isGlobal counts
     * as not global and does trigger the lookup.
     */
    private void updateProjectMappingIds(Repository repository) {
        final Set<Long> ids = Boolean.TRUE.equals(repository.isGlobal()) ? 
                Collections.emptySet() : 
                repositoryManager.getMappingProjectsForRepository(repository.getId());
        repository.setProjectMappingIds(ids);
    }

    /**
     * Creates a new repository.
     *
     * @param repositoryProperties new repository properties
     * @return created repository properties
     * @responseMessage 200 everything is ok
     * @responseMessage 401 unauthorized to make such request
     * @responseMessage 403 forbidden because of lack of permissions
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restCreateRepository(Repository repositoryProperties) throws IOException, GitAPIException {
        // Returns the stored state of the new repository, as built by createRepository.
        final Repository repository = createRepository(repositoryProperties);
        return Response.ok(repository).build();
    }

    /**
     * The admin check comes first, then validation with no existing manager. That null makes
     * validateRepo skip the mapping check and fill default ref specs when none are given.
     */
    public Repository createRepository(Repository repositoryProperties) throws IOException, GitAPIException {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        validateRepo(repositoryProperties, null);

        Set<Long> projectPermissions = repositoryProperties.getProjectMappingIds();
        // A null mapping set becomes an empty set here, so setupRepository always receives a
        // collection.
        final SingleGitManager gitManager = repositoryManager.setupRepository(
                repositoryProperties,
                projectPermissions == null ? Collections.emptySet() : projectPermissions, null);

        // The initial reindex is queued right after setup, before the optional initial commit is
        // added.
        reindexQueueManager.putToQueueReindex(gitManager.getId(), ReindexSource.INITIAL_REINDEX, 24);

        // The initial commit is made only when the flag is explicitly true, using the current
        // user's name and email address as the identity.
        if (Boolean.TRUE.equals(repositoryProperties.getCreateInitialCommit())) {
            final ApplicationUser user = permissionManager.getCurrentUser();
            gitManager.addInitialCommit(user.getName(), user.getEmailAddress());
        }

        // The response is built from the manager that setupRepository returned, not from the
        // request, so it shows the stored values and current mapping ids.
        final Repository repository = Repository.toRepositoryTransformer(repositoryManager).apply(gitManager);
        updateProjectMappingIds(repository);
        return repository;
    }

    /**
     * Updates an existing repository.
     *
     * @param repositoryProperties updated repository properties
     * @return updated repository properties
     * @responseMessage 200 everything is ok
     * @responseMessage 401 unauthorized to make such request
     * @responseMessage 403 forbidden because of lack of permissions
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restUpdateRepository(Repository repositoryProperties) {
        // Returns the repository as stored after the update.
        final Repository repository = updateRepository(repositoryProperties);
        return Response.ok(repository).build();
    }

    /**
     * Needs admin access and an id that resolves to a repository. It validates against that
     * existing manager, then applies the request. The mapping ids are passed on unchanged, even
     * when null.
     */
    public Repository updateRepository(Repository repositoryProperties) {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        if (null == repositoryProperties.getId()) {
            throw new MissingRequiredParameterException("repository.id");
        }
        // Read before validation so validateRepo can fall back to stored ref specs, integration
        // type and tracked folder.
        final GitManager repo = repositoryManager.getGitManager(repositoryProperties.getId());
        if (repo == null) {
            throw new NoSuchRepoException(repositoryProperties.getId());
        }

        // With a non-null manager, validation also checks that the project mapping is acceptable.
        validateRepo(repositoryProperties, repo);

        Set<Long> projectPermissions = repositoryProperties.getProjectMappingIds();
        final GitManager gitManager = repositoryManager.updateRepository(
                repositoryProperties.getId(),
                repositoryProperties, 
                projectPermissions);

        final Repository repository = Repository.toRepositoryTransformer(repositoryManager).apply(gitManager);
        updateProjectMappingIds(repository);
        return repository;
    }

    /**
     * Checks run in a fixed order: display name, root, projects, mapping (update only), key, tags
     * filter, then PR-hide filter. The first failure throws. After that the method may change the
     * request itself, clearing the SSL flag or filling default ref specs, before validating the
     * combined ref spec.
     */
    void validateRepo(Repository repository, GitManager gitManager) {
        validateDisplayName(repository.getDisplayName());

        validateRealRoot(repository.getRealRoot(), repository.isAbsoluteRoot(), repository.getId(), repository.getEnableFetches());

        if (null != repository.getProjectMappingIds()) {
            validateProjects(repository.getProjectMappingIds());
        }

        if (null != gitManager) {
            validateMapping(repository, gitManager);
        }

        validateRepositoryKey(repository.getRepositoryKey());

        validateTagsFilter(repository.getTagsFilter());

        // The PR-hide filter is checked with the same rule as the tags filter but fails with its
        // own exception carrying the pattern.
        if (!validationUtil.validateTagsFilter(repository.getPrHideFilter())) {
            throw new InvalidPrHideFilterPatternException(repository.getPrHideFilter());
        }

        //auto-disable ssl settings option if repo became integrated
        if (gitManager != null && repository.isDisableSslVerification() != null &&
                (ObjectUtils.firstNonNull(repository.getTrackedFolderId(), gitManager.getTrackedFolderId()) != null
                        || ObjectUtils.firstNonNull(repository.getIntegrationType(), gitManager.getIntegrationType()) == IntegrationType.FILESPACE
                )) {
            // On update, when the request carries an SSL flag and the repository is in a tracked
            // folder or has the FILESPACE type, the flag is dropped. Request values take
            // precedence over stored ones. Example: request folder null and stored folder 7 give
            // 7, so the flag is cleared.
            repository.setDisableSslVerification(null);
        }

        //special case for new repository without ref spec settings
        if (gitManager == null
                && repository.isRefSpecHeads() == null
                && repository.isRefSpecTags() == null
                && repository.isRefSpecNotes() == null
                && repository.isRefSpecChanges() == null
                && isBlank(repository.getRefSpecCustom())
        ) {
            // Only a new repository with all four ref-spec flags null and a blank custom spec
            // reaches this point; the four flags take their property defaults, and the custom spec
            // stays as sent.
            repository.setRefSpecHeads(GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue());
            repository.setRefSpecTags(GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue());
            repository.setRefSpecNotes(GitPropertyKey.GIT_REF_SPEC_NOTES.getDefaultBooleanValue());
            repository.setRefSpecChanges(GitPropertyKey.GIT_REF_SPEC_CHANGES.getDefaultBooleanValue());
        }

        // Each field takes the request value if set, else the stored value on update, else null on
        // create. Example: an update with refSpecTags null and stored tags true validates with
        // true.
        validateRefSpec(validationUtil, new RefSpecProperties(
                repository.isRefSpecHeads() == null  ? gitManager == null ? null : gitManager.isRefSpecHeads() : repository.isRefSpecHeads(),
                repository.isRefSpecTags() == null   ? gitManager == null ? null : gitManager.isRefSpecTags() : repository.isRefSpecTags(),
                repository.isRefSpecNotes() == null  ? gitManager == null ? null : gitManager.isRefSpecNotes() : repository.isRefSpecNotes(),
                repository.isRefSpecChanges() == null? gitManager == null ? null : gitManager.isRefSpecChanges() : repository.isRefSpecChanges(),
                repository.getRefSpecCustom()        == null ? gitManager == null ? null : gitManager.getRefSpecCustom() : repository.getRefSpecCustom()
        ));
    }

    /**
     * Key validation is left to validationUtil; a rejected key is reported in the exception.
     */
    void validateRepositoryKey(String repositoryKey) {
        if (!validationUtil.validateRepositoryKey(repositoryKey)) {
            throw new InvalidRepositoryKeyException(repositoryKey);
        }
    }

    /**
     * validationUtil returns an error text or null; any text is wrapped with the root into
     * InvalidRootException.
     */
    void validateRealRoot(String root, Boolean isAbsoluteRoot, Integer repositoryId, Boolean enableFetches) {
        final String error = validationUtil.validateRealRoot(root, isAbsoluteRoot, repositoryId, enableFetches, null);
        if (null != error) {
            throw new InvalidRootException(root, error);
        }
    }

    /**
     * All rejected ids are collected first, so the exception lists every invalid project at once
     * rather than the first only.
     */
    void validateProjects(Collection<Long> projectIds) {
        List<Long> invalidProjectIds = validationUtil.validateProjects(projectIds);
        if (!invalidProjectIds.isEmpty()) {
            throw new InvalidProjectMappingException(invalidProjectIds);
        }
    }

    /**
     * A null mapping set is checked as an empty set. The name in the error comes from the stored
     * manager when one is given, otherwise from the request.
     */
    void validateMapping(Repository repository, GitManager gitManager) {
        if (!validationUtil.validateMapping(repository,
                null != repository.getProjectMappingIds() ? repository.getProjectMappingIds() : Collections.emptySet())) {
            throw new EmptyProjectMappingException(null == gitManager ? repository.getFullDisplayName() : gitManager.getFullDisplayName());
        }
    }

    /**
     * An invalid tags pattern is rejected with the pattern in the exception.
     */
    void validateTagsFilter(String tagsFilter) {
        if (!validationUtil.validateTagsFilter(tagsFilter)) {
            throw new InvalidTagsFilterPatternException(tagsFilter);
        }
    }

    /**
     * Null means the name is not being set and passes. A whitespace-only name is rejected as
     * blank, and any other name must have 1 to 255 characters. Example: three spaces hit the blank
     * error, while an empty string skips it and fails the length range.
     */
    void validateDisplayName(String displayName) {
        if (displayName == null) {
            return;
        }
        if (displayName.length() > 0 && isBlank(displayName)) {
            throw new WrongParameterValueException("git.error.parameter.value.blank", "displayName");
        }
        if (!NumberValidationUtil.isInRange(displayName.length(), 1, 255)) {
            throw new WrongParameterValueException("git.errors.validation.the-field.string.max-length", "displayName", 255);
        }
    }

    /**
     *  Disables or enables the repository.
     *
     * @param repoId   repository id
     * @param disable  a flag which indicates changing
     * @return REST success response
     */
    @Path(value = "{id}/disable")
    @PUT
    @Consumes(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response disable(@PathParam(value = "id") int repoId,
                            @QueryParam(value = "disable") Boolean disable) {

        // The response is created before the checks but is returned only if they all pass.
        final DefaultRestResponse response = new DefaultRestResponse();

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        // An unknown id fails even when no flag is given, so the call also confirms that the
        // repository exists.
        final GitManager gitManager = repositoryManager.getGitManager(repoId);
        if (null == gitManager) {
            throw new NoSuchRepoException(repoId);
        }

        // A missing disable flag changes nothing but still reports success.
        if (disable != null) {
            // The visitor applies the flag to whichever manager type accepts it, and is given the
            // audit manager and the cluster event service for the change.
            gitManager.accept(new UpdateIsDisabledVisitor(disable, auditManager, eventServiceFactory.getService()));
        }

        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Disables or enables list of repositories.
     *
     * @param requestData list of repository ids
     * @param disable     a flag which indicates changing
     * @return REST success response
     */
    @Path(value = "all/disable")
    @POST
    @Consumes(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response disable(PatList requestData,
                            @QueryParam(value = "disable") Boolean disable) {

        // Batch form of disable: needs admin access, skips null ids, and applies one shared
        // visitor to every resolved repository.
        final DefaultRestResponse response = new DefaultRestResponse();

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        // With no flag, no id is looked up and the call succeeds without changes.
        if (disable != null) {
            final List<GitManager> repos = new ArrayList<>();
            // All ids are resolved before any change, so an unknown id aborts the batch with
            // nothing disabled or enabled.
            for (Integer repoId : requestData.getRepoIds()) {
                if (repoId == null) {
                    continue;
                }
                final GitManager repo = repositoryManager.getGitManager(repoId);
                if (repo == null) {
                    throw new NoSuchRepoException(repoId);
                }
                repos.add(repo);
            }
            final UpdateIsDisabledVisitor updateIsDisabledVisitor =
                    new UpdateIsDisabledVisitor(disable, auditManager, eventServiceFactory.getService());
            // One visitor instance is reused for every repository in the batch.
            repos.forEach(r -> r.accept(updateIsDisabledVisitor));
        }

        response.setSuccess(true);
        return Response.ok(response).build();
    }


    /**
     * Sets main branch of the repository.
     *
     * @param repoId     repository id
     * @param mainBranch new main branch
     * @return REST success response
     *
     * @deprecated
     */
    @Deprecated
    @Path(value = "{id}/mainBranch")
    @PUT
    @Consumes(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response setMainBranch(@PathParam(value = "id") int repoId, @QueryParam("name") String mainBranch) {

        // A null or empty name leaves the main branch unchanged and still returns success; any
        // other name is set as given.
        final DefaultRestResponse response = new DefaultRestResponse();

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        final GitManager gitManager = repositoryManager.getGitManager(repoId);
        if (null == gitManager) {
            throw new NoSuchRepoException(repoId);
        }

        if (StringUtils.isNotEmpty(mainBranch)) {
            gitManager.setMainBranch(mainBranch);
            // An update event for the repository id is fired only when the main branch actually
            // changed.
            eventServiceFactory.getService().fireEvent(Event.update(repoId));
        }

        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Updates repository.
     *
     * @param repoId      repository id
     * @param mappingData new repository data
     * @return REST success response
     *
     * @deprecated
     */
    @Deprecated
    @Path(value = "{id}/wizard_settings")
    @PUT
    @Consumes(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response updateRepository(@PathParam(value = "id") int repoId, ProjectMappingData mappingData) {

        // Sets the project mapping first and then applies the PAT requirement, smart commits and
        // diff-view flags through a visitor, after admin and existence checks.
        final DefaultRestResponse response = new DefaultRestResponse();

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        if (mappingData.getProjectsIds() == null) {
            // Arrays.asList would throw on a null array, so missing project ids become an empty
            // array.
            mappingData.setProjectsIds(new Long[0]);
        }

        final GitManager gitManager = repositoryManager.getGitManager(repoId);
        if (null == gitManager) {
            throw new NoSuchRepoException(repoId);
        }

        // The mapping is updated with an empty string as the second argument, together with the
        // git-viewer flag, the global flag and the project list.
        repositoryManager.updateProjectMapping(repoId, StringUtils.EMPTY, mappingData.isGitViewerEnabled(),
                mappingData.isGlobal(),
                Arrays.asList(mappingData.getProjectsIds()));

        // The visitor receives the event service, so the flag changes are applied together with
        // event publication.
        gitManager.accept(new UpdateWizardSettingsVisitor(
                eventServiceFactory.getService(),
                mappingData.isRequireUserPat(),
                mappingData.isSmartCommitsEnabled(),
                mappingData.isSourcesDiffViewEnabled()));

        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Creates new repository.
     *
     * @param mappingDataInput         information about repository mapping
     * @param partOrigin               path to the repository
     * @param partDoCheckOnly           a flag which indicates the verification of the connection
     * @param partSshKeyId             id of ssh key
     * @param keySource                where key is placed
     * @param partUsername             username
     * @param partPassphrase           passphrase
     * @param partPassword             password
     * @param partDisableSslVerification disables ssl verification
     * @return REST success response
     */
    @Path(value = "single/wizard_settings")
    @PUT
    @Consumes(value = {MediaType.MULTIPART_FORM_DATA})
    @Produces(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response createRepository(
            @MultipartFormParam(value = "mappingData") FilePart mappingDataInput,
            @MultipartFormParam(value = "origin") FilePart partOrigin,
            @MultipartFormParam(value = "doCheckOnly") FilePart partDoCheckOnly,
            @MultipartFormParam(value = "keyAssociation") FilePart partSshKeyId,
            @MultipartFormParam(value = "keyFile") FilePart keyFile,
            @MultipartFormParam(value = "keySource") FilePart keySource,
            @MultipartFormParam(value = "username") FilePart partUsername,
            @MultipartFormParam(value = "passphrase") FilePart partPassphrase,
            @MultipartFormParam(value = "password") FilePart partPassword,
            @MultipartFormParam(value = "disableSslVerification") FilePart partDisableSslVerification) throws IOException {

        // Parses the mapping JSON, checks admin access, builds clone parameters from the multipart
        // parts, and creates the repository record synchronously. The clone itself then runs on a
        // new thread, so the response returns before cloning ends.
        final CloneInfo response = new CloneInfo();
        final ObjectMapper mapper = new ObjectMapperWithEscapes();

        // The JSON is parsed before the admin check, so a malformed mapping part fails with a
        // parse error for any caller.
        final ProjectMappingData mappingData = mapper.readValue(mappingDataInput.getInputStream(), ProjectMappingData.class);

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        // The key is assembled from four parts: the association id, the key source, the uploaded
        // key file and the passphrase.
        final CloneParams params = new CloneParams.Builder(keyManager).origin(partOrigin).doCheckOnly(partDoCheckOnly)
                .username(partUsername).password(partPassword).disableSslVerification(partDisableSslVerification)
                .key(partSshKeyId, keySource, keyFile, partPassphrase).build();
        // The display name is derived from the origin and written into the new repository's
        // properties.
        final String displayName = repositoryManager.getDefaultDisplayName(params.getOrigin());
        if (mappingData.getProjectsIds() == null) {
            mappingData.setProjectsIds(new Long[0]);
        }

        final GProperties properties = RepositoryCloneRunnable.createGitProperties(params, mappingData, null, displayName);

        // The repository record exists and has an id before cloning starts; the clone runnable is
        // handed that id and the same properties.
        final Integer repoId = repositoryManager.createSingleRepository(properties, Arrays.asList(mappingData.getProjectsIds()));
        final RepositoryCloneRunnable responseAnswerRunnable =
                new RepositoryCloneRunnable(keyManager, repositoryManager, params, repoId, properties);
        // Each call starts its own unpooled thread with a fixed name.
        final Thread cloneThread = new Thread(responseAnswerRunnable, "alnodex-gitplugin-wizard-clone-thread");
        cloneThread.start();
        // The response carries only the repository name, derived from the origin again; the new id
        // is not included.
        response.setRepoName(repositoryManager.getDefaultDisplayName(params.getOrigin()));

        return Response.ok(response).build();
    }

    /**
     * Creates new aggregates repository
     *
     * @param aggregatedRequest information about repository mapping
     * @return REST success response
     */
    @Path(value = "aggregated/wizard_settings")
    @PUT
    @Consumes(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response createAggregatedRepository(AggregatedRepositoryRequest aggregatedRequest) {

        // Creates an aggregated repository from the request's settings and mapping after an admin
        // check. The integration type is required, ref specs are validated, and the response
        // carries the new id, name and success.
        final CloneInfo response = new CloneInfo();

        final ProjectMappingData mappingData = aggregatedRequest.getMappedData();
        final TrackedFolderResource.TrackedFolderRequest settings = aggregatedRequest.getSettings();

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        final String origin = settings.getOrigin();
        // The type is resolved only when a name is given; a missing name leaves it null for the
        // required-parameter check below.
        final IntegrationType type = settings.getType() != null
                ? integrationPropertiesHolder.getIntegrationType(settings.getType())
                : null;
        final String username = settings.getUsername();
        final EncryptedString password = new EncryptedString(settings.getPassword());
        final EncryptedString pat = new EncryptedString(settings.getPat());
        final boolean disableSslVerification = settings.isDisableSslVerification();
        final String apiPath = settings.getApiPath();
        final String apiFilter = settings.getApiFilter();
        // Runs before the ref-spec object is built, so notes, changes and custom spec are read
        // after it has filled them.
        fillRefSpecDefaultValues(settings);
        // Heads and tags always take the property defaults; only notes, changes and the custom
        // spec come from the request.
        final RefSpecProperties refSpecProperties = new RefSpecProperties(
                GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue(),
                GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue(),
                settings.isRefSpecNotes(),
                settings.isRefSpecChanges(),
                settings.getRefSpecCustom());

        // The type check runs after the settings are read, so an empty type still fails before
        // anything is created.
        if (type == null) {
            throw new MissingRequiredParameterException("type");
        }

        validateRefSpec(validationUtil, refSpecProperties);

        // Null project ids become an empty array so the mapping passed to the manager is never
        // null.
        if (mappingData.getProjectsIds() == null) {
            mappingData.setProjectsIds(new Long[0]);
        }

        // Bundles connection and discovery settings, including folder depth, TFS collection, AWS
        // region and folder-stat trust, for the aggregated manager.
        final ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(
                type, origin, username, password, pat, disableSslVerification, apiPath, apiFilter,
                settings.getFolderDepth(),
                settings.getTfsCollection(),
                settings.getAwsRegion(),
                settings.isTrustFolderStat());
        // The new manager supplies the id and display name returned to the caller.
        AggregatedGitManager aggregatedManager = repositoryManager.addAggregatedManager(props, mappingData, refSpecProperties);
        response.setRepoId(aggregatedManager.getId());
        response.setRepoName(aggregatedManager.getDisplayName());
        response.setSuccess(true);

        return Response.ok(response).build();
    }

    /**
     * Returns error messages for corresponding repo.
     *
     * @param repoId repository id
     * @return error messages
     */
    @Path("{id}/log")
    @GET
    public Response getErrorMessage(@PathParam("id") int repoId) {
        // Admins may read any repository's log; other users need read access to this repository id
        // for the current user.
        if (!permissionManager.hasAdminAccess() &&
                !permissionManager.hasReadAccessByRepository(repoId, permissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }
        final GitManager repo = repositoryManager.getGitManager(repoId);
        if (repo == null) {
            throw new NoSuchRepoException(repoId);
        }
        // A null or empty log is replaced by a localized "no errors" text, so the body is never
        // empty.
        final String errorMessage = GitManagerStatusCalculator.getRepoLogs(repo);
        if (StringUtils.isEmpty(errorMessage)) {
            return Response.ok().entity(i18nHelper.getText("git.view-log.none-error")).build();
        }
        return Response.ok().entity(errorMessage).build();
    }

    /**
     * Returns the status of whether repository is active or not.
     *
     * @param repoId repository id
     * @return repository active status
     */
    @GET
    @Path("{id}/active")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getRepositoryActiveStatus(@PathParam("id") int repoId) {
        // The lookup runs before the permission check, so an unknown id fails as
        // NoSuchRepoException for every caller.
        final GitManager repo = repositoryManager.getGitManager(repoId);
        if (repo == null) {
            throw new NoSuchRepoException(repoId);
        }
        // The variant that includes disabled repositories is used, so the active flag of a
        // disabled repository can still be read.
        if (!permissionManager.hasReadAccessByRepositoryIncludeDisabled(repoId, permissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }
        return Response.ok().entity(repo.isActive()).build();
    }

    /**
     * Deletes given repository.
     *
     * @param repoId      given repo id, required.
     * @param deleteFiles Flag of whether should delete repository files on disk or not. Optional.
     * @return success response
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restDeleteRepository(@QueryParam("id") Integer repoId,
                                         @QueryParam("deleteFiles") Boolean deleteFiles,
                                         @QueryParam("sync") Boolean doSync) {
        // deleteRepository either throws or returns true, so a successful response always carries
        // success true.
        final DefaultRestResponse response = new DefaultRestResponse();
        response.setSuccess(deleteRepository(repoId, deleteFiles, doSync));
        return Response.ok(response).build();
    }

    /**
     * Requires admin access, a non-null id and an existing repository. A null deleteFiles counts
     * as false, and doSync is passed on as given.
     */
    public boolean deleteRepository(Integer repoId, Boolean deleteFiles, Boolean doSync) {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        if (null == repoId) {
            throw new MissingRequiredParameterException("id");
        }

        // The lookup serves only to report an unknown id before the manager is asked to remove it.
        final GitManager repo = repositoryManager.getGitManager(repoId);
        if (repo == null) {
            throw new NoSuchRepoException(repoId);
        }

        repositoryManager.removeRepository(repoId, Boolean.TRUE.equals(deleteFiles), doSync);

        return true;
    }

    /**
     * Creates given branch if it does not exist.
     *
     * @param repoId        the id of the repository
     * @param newBranchName the new branch name
     * @param baseSha       base commit sha
     * @return success response
     */
    @Path("{id}/branches")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public BranchInfo restCreateBranch(@PathParam("id") Integer repoId,
                                       @QueryParam("branchName") String newBranchName,
                                       @QueryParam("baseSha") String baseSha) {
        // Returns the branch info of the new branch as built by createBranch.
        return createBranch(repoId, newBranchName, baseSha);
    }

    /**
     * All three parameters are checked before the global setting. Branch creation must be
     * explicitly enabled, since a null setting counts as disabled. The user needs read access to
     * an active repository with an external API, and a personal token when the repository requires
     * one.
     */
    public BranchInfo createBranch(Integer repoId, String newBranchName, String baseSha) {
        if (repoId == null) {
            throw new MissingRequiredParameterException("repoId");
        }
        if (StringUtils.isEmpty(newBranchName)) {
            throw new MissingRequiredParameterException("branchName");
        }
        if (StringUtils.isEmpty(baseSha)) {
            throw new MissingRequiredParameterException("baseSha");
        }
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledBranchCreation())) {
            throw new OperationIsDisabledException(
                    i18nHelper.getText("bbb.gp.create-branch-dialog.error.branch-creation-disabled")
            );
        }

        final ApplicationUser currentUser = permissionManager.getCurrentUser();
        // The read check also returns the single-repository manager used for the API and branch
        // info below.
        SingleGitManager manager = permissionManager.checkReadPermissions(repoId, currentUser);
        if (!manager.isActive()) {
            throw new RepositoryIsNotActiveException();
        }
        // Returns null when the repository does not require a personal token; otherwise it returns
        // the user's token or throws.
        final UserPatView userCredentials = getUserPatIfNeeded(manager, currentUser);
        final RepoApi externalRepoApi = manager.getExternalRepoApi(userCredentials);

        if (externalRepoApi == null) {
            throw new UnsupportedOperationException(i18nHelper.getText("git.errors.external-service.operation-is-not-supported"));
        }

        // The base commit is converted by the API itself into the form it expects before the
        // branch is created remotely.
        externalRepoApi.createBranch(newBranchName, externalRepoApi.toQueryParam(manager, baseSha));

        // The new branch's info is first derived from the base commit; if that yields null, the
        // branch is looked up by name after the reindex is queued.
        final BranchInfo branchInfo = issueGitDetailsService.duplicateBranchInfo(manager, baseSha, newBranchName);

        // reindex is required
        reindexQueueManager.putToQueueReindex(repoId, ReindexSource.BRANCH_OPERATION, 24);

        return branchInfo == null ? issueGitDetailsService.getBranchInfo(manager, newBranchName) : branchInfo;
    }

    /**
     * Delete given branch.
     *
     * @param repoId     the id of the repository
     * @param branchName the deleted branch name
     * @return success response
     */
    @Path("{id}/branches")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restDeleteBranch(@PathParam("id") Integer repoId, @QueryParam("branchName") String branchName) {
        // The reindex result returned by deleteBranch is not used; the response is empty.
        deleteBranch(repoId, branchName);
        return Response.ok().build();
    }

    /**
     * Deletion is gated by the branch-creation setting, not a separate one. The user needs read
     * access to an active repository with an external API, and a personal token if required. The
     * branch head must exist in the local copy.
     */
    public String deleteBranch(Integer repoId, String branchName) {
        // manage plugin setting
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledBranchCreation())) {
            throw new OperationIsDisabledException(
                    i18nHelper.getText("bbb.gp.create-branch-dialog.error.branch-creation-disabled")
            );
        }

        // manage user credentials
        final ApplicationUser currentUser = permissionManager.getCurrentUser();
        final SingleGitManager manager = permissionManager.checkReadPermissions(repoId, currentUser);
        if (!manager.isActive()) {
            throw new RepositoryIsNotActiveException();
        }
        final UserPatView userCredentials = getUserPatIfNeeded(manager, currentUser);
        final RepoApi externalRepoApi = manager.getExternalRepoApi(userCredentials);
        if (externalRepoApi == null) {
            throw new UnsupportedOperationException(i18nHelper.getText("git.errors.external-service.operation-is-not-supported"));
        }

        // manage branch name
        final RevCommit logEntry = manager.getLogEntryByBranch(branchName);
        // The branch must resolve to a commit locally; its head commit id is sent along with the
        // name to the external delete call.
        if (logEntry == null) {
            throw new BranchNotExistException(branchName);
        }
        final String commitId = logEntry.getName();

        // do operation
        externalRepoApi.deleteBranch(branchName, commitId);

        // reindex is required
        return reindexQueueManager.putToQueueReindex(repoId, ReindexSource.BRANCH_OPERATION, 24);
    }

    /**
     * Creates pull request with given params
     *
     * @param repoId - repository id
     * @param params - pull request parameters
     * @return - merge request
     */
    @Path("{id}/pullRequest")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restCreatePullRequest(@PathParam("id") Integer repoId, CreatePullRequestRequest params) {
        // Takes all pull-request fields from the request body; the created request is returned as
        // the response entity.
        final MergeRequest mr =
                createPullRequest(repoId, params.getBaseBranch(), params.getCompareBranch(), params.getTitle(),
                        params.getIssueKey(), params.getIntegrationType());
        return Response.ok(mr).build();
    }

    /**
     * Requires pull-request creation to be explicitly enabled. The read check runs before the
     * branch parameters are checked. The flow then needs an active repository, an optional
     * personal token, an external API and a valid integration type.
     */
    public MergeRequest createPullRequest(Integer repoId, String baseBranch, String compareBranch,
                                          String title, String issueKey, String integrationType) {
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledPullReqCreation())) {
            throw new OperationIsDisabledException(
                    i18nHelper.getText("bbb.gp.gitviewer.control-pull-request.error.pullreq-creation-disabled")
            );
        }

        final ApplicationUser currentUser = permissionManager.getCurrentUser();
        final SingleGitManager manager = permissionManager.checkReadPermissions(repoId, currentUser);

        if (StringUtils.isEmpty(baseBranch)) {
            throw new MissingRequiredParameterException("baseBranch");
        }
        if (StringUtils.isEmpty(compareBranch)) {
            throw new MissingRequiredParameterException("compareBranch");
        }
        if (!manager.isActive()) {
            throw new RepositoryIsNotActiveException();
        }

        final UserPatView userCredentials = getUserPatIfNeeded(manager, currentUser);
        final RepoApi externalRepoApi = manager.getExternalRepoApi(userCredentials);

        if (externalRepoApi == null) {
            throw new UnsupportedOperationException(i18nHelper.getText("git.errors.external-service.operation-is-not-supported"));
        }

        // Enum.valueOf throws IllegalArgumentException for an unknown name; only a null name
        // reaches the missing-parameter exception.
        final IntegrationType type = integrationType != null ? IntegrationType.valueOf(integrationType) : null;

        if (type == null) {
            throw new MissingRequiredParameterException(INTEGRATION_TYPE);
        }

        // The description links back to the issue page; the integration type decides which text
        // template is used.
        final String description = createDescription(type, issueKey);

        // The compare branch is passed first and the base branch second; the third argument is
        // null.
        final MergeRequest apiMergeRequest =
                externalRepoApi.createMergeRequest(compareBranch, baseBranch, null, title, description);

        // The API result is adjusted against the repository manager before it is returned.
        final MergeRequest mr = apiMergeRequest.fixMergeRequest(manager);

        // The reindex is queued only after the merge request is created; a failing API call leaves
        // the queue untouched.
        reindexQueueManager.putToQueueReindex(repoId, ReindexSource.PULL_REQUEST_OPERATION, 24);

        return mr;
    }

    /**
     * Returns set of associated with the given commit issue keys
     *
     * @param repoId     the id of the repository
     * @param commitHash commit hash
     * @return list of associated with commit issues
     * @responseMessage 200 valid commit hash
     * @responseMessage 401 unauthorized to make such request
     * @responseMessage 403 forbidden because of lack of permissions
     */
    @GET
    @Path("{repoId: \\d+}/commits/{commitHash: [a-fA-F0-9]+}/issues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restGetCommitIssues(@PathParam("repoId") Integer repoId, @PathParam("commitHash") String commitHash)
            throws IOException, IndexException {

        // Wraps the key set, which may be empty, in an IssuesAssociationResponse.
        Set<String> associatedIssueKeys = getCommitIssues(repoId, commitHash);
        return Response.ok(new IssuesAssociationResponse(associatedIssueKeys)).build();
    }

    /**
     * Checks read access, then reads the keys from the revisions index; a commit with no index
     * entry yields an empty set.
     */
    public Set<String> getCommitIssues(Integer repoId, String commitHash) throws IOException, IndexException {
        permissionManager.checkReadPermissions(repoId, true);
        RevisionsIndexManager.IssuesData issuesData = revisionsIndexManager.getRevisionIssuesByRepoAndRevision(repoId, commitHash);
        return issuesData == null ? Collections.emptySet() : issuesData.getIssueKeys();
    }


    /**
     * Adds the given associations between issue keys and commit
     *
     * @param repoId     the id of the repository
     * @param commitHash the commit hash
     * @param request    data object contains associated issue key, action, etc
     * @throws IOException              in case when branch head rev failed to be retrieved
     * @responseMessage 200 valid repoId
     * @responseMessage 401 unauthorized to make such request
     * @responseMessage 403 forbidden because of lack of permissions
     */
    @POST
    @Path("{repoId: \\d+}/commits/{commitHash: [a-fA-F0-9]+}/issues")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restSetCommitIssues(@PathParam("repoId") Integer repoId,
                                        @PathParam("commitHash") String commitHash,
                                        IssuesAssociationRequest request)
            throws IOException {

        // The response body is a default response with no fields set.
        setCommitIssues(repoId, commitHash, request);
        return Response.ok(new DefaultRestResponse()).build();

    }

    /**
     * Resolves the commit, turns the request into change records, checks rights for the whole
     * list, writes each change and queues a reindex. All changes are refused if any one is not
     * allowed.
     */
    public void setCommitIssues(Integer repoId, String commitHash, IssuesAssociationRequest request)
            throws IOException {
        final ApplicationUser currentUser = permissionManager.getCurrentUser();
        final SingleGitManager theManager = permissionManager.checkReadPermissions(repoId, true, currentUser);

        final RevCommit logEntry = theManager.getLogEntry(commitHash);
        // The commit must exist in the repository's local copy; its time is stamped on every
        // change record.
        if (logEntry == null) throw new WrongParameterValueException("git.error.commit.not.exists", commitHash);

        List<CommitIssueChange> changes = CommitIssueChange.transform(
                request,
                currentUser.getKey(),
                commitHash,
                logEntry.getCommitTime()
        );

        // Permission is checked for the full list before the loop, so a rejected issue stops every
        // write, not just its own.
        assertCommitIssuePermissions(currentUser, logEntry, changes);

        for (CommitIssueChange change : changes) {
            commitIssueChangesService.writeChange(change.getAuthor(), change.getIssueKey(), change.getCommitHash(), change.isAdded(), change.getCommitTime());
        }

        reindexQueueManager.putToQueueReindex(theManager.getId(), ReindexSource.COMMIT_OPERATION, 24);
    }

    /**
     * Admins pass, and so does the commit author, matched by the commit's email. Everyone else
     * must be project admin for each changed issue. Example: changes on ABC-1 and XYZ-2 by a user
     * who administers only ABC fail.
     */
    private void assertCommitIssuePermissions(ApplicationUser currentUser, RevCommit logEntry, List<CommitIssueChange> changes) {
        if (permissionManager.hasAdminAccess(currentUser)) return;

        final ApplicationUser authorUser = gitJiraUsersUtil.getUserByEmail(logEntry.getAuthorIdent().getEmailAddress());
        // If the email matches no user, equals is false and the per-issue check decides.
        if (currentUser.equals(authorUser)) return;

        // user must be a project admin for every changed issue
        for (CommitIssueChange change : changes) {
            final String issueKey = change.getIssueKey();
            if (!permissionManager.hasAdminProjectAccessByIssueKey(issueKey, currentUser)) {
                throw new AccessDeniedForCommitIssueChangeException();
            }
        }
    }

    /**
     * Updates user pat.
     *
     * @param repoId repository id
     * @param pat    pat
     * @return empty response
     */
    @Path(value = "{id}/pat")
    @PUT
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(value = MediaType.APPLICATION_JSON)
    public Response savePat(@PathParam("id") Integer repoId,
                            PatRequest pat) {
        // Stores a non-empty token. Otherwise it stores the username and password as AWS-style
        // credentials. Either way they are stored under the resolved integration manager.
        final ApplicationUser currentUser = permissionManager.getCurrentUser();
        final GitManager manager = getIntegrationManager(repoId, currentUser, true);
        // An empty or null token switches to the credential form, even if username and password
        // are absent too.
        if (!StringUtils.isEmpty(pat.getPat())) {
            userPatsManager.setPat(manager.getId(), new EncryptedString(pat.getPat()), currentUser);
        } else {
            userPatsManager.setAwsCredentials(manager.getId(), pat.getUsername(),
                    new EncryptedString(pat.getPassword()), currentUser);
        }
        return Response.ok().build();
    }

    /**
     * Deletes user pat.
     *
     * @param repoId repository id
     * @return empty response
     */
    @Path(value = "{id}/pat")
    @DELETE
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(value = MediaType.APPLICATION_JSON)
    public Response savePat(@PathParam("id") Integer repoId) {
        // Removal stores an empty encrypted token rather than deleting the record; readers treat
        // an empty token as not set.
        final ApplicationUser currentUser = permissionManager.getCurrentUser();
        final GitManager manager = getIntegrationManager(repoId, currentUser, true);
        userPatsManager.setPat(manager.getId(), EncryptedString.make(StringUtils.EMPTY), currentUser);
        return Response.ok().build();
    }

    /**
     * Looks up the repository, optionally checks read access, then follows tracked-folder ids
     * until it reaches a manager without one. Example: repository 12 in folder 3 returns manager
     * 3, with access checked only on 12.
     */
    private GitManager getIntegrationManager(Integer repoId, ApplicationUser currentUser, boolean checkPermissions) {
        final GitManager manager = repositoryManager.getGitManager(repoId);
        if (manager == null) {
            throw new NoSuchRepoException(repoId);
        }
        if (checkPermissions) {
            final boolean hasAccess;
            // Aggregated managers need their own access check; other managers are checked by
            // repository id.
            if (manager instanceof AggregatedGitManager) {
                hasAccess = permissionManager.hasReadAccessByAggregatedGitManager((AggregatedGitManager) manager, currentUser);
            } else {
                hasAccess = permissionManager.hasReadAccessByRepository(manager.getId(), currentUser);
            }
            if (!hasAccess) {
                throw new AccessDeniedException();
            }
        }
        // The recursion passes false, so access is checked only on the repository the caller
        // named.
        return manager.getTrackedFolderId() != null ? getIntegrationManager(manager.getTrackedFolderId(), currentUser, false) : manager;
    }

    private UserPatView getUserPatIfNeeded(GitManager manager, ApplicationUser currentUser) {
        UserPatView userPat = null;
        // A token is required only when the flag is exactly true; otherwise null is returned and
        // no lookup is done.
        if (Boolean.TRUE.equals(manager.isRequireUserPat())) {
            // Tokens are read by tracked-folder id, matching savePat, which stores them under the
            // resolved folder.
            userPat = userPatsManager.getPat(manager.getTrackedFolderId(), currentUser);
            if (userPat == null || userPat.isEmpty()) {
                // A missing or empty token fails with the repository's full name in the message.
                throw new UnsupportedOperationException(i18nHelper.getText("git.errors.external-service.user-pat-is-required", manager.getFullDisplayName()));
            }
        }
        return userPat;
    }

    /**
     * Return list of registered repositories.
     *
     * @param offset       pagination parameter offset, optional
     * @param limit        pagination parameter limit, optional
     * @param filterByName search string for repositories, optional
     * @param sort         sort field, optional
     * @param order        sort direction, optional
     * @return list of registered repositories
     * @responseMessage 200 everything is ok
     * @responseMessage 440 authorization error
     */
    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllViewRepositories(@DefaultValue("0") @QueryParam("offset") Integer offset,
                                           @QueryParam("limit") Integer limit,
                                           @QueryParam("filter") String filterByName,
                                           @QueryParam("sort") String sort,
                                           @QueryParam("order") Order order) {
        // Requires a signed-in user. It resolves sort, order and limit from the request or stored
        // settings, filters and counts, sorts by a supported field and paginates. It then builds
        // the rows and stores the settings back.
        final ApplicationUser currentUser = permissionManager.getCurrentUser();

        if (currentUser == null) {
            throw new AccessDeniedException();
        }

        UserSettings userSettings = getUserSettings(sort, order, limit, currentUser);
        PaginationUtils.PaginationParameters paginationParameters =
                PaginationUtils.checkPaginationRequired(offset, userSettings.getLimit(), validationUtil);
        List<SingleGitManager> filteredManagers = getFilteredManagers(filterByName, currentUser);
        // The total is counted after filtering but before pagination.
        int total = filteredManagers.size();
        final Map<Integer, UserPatView> userPats = userPatsManager.getPats(currentUser);
        Set<Integer> favourites = new HashSet<>(favouritesRepoManager.getFavouriteRepositoriesIds(currentUser));
        // A blank sort falls back to ascending by id with a null limit; the limit here is not the
        // one used for pagination.
        UserSettings settings = isBlank(userSettings.getSort()) ?
                new UserSettings(Order.ASC.name(), "id", null) : userSettings;
        final List<String> supportingSort = Arrays.asList("id", "userPatSet", "displayName");
        // Only id, userPatSet and displayName are sortable here; any other name, such as
        // lastCommitTimestamp, becomes ascending by id with the resolved limit kept.
        if (!supportingSort.contains(settings.getSort())) {
            settings = new UserSettings(Order.ASC.name(), "id", settings.getLimit());
        }
        Map<Integer, Boolean> userPatsByRepo = new HashMap<>(filteredManagers.size());
        // Only repositories in a tracked folder get an entry; the comparator treats a missing
        // entry as no token.
        for (SingleGitManager mgr : filteredManagers) {
            Integer trackedFolderId = mgr.getTrackedFolderId();
            if (trackedFolderId != null) {
                UserPatView userPat = userPats.get(trackedFolderId);
                userPatsByRepo.put(mgr.getId(), userPat != null && !userPat.isEmpty());
            }
        }
        // Sorting happens on the full filtered list before the page is cut, so the order spans
        // pages.
        filteredManagers.sort(comparator(userPatsByRepo, settings));
        filteredManagers = (List<SingleGitManager>) PaginationUtils.paginateCollectionIfNeeded(filteredManagers, paginationParameters);
        List<AllRepoData> repositories = transformToAllRepoDataList(filteredManagers, favourites, userPats);
        // The settings stored are those resolved from the request, before the unsupported-sort
        // fallback, so an unsupported sort name is still saved.
        storeUserSettings(userSettings, currentUser);
        // The request's offset is echoed back with the full total and the resolved settings.
        return Response.ok(new PaginatedResponse(true, total, offset, null, "repositories", repositories, null, userSettings)).build();
    }


    @GET
    @Path("{id}/info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositoryInfo(@PathParam("id") Integer repoId) {
        // The read check also yields the manager whose branches, tags and links are read.
        final SingleGitManager repo = permissionManager.checkReadPermissions(repoId);
        // Each branch name is paired with its GitKraken and GitLens links, as produced by the two
        // GitKrakenUtils constants.
        final Collection<BranchInfoMini> branches = BranchHelper.listBranchPairs(repo).stream()
                .map(BranchHelper.BranchPair::getBranch)
                .map(branch -> new BranchInfoMini(branch, GitKrakenUtils.GK.getBranchLink(repo, branch), GitKrakenUtils.GL.getBranchLink(repo, branch)))
                .collect(Collectors.toList());
        // Tags get the same link pair, built by the tag variants of the link methods.
        final Collection<TagInfo> tags = BranchHelper.listTagPairs(repo).stream()
                .map(BranchHelper.BranchPair::getBranch)
                .map(tag -> new TagInfo(tag, GitKrakenUtils.GK.getTagLink(repo, tag), GitKrakenUtils.GL.getTagLink(repo, tag)))
                .collect(Collectors.toList());
        // Favourite and watch state are read for the current user; the watcher count covers all
        // users.
        boolean favourite = favouritesRepoManager.isFavouriteRepo(repoId, permissionManager.getCurrentUser());
        boolean isWatched = repositoryWatchManager.isRepoWatchedByMe(repoId);
        int watcherCount = repositoryWatchManager.getWatcherCount(repoId);
        String gkRepoUrl = GitKrakenUtils.GK.getRepositoryLink(repo);
        boolean gkEnabled = gitKrakenUtils.isGitKrakenEnabled();
        final IntegrationType integrationType = repositoryManager.getIntegrationType(repo);
        return Response.ok(new AllRepoData(
                repoId,
                repo.getGroup(),
                repo.getDisplayName(),
                integrationType,
                favourite,
                isWatched,
                watcherCount,
                repo.getMainBranch(),
                branches,
                tags,
                gkRepoUrl,
                gkEnabled,
                GitKrakenUtils.GL.getRepositoryLink(repo),
                gitKrakenUtils.isGitLensEnabled()
        )).build();
    }

    /**
     * A non-blank request sort and a non-null request order override the stored values. The limit
     * comes from the request, else the stored value, else 10. A sort with no order gets DESC, and
     * NONE clears both. Example: sort displayName with nothing stored gives DESC with limit 10.
     */
    private UserSettings getUserSettings(String sort, Order order, Integer limit, ApplicationUser currentUser) {
        String sortRestoredIfNull =
                isNotBlank(sort) ?
                        sort :
                        userFrontendSettingsManager.getFrontendSettings(currentUser, FrontendKey.GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_SORT);
        Order orderRestoredIfNull =
                firstNonNull(
                        order,
                        Order.fromString(userFrontendSettingsManager.getFrontendSettings(currentUser, FrontendKey.GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_ORDER))
                );
        String storedLimit = 
                userFrontendSettingsManager.getFrontendSettings(currentUser, FrontendKey.GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_LIMIT);
        // Integer.parseInt throws NumberFormatException if the stored limit is not numeric.
        Integer limitRestoredIfNull =
                firstNonNull(
                        limit,
                        storedLimit == null ? null : Integer.parseInt(storedLimit)
                );
        if (limitRestoredIfNull == null) {
            limitRestoredIfNull = 10;
        }
        if (isNotBlank(sortRestoredIfNull) && orderRestoredIfNull == null) {
            // A blank sort leaves the order as found; only a present sort forces a default order.
            orderRestoredIfNull = Order.DESC;
        }
        if (orderRestoredIfNull == Order.NONE) {
            // NONE clears the sort too, so the listing falls back to ascending by id while the
            // limit is kept.
            orderRestoredIfNull = null;
            sortRestoredIfNull = null;
        }
        return new UserSettings(orderRestoredIfNull == null ? null : orderRestoredIfNull.name(), sortRestoredIfNull, limitRestoredIfNull);
    }

    /**
     * All three settings are written on each listing. The limit is never null here because
     * getUserSettings always fills it, while order and sort may be null.
     */
    private void storeUserSettings(UserSettings userSettings, ApplicationUser currentUser) {
        userFrontendSettingsManager.setFrontendSettings(
                currentUser, FrontendKey.GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_ORDER, userSettings.getOrder());
        userFrontendSettingsManager.setFrontendSettings(
                currentUser, FrontendKey.GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_SORT, userSettings.getSort());
        userFrontendSettingsManager.setFrontendSettings(
                currentUser, FrontendKey.GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_LIMIT, userSettings.getLimit().toString());
    }

    /**
     * Builds a comparator for the chosen field. The order is compared case-insensitively with ASC,
     * and any other value sorts descending. Unknown field names fall through to sorting by id.
     */
    private Comparator<SingleGitManager> comparator(Map<Integer, Boolean> userPatsByRepo,
                                               UserSettings userSettings) {
        switch (userSettings.getSort()) {
            case "userPatSet":
                return (o1, o2) -> {
                    Boolean o1UsePat = userPatsByRepo.get(o1.getId());
                    Boolean o2UsePat = userPatsByRepo.get(o2.getId());
                    // A missing entry becomes false; since false sorts before true, ascending puts
                    // repositories without a token first.
                    o1UsePat = o1UsePat != null && o1UsePat;
                    o2UsePat = o2UsePat != null && o2UsePat;
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        return o1UsePat.compareTo(o2UsePat);
                    } else {
                        return o2UsePat.compareTo(o1UsePat);
                    }
                };
            case "displayName":
                return (o1, o2) -> {
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        // Names are compared case-insensitively by full display name, so
                        // repositories with the same name in different groups order by the full
                        // name.
                        return StringUtils.compareIgnoreCase(
                                o1.getFullDisplayName(),
                                o2.getFullDisplayName());
                    } else {
                        return StringUtils.compareIgnoreCase(
                                o2.getFullDisplayName(),
                                o1.getFullDisplayName());
                    }
                };
            case "id":
            default:
                return (o1, o2) -> {
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        return o1.getId().compareTo(o2.getId());
                    } else {
                        return o2.getId().compareTo(o1.getId());
                    }
                };
        }
    }

    /**
     * Sorts rows in place by the chosen field in the direction given by the settings; unknown
     * field names sort by id.
     */
    private void sort(List<AllRepoData> repositories, UserSettings userSettings) {
        switch (userSettings.getSort()) {
            case "lastIssuesOrderData":
                repositories.sort((o1, o2) -> {
                    // Copies of each row's issue keys are sorted in the chosen direction and
                    // joined, then the joined strings are compared. Example: ascending
                    // ["B-2","A-1"] becomes "A-1B-2".
                    List<String> issues1 = new ArrayList<>(o1.getLastIssues());
                    List<String> issues2 = new ArrayList<>(o2.getLastIssues());
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        issues1.sort((i1, i2) -> i1.compareToIgnoreCase(i2));
                        issues2.sort((i1, i2) -> i1.compareToIgnoreCase(i2));
                    } else {
                        issues1.sort((i1, i2) -> i2.compareToIgnoreCase(i1));
                        issues2.sort((i1, i2) -> i2.compareToIgnoreCase(i1));
                    }
                    final String issuesS1 = String.join("", issues1);
                    final String issuesS2 = String.join("", issues2);
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        return StringUtils.compareIgnoreCase(issuesS1, issuesS2);
                    } else {
                        return StringUtils.compareIgnoreCase(issuesS2, issuesS1);
                    }
                });
                break;
            case "authorDisplayName":
                repositories.sort((o1, o2) -> {
                    // A row without author info sorts as an empty name.
                    final String displayName1 = o1.getAuthorInfo() == null ? "" : o1.getAuthorInfo().getDisplayName();
                    final String displayName2 = o2.getAuthorInfo() == null ? "" : o2.getAuthorInfo().getDisplayName();
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        return StringUtils.compareIgnoreCase(displayName1, displayName2);
                    } else {
                        return StringUtils.compareIgnoreCase(displayName2, displayName1);
                    }
                });
                break;
            case "lastCommitTimestamp":
                repositories.sort((o1, o2) -> {
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        // A missing last commit or timestamp counts as 0, so such rows come first
                        // when ascending.
                        return NumberUtils.compare(
                                firstNonNull(o1.getLastCommit() == null ? null : o1.getLastCommit().getTimestamp(), 0),
                                firstNonNull(o2.getLastCommit() == null ? null : o2.getLastCommit().getTimestamp(), 0)
                        );
                    } else {
                        return NumberUtils.compare(
                                firstNonNull(o2.getLastCommit() == null ? null : o2.getLastCommit().getTimestamp(), 0),
                                firstNonNull(o1.getLastCommit() == null ? null : o1.getLastCommit().getTimestamp(), 0)
                        );
                    }
                });
                break;
            case "userPatSet":
                repositories.sort((o1, o2) -> {
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        return o1.getUserPatSet().compareTo(o2.getUserPatSet());
                    } else {
                        return o2.getUserPatSet().compareTo(o1.getUserPatSet());
                    }
                });
                break;
            case "displayName":
                repositories.sort((o1, o2) -> {
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        return StringUtils.compareIgnoreCase(o1.getDisplayName(), o2.getDisplayName());
                    } else {
                        return StringUtils.compareIgnoreCase(o2.getDisplayName(), o1.getDisplayName());
                    }
                });
                break;
            case "id":
            default:
                repositories.sort((o1, o2) -> {
                    if (Order.ASC.name().equalsIgnoreCase(userSettings.getOrder())) {
                        return o1.getId().compareTo(o2.getId());
                    } else {
                        return o2.getId().compareTo(o1.getId());
                    }
                });
                break;
        }
    }

    /**
     * Builds one listing row. It marks the favourite, checks whether a non-empty token exists for
     * the repository's tracked folder, derives author and issue keys from the last commit, and
     * adds integration type and client links.
     */
    private AllRepoData createAllRepoData(SingleGitManager manager,
                                          Set<Integer> favourites,
                                          Map<Integer, UserPatView> userPats,
                                          final boolean gkEnabled) {
        final boolean favorite = favourites.contains(manager.getId());
        final UserPatView userPat = userPats.get(manager.getTrackedFolderId());
        // The tracked-folder test keeps a repository outside any folder from counting as
        // token-set.
        final boolean userPatSet = manager.getTrackedFolderId() != null && userPat != null && !userPat.isEmpty();
        final RevCommit lastCommit = manager.getLastCommit();
        // Without a last commit the row has no author, and the commit info below is null as well.
        final AuthorInfo authorInfo = lastCommit == null ?
                null :
                gitJiraUsersUtil.getAuthorDataByRevision(lastCommit);
        final Set<String> lastIssuesKeys = RepoInfo.getLastIssuesKeys(lastCommit, manager, revisionsIndexManager);
        return new AllRepoData(
                manager.getId(),
                manager.getGroup(),
                manager.getDisplayName(),
                getLastCommitInfo(lastCommit),
                authorInfo,
                favorite,
                null,
                null,
                Boolean.TRUE.equals(manager.isRequireUserPat()) && manager.isExternalRepoApiSupported() != null
                        ? manager.getTrackedFolderId() : null,
                repositoryManager.getIntegrationType(manager),
                userPatSet,
                lastIssuesKeys,
                getLastIssues(lastIssuesKeys),
                GitKrakenUtils.GK.getRepositoryLink(manager),
                gkEnabled,
                GitKrakenUtils.GL.getRepositoryLink(manager),
                gitKrakenUtils.isGitLensEnabled()
        );
    }

    /**
     * Commit time is in seconds and is multiplied by 1000L to get milliseconds for Date. The long
     * factor avoids int overflow; example: 86400 becomes 86400000.
     */
    private AllRepoData.LastCommitInfo getLastCommitInfo(RevCommit lastCommit) {
        return lastCommit == null ? 
                null :
                new AllRepoData.LastCommitInfo(
                        lastCommit.name(),
                        gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(lastCommit.getCommitTime() * 1000L)),
                        lastCommit.getCommitTime()
                );
    }

    /**
     * One permission-check state is started and shared by all per-repository checks. The viewer
     * filter and the name filter run first, so the permission check sees only the remaining
     * repositories.
     */
    private List<SingleGitManager> getFilteredManagers(String filterByName, ApplicationUser currentUser) {
        final GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();

        return permissionManager.getAccessedRepositoriesForUserNoPermCheck(currentUser)
                .stream()
                .filter(GitViewerFilter.INSTANCE)
                .filter(r -> StringUtils.isBlank(filterByName)
                        || containsIgnoreCase(r.getFullDisplayName(), filterByName))
                .filter(r -> gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state, r, currentUser))
                .collect(Collectors.toList());
    }

    private List<AllRepoData> transformToAllRepoDataList(List<SingleGitManager> managers,
                                                         Set<Integer> favourites,
                                                         Map<Integer, UserPatView> userPats) {
        List<AllRepoData> repositories = new ArrayList<>(managers.size());
        // Read once for the whole list rather than once per row.
        final boolean gkEnabled = gitKrakenUtils.isGitKrakenEnabled();

        for (SingleGitManager manager : managers) {
            repositories.add(createAllRepoData(manager, favourites, userPats, gkEnabled));
        }

        return repositories;
    }


    /**
     * Each key is turned into linked text by JiraKeyUtils. The results go into a HashSet, so
     * duplicate outputs collapse and the original order is not kept.
     */
    private Collection<String> getLastIssues(Collection<String> lastIssuesKeys) {
        if (lastIssuesKeys.isEmpty()) {
            return Collections.emptyList();
        }
        final Set<String> issuesUrls = new HashSet<>(lastIssuesKeys.size());

        for (String issueKey : lastIssuesKeys) {
            issuesUrls.add(JiraKeyUtils.linkBugKeys(issueKey));
        }
        return issuesUrls;
    }

    /**
     * Picks the description template from the type's merge-request grouping key and fills in the
     * issue page link. Example: grouping key X selects the text key
     * bbb.gp.codereview-issue-web-panel.X.description.
     */
    @VisibleForTesting
    public String createDescription(IntegrationType type, String issueKey) {
        final IntegrationType.MergeRequestGroupingKey mergeRequestGroupingKey = type.transformToGroupingKey();
        // Types without a grouping key cannot describe a merge request and are rejected as
        // unsupported values of integrationType.
        if (mergeRequestGroupingKey == null) {
            throw new WrongParameterValueException("git.error.parameter.value.not.supported",
                    INTEGRATION_TYPE);
        }
        return i18nHelper.getText("bbb.gp.codereview-issue-web-panel." + mergeRequestGroupingKey + ".description",
                urlManager.getIssuePageFullLink(issueKey)
        );
    }
}
