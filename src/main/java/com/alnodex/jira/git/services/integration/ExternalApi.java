package com.alnodex.jira.git.services.integration;

import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;

import java.util.Collection;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common API methods for external repository services.
 */
public interface ExternalApi {

    /**
     * Request timeout in milliseconds: 1000 * 30 = 30000, that is 30 seconds. As an interface
     * field it is implicitly public static final, so every implementation that reads it shares
     * this one value, and changing it changes the timeout for all of them. A maxPingProjectCount
     * below zero in getRepositories means "return everything", not "return nothing".
     * Implementations should keep that reading.
     */
    int REQUEST_TIMEOUT_MSEC = 1000 * 30;

    /**
     * Username used together with a personal access token when the auth requires a non-blank username.
     */
    String DEFAULT_USERNAME_FOR_PAT_AUTH = "all";

    /**
     * List all interested repositories
     *
     * @param apiPath             API path or query used to list repositories; not every implementation uses it
     * @param apiFilter           JMESPath filter applied to the listing, or blank for none
     * @param maxPingProjectCount the number of items to return or {@code <0} to return all items
     * @return interested external repositories
     */
    Collection<ExternalRepository> getRepositories(@Nonnull final String apiPath, @Nullable final String apiFilter, int maxPingProjectCount);

    /**
     * Allows to create new branch in the remote repository
     *
     * @param repoProjectKey - project_name/repo_name
     * @param branchName     - new branch name
     * @param startPoint     - commit hash to create new branch, if null then HEAD will be used
     */
    void createBranch(@Nonnull String repoProjectKey, @Nonnull String branchName, @Nullable String startPoint);

    /**
     * Allows to delete branch in the remote repository
     *
     * @param repositoryUrl escaped repository url
     * @param branchName escaped branch name
     * @param commitHash commit hash to create the delete branch tag
     */
    void deleteBranch(@Nonnull String repositoryUrl, @Nonnull String branchName, @Nonnull String commitHash);

    /**
     * Allows to create new merge or pull request in remote repository
     *
     * @param repoProjectKey        - project_name/repo_name
     * @param sourceBranch          source branch for merging
     * @param targetBranch          target branch for merging
     * @param assigneeId            id of the assignee of the merge request
     * @param title                 merge request's title
     * @param description           merge request's description
     * @return merge request representation for client side
     */
    MergeRequest createMergeRequest(@Nonnull String repoProjectKey, @Nullable String sourceBranch, @Nonnull String targetBranch,
                                    @Nullable String assigneeId, @Nullable String title, @Nullable String description);

    /**
     * Returns merge requests
     *
     * @param externalRepoDesignator the external repository whose merge requests are returned
     * @return collection of merge requests
     */
    @Nonnull
    Collection<MergeRequest> getMergeRequests(@Nonnull String externalRepoDesignator);

    /**
     * Returns merge requests of {@code externalRepoDesignator}, updated after {@code since}
     *
     * @param externalRepoDesignator the external repository whose merge requests are returned
     * @param since after which the requests were updated
     * @return collection of merge requests of {@code externalRepoDesignator}, updated after {@code since}
     */
    @Nonnull
    Collection<MergeRequest> getMergeRequestsUpdatedSince(@Nonnull String externalRepoDesignator, @Nonnull Date since);

    /**
     * <p>Returns commits of a merge or pull request in a remote repository.
     *    Only commit sha values are returned.</p>
     *
     * @param repoProjectKey        project_name/repo_name
     * @param mergeRequestLocalId   local merge or pull request id provided by the remote repository
     * @return list of related commits
     */
    @Nonnull
    Collection<String> getMergeRequestCommits(@Nonnull String repoProjectKey, @Nonnull String mergeRequestLocalId);

    /**
     * Checks whether the current user has access to the given repository.
     */
    boolean checkRepositoryPermissionForAUser(@Nonnull final String pingRepositoryUrl);
}
