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
     * this one value, and changing it changes the timeout for all of them. A limit below zero in
     * getRepositories means "return everything", not "return nothing". Implementations should keep
     * that reading.
     */
    int REQUEST_TIMEOUT_MSEC = 1000 * 30;

    /**
     * Username used together with a personal access token when the auth requires a non-blank username.
     */
    String DEFAULT_USERNAME_FOR_PAT_AUTH = "all";

    /**
     * List all interested repositories
     *
     * @param projectName project name
     * @param repoMasks   list of desired repository masks
     * @param limit       the number of items to return or {@code <0} to return all items
     * @return interested external repositories
     */
    Collection<ExternalRepository> getRepositories(@Nonnull final String projectName, @Nullable final String repoMasks, int limit);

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
     * @param targetBranch          target branch for merging
     * @param sourceBranch          source branch for merging
     * @param title                 merge request's title
     * @param description           merge request's description
     * @param assigneeName          assignee of the merge request
     * @return merge request representation for client side
     */
    MergeRequest createMergeRequest(@Nonnull String repoProjectKey, @Nullable String targetBranch, @Nonnull String sourceBranch,
                                    @Nullable String title, @Nullable String description, @Nullable String assigneeName);

    /**
     * Returns merge requests
     *
     * @param state state of merge requests, 'open' or 'closed' for example
     * @return collection of merge requests
     */
    @Nonnull
    Collection<MergeRequest> getMergeRequests(@Nonnull String state);

    /**
     * Returns merge requests, updated after {@code since} in state {@code state}
     *
     * @param state state filter of merge requests, 'open', 'closed' or 'merged' for example
     * @param since after which the requests were updated
     * @return collection of merge requests, updated after {@code since} in state {@code state}
     */
    @Nonnull
    Collection<MergeRequest> getMergeRequestsUpdatedSince(@Nonnull String state, @Nonnull Date since);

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
