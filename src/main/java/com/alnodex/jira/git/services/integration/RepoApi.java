/*
 * Defines one repository contract that integrations implement: branch creation and deletion,
 * opening and listing merge requests, reading a merge request's commits, listing the user's
 * repositories, checking the user's permission, and reporting the integration type. The listing
 * methods take no repository argument.
 */
package com.alnodex.jira.git.services.integration;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;

import java.util.Collection;
import java.util.Date;

/**
 * Unified Repository API for various integrations
 */
public interface RepoApi {

    String toQueryParam(SingleGitManager mgr, String prefix);

    void createBranch(String exterRepoUid, String branchName);

    void deleteBranch(String exterRepoUid, String branchName);

    MergeRequest createMergeRequest(String exterRepoUid, String sourceBranchName, String targetBranchName, String title, String description);

    Collection<MergeRequest> getMergeRequests();

    Collection<MergeRequest> getMergeRequestsUpdatedSince(Date date);

    Collection<String> getMergeRequestCommits(String mergeRequestId);

    /**
     * @return {@link IntegrationType} of this existing Repository API, exactly {@link IntegrationType#GITLAB},
     *         {@link IntegrationType#GITHUB} etc.
     */
    IntegrationType getIntegrationType();

    boolean checkRepositoryPermissionForAUser();

    Collection<ExternalRepository> getUserRepositories();
}
