/*
 * Exposes Git repository, reindex, issue, branch, tag, pull request and integration operations
 * through a single object by delegating to REST resource objects that the constructor builds from
 * the injected services. Almost every public method calls one resource or service method and
 * rethrows any GitPluginException as a GIJException, so callers handle one checked plugin
 * exception type. Some methods also reshape results: paginated responses are reduced to their
 * items, and merge requests and branch info are converted to public models through Transformer.
 * The synchronous reindex polls the asynchronous reindex status until it finishes.
 */
package com.alnodex.jira.git.services;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.api.thirdparty.CommitService;
import com.alnodex.jira.git.exceptions.GIJException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.rest.PaginatedResponse;
import com.alnodex.jira.git.rest.integration.IntegrationRequest;
import com.alnodex.jira.git.rest.integration.IntegrationResource;
import com.alnodex.jira.git.rest.integration.IntegrationRestRequest;
import com.alnodex.jira.git.rest.issue.IssuesResource;
import com.alnodex.jira.git.rest.issuewebpanel.BranchInfo;
import com.alnodex.jira.git.rest.issuewebpanel.IssueGitDetailsResource;
import com.alnodex.jira.git.rest.issuewebpanel.TagsInfo;
import com.alnodex.jira.git.rest.publicmodels.Commit;
import com.alnodex.jira.git.rest.publicmodels.IndexStatusResponse;
import com.alnodex.jira.git.rest.publicmodels.IssuesAssociationRequest;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.rest.publicmodels.Tag;
import com.alnodex.jira.git.rest.repository.RepositoryResource;
import com.alnodex.jira.git.rest2.reindex.ReindexResourceV2;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitIssueChangesService;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolder;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.issuewebpanel.IssueGitDetailsService;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.scriptrunner.Transformer;
import com.alnodex.jira.git.services.scriptrunner.models.Branch;
import com.alnodex.jira.git.services.scriptrunner.models.PullRequest;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.alnodex.jira.git.utils.ValidationUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Connects the REST-related resources to one facade class.
 */
public class GIJFacadeImpl implements GIJFacade {

    /**
     * Kept so createPullRequest can resolve the GitManager of a repository and of its tracked
     * folder by id.
     */
    private final MultipleGitRepositoryManager multipleManager;

    /**
     * The resource fields are built once in the constructor and never reassigned. They share the
     * same injected service instances, so state held by those services is seen by every resource.
     */
    private final RepositoryResource repositoryResource;
    private final ReindexResourceV2 reindexResource;
    private final IssuesResource issuesResource;
    private final IssueGitDetailsService issueGitDetailsService;
    private final IssueGitDetailsResource issueGitDetailsResource;
    private final IntegrationResource integrationResource;


    /**
     * Most parameters are only forwarded to the resource constructors. Only multipleManager and
     * issueGitDetailsService are also kept as fields for direct use.
     */
    public GIJFacadeImpl(
            MultipleGitRepositoryManager multipleManager,
            GitPluginPermissionManager permissionManager,
            GitRepositoryPermissionManager gitRepositoryPermissionManager,
            ProjectService projectService,
            ValidationUtil validationUtil,
            EventServiceFactory eventServiceFactory,
            IntegrationPropertiesHolder integrationPropertiesHolder,
            I18nHelper i18nHelper,
            ReindexQueueManager reindexQueueManager, KeyManager keyManager,
            IssueGitDetailsService issueGitDetailsService,
            RevisionsIndexManager revisionsIndexManager,
            CommitIssueChangesService commitIssueChangesService,
            UserPatsManager userPatsManager,
            GitJiraUsersUtil gitJiraUsersUtil,
            GlobalSettingsManager globalSettingsManager,
            AuditManager auditManager,
            FavouritesRepoManager favouritesRepoManager,
            RepositoryWatchManager repositoryWatchManager,
            UserFrontendSettingsManager userFrontendSettingsManager,
            GitKrakenUtils gitKrakenUtils,
            UrlManager urlManager,
            PluginLicenseManager licenseManager,
            CommitService commitService,
            IssueManager issueManager
    ) {
        this.multipleManager = multipleManager;
        // RepositoryResource receives the widest set of services because the facade routes
        // repository CRUD, commit-issue links, branch creation and deletion, and pull request
        // creation through it.
        repositoryResource = new RepositoryResource(multipleManager, permissionManager, gitRepositoryPermissionManager, projectService, validationUtil,
                eventServiceFactory, reindexQueueManager, issueGitDetailsService, revisionsIndexManager, commitIssueChangesService,
                userPatsManager, gitJiraUsersUtil, globalSettingsManager, keyManager, integrationPropertiesHolder, auditManager, i18nHelper,
                favouritesRepoManager, repositoryWatchManager, userFrontendSettingsManager, gitKrakenUtils, urlManager);
        reindexResource = new ReindexResourceV2(multipleManager, licenseManager, permissionManager, reindexQueueManager, i18nHelper);
        issuesResource = new IssuesResource(issueManager, multipleManager, permissionManager,gitRepositoryPermissionManager, revisionsIndexManager,
                gitJiraUsersUtil, commitService, validationUtil);
        this.issueGitDetailsService = issueGitDetailsService;
        this.issueGitDetailsResource = new IssueGitDetailsResource(issueGitDetailsService, permissionManager);
        this.integrationResource = new IntegrationResource(multipleManager, permissionManager, integrationPropertiesHolder, validationUtil, projectService);
    }

    @Override
    public Collection<Repository> getRepositories() throws GIJException {
        try {
            return this.getRepositories(null);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<Repository> getRepositories(String projectKey) throws GIJException {
        try {
            // Only the items of the paginated response are returned, so any paging data in the
            // response is dropped. A null projectKey is passed through unchanged.
            PaginatedResponse<Repository> res = repositoryResource.getRepositories(projectKey, false, false, null);
            return res.getItems();
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Repository createRepository(Repository params) throws IOException, GitAPIException, GIJException {
        try {
            return repositoryResource.createRepository(params);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Repository updateRepository(Repository newParams) throws GIJException {
        try {
            return repositoryResource.updateRepository(newParams);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public boolean deleteRepository(Integer repoId, boolean deleteFiles) throws GIJException {
        try {
            return repositoryResource.deleteRepository(repoId, deleteFiles, true);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public String doReindex(Integer repoId) throws GIJException {
        try {
            // The returned string is the task id that getReindexStatus and the synchronous variant
            // use to track this reindex.
            return reindexResource.startReindex(repoId);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public IndexStatusResponse getReindexStatus(String threadId) throws GIJException {
        try {
            return reindexResource.getReindexStatus(threadId);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public boolean doReindexSynchronized(Integer repoId) throws GIJException {
        try {
            return internalDoReindexSynchronized(repoId);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    /**
     * Starts a reindex and blocks until it is done. It checks the status, sleeps 500 ms while the
     * task is unfinished, and stops after at most 1200 checks. That gives roughly 1200 × 500 ms =
     * 600 s of waiting, plus the time of each status call. It returns true once the task is
     * finished, returns false if the thread is interrupted while sleeping, and throws
     * OperationException on timeout.
     */
    public boolean internalDoReindexSynchronized(Integer repoId) throws GIJException, OperationException {
        int iterations = 0;
        // Calling the public doReindex means a failure to start the task already arrives here as a
        // GIJException.
        String reindexTaskId = doReindex(repoId);
        // The counter is post-incremented and compared before the increment takes effect, so the
        // loop body runs for counts 0 through 1199, which is exactly 1200 status checks.
        while (iterations++ < 1200) {
            IndexStatusResponse response = reindexResource.getReindexStatus(reindexTaskId);
            // Only the finished flag is checked. No other part of the response affects the return
            // value.
            if (response.isFinished()) return true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                return false;
            }
        }
        // Reached only after 1200 checks that all reported the task as unfinished.
        throw new OperationException("Cannot reindex the repository");
    }

    @Override
    public Collection<Commit> getCommitsForIssue(String issueKey) throws IOException, GIJException {
        try {
            return this.getCommitsForIssue(issueKey, null);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<Commit> getCommitsForIssue(String issueKey, Boolean showFiles) throws IOException, GIJException {
        try {
            // The third argument is passed as null. As with repositories, only the response items
            // are returned.
            PaginatedResponse<Commit> commits = issuesResource.getAssociatedCommits(issueKey, showFiles, null);
            return commits.getItems();
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<String> getCommitIssues(Integer repoId, String commitHash) throws IOException, IndexException, GIJException {
        try {
            return repositoryResource.getCommitIssues(repoId, commitHash);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public void updateCommitIssueChanges(Integer repoId, String commitHash, IssuesAssociationRequest request) throws IOException, GIJException {
        try {
            repositoryResource.setCommitIssues(repoId, commitHash, request);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    /**
     * Checks for an issue key, looks up the repository, and finds the integration type of its
     * tracked folder, if it has one. It then asks RepositoryResource to create the merge request
     * and converts the result to the public PullRequest model.
     */
    @Override
    public PullRequest createPullRequest(Integer repoId, String sourceBranchName,
                                         String targetBranchName, String title, String issueKey) throws GIJException {
        try {
            // A null or empty issue key is rejected before any repository lookup, so this error
            // takes precedence over an unknown repoId.
            if (StringUtils.isEmpty(issueKey)) throw new MissingRequiredParameterException("issueKey");
            GitManager gitManager = multipleManager.getGitManager(repoId);
            // An unknown repoId fails here with NoSuchRepoException, which the catch below wraps.
            if (gitManager == null) throw new NoSuchRepoException(repoId);
            Integer trackedFolderId = gitManager.getTrackedFolderId();
            // A null trackedFolderId means the repository has no tracked folder. In that case no
            // parent is looked up and the integration type passed on is null.
            GitManager parentManager = trackedFolderId != null ? multipleManager.getGitManager(trackedFolderId.intValue()) : null;
            // The resource takes the target branch before the source branch, the reverse of this
            // method's parameter order. The last argument is the enum constant name of the
            // parent's integration type, or null when there is no parent or no type.
            MergeRequest mr = repositoryResource.createPullRequest(repoId,
                    targetBranchName, sourceBranchName, title, issueKey,
                    parentManager != null && parentManager.getIntegrationType() != null ? parentManager.getIntegrationType().name() : null);
            return Transformer.convertToPublicPR(mr);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<PullRequest> getPullRequestsForIssue(String issueKey) throws IOException, IndexException, GIJException {
        try {
            List<MergeRequest> mergeRequests = issueGitDetailsService.getMergeRequests(issueKey);
            // Each merge request is converted one by one, so an issue with no merge requests
            // yields an empty list.
            return mergeRequests.stream().map(Transformer::convertToPublicPR).collect(Collectors.toList());
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<Branch> getBranchesForIssue(String issueKey) throws IOException, IndexException, GIJException {
        try {
            // Defaults to not forcing the calculation, so branches come back with whatever
            // ahead/behind data the service already supplied.
            return this.getBranchesForIssue(issueKey, false);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<Branch> getBranchesForIssue(String issueKey, boolean forceAheadBehindCalculation) throws IOException, IndexException, GIJException {
        try {
            List<Branch> result = issueGitDetailsService.getBranchesForScriptRunner(issueKey);
            if (!forceAheadBehindCalculation) return result;

            // Branches that already carry ahead/behind counts are returned as they are. Each other
            // branch costs one extra getBranchInfo call and is rebuilt with the same name,
            // external URL and repository plus the fetched counts. The order of the list is kept.
            return result.stream().map(b -> {
                if (b.isAheadBehindPresented()) return b;

                BranchInfo branchInfo = issueGitDetailsResource.getBranchInfo(b.getRepository().getId(), b.getName());
                return new Branch(b.getName(), b.getExternalUrl(), branchInfo.getAhead(), branchInfo.getBehind(), b.getRepository());
            }).collect(Collectors.toList());
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Branch createBranch(Integer repoId, String newBranchName, String baseBranchOrTag) throws GIJException {
        try {
            BranchInfo branchInfo = repositoryResource.createBranch(repoId, newBranchName, baseBranchOrTag);
            // The Repository attached to the new branch is built only from the id and name
            // reported in BranchInfo, not from the repoId argument.
            Repository iRepository = new Repository(Integer.valueOf(branchInfo.getRepoId()), branchInfo.getRepoName());
            return Transformer.convertToPublicBranch(branchInfo, iRepository);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public void deleteBranch(Integer repoId, String branchName) throws GIJException {
        try {
            repositoryResource.deleteBranch(repoId, branchName);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<Tag> getTagsForIssue(String issueKey) throws IOException, IndexException, GIJException {
        try {
            TagsInfo tags = issueGitDetailsResource.getTags(issueKey, Integer.MAX_VALUE - 1);
            // Each tag returned by getTags is wrapped into a public Tag through its constructor.
            return tags.getTags().stream().map(Tag::new).collect(Collectors.toList());
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Collection<Repository> getIntegrations() throws GIJException {
        try {
            // Passes null to getIntegrations and keeps only the items of the paginated response.
            return integrationResource.getIntegrations(null).getItems();
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Repository getIntegration(Integer integrationId) throws GIJException {
        try {
            return integrationResource.getIntegration(integrationId);
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Repository createIntegration(IntegrationRequest params) throws GIJException {
        try {
            // The public IntegrationRequest is wrapped in an IntegrationRestRequest because that
            // is the type the resource methods take. updateIntegration does the same.
            return integrationResource.createAggregatedRepository(new IntegrationRestRequest(params));
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public Repository updateIntegration(Integer id, IntegrationRequest repositoryWithNewParams) throws GIJException {
        try {
            return integrationResource.updateAggregatedRepository(id, new IntegrationRestRequest(repositoryWithNewParams));
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }

    @Override
    public boolean deleteIntegration(Integer repoId, boolean deleteFiles) throws GIJException {
        try {
            // Any result of deleteIntegration is ignored. This method returns true whenever no
            // exception occurs, and failures surface as GIJException rather than false.
            integrationResource.deleteIntegration(repoId, deleteFiles, true);
            return true;
        } catch (GitPluginException ex) {
            throw new GIJException(ex);
        }
    }
}
