/*
 * Lists the pull requests linked to an issue for an external API caller. It rejects anonymous
 * users and users without read access, then collects the set of keys for the issue and queries the
 * merge request index with them. Each indexed merge request is copied field by field into the
 * API's PullRequest model. An IOException from the lookup becomes a server error result.
 */
package com.alnodex.jira.git.services.thirdparty.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.api.thirdparty.PullRequestService;
import com.alnodex.jira.git.api.thirdparty.model.PullRequest;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestIndexManager;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.issue.IssueManagerWrapper;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultPullRequestService implements PullRequestService {

    private final I18nHelper i18nHelper;
    private final GitPluginPermissionManager gijPermissionMgr;
    private final MergeRequestIndexManager mrIndexMgr;
    private final IssueManager issueManager;

    public DefaultPullRequestService(I18nHelper i18nHelper,
                                    GitPluginPermissionManager gijPermissionMgr,
                                    MergeRequestIndexManager mrIndexMgr,
                                    IssueManager issueManager) {
        this.i18nHelper = i18nHelper;
        this.gijPermissionMgr = gijPermissionMgr;
        this.mrIndexMgr = mrIndexMgr;
        this.issueManager = issueManager;
    }

    @Nonnull
    @Override
    public GetPullRequestResult getPullRequestsForUser(@Nullable ApplicationUser user, @Nonnull Issue issue) {
        // A null user is rejected outright, and the access check here takes only the user, not the
        // issue.
        if (user == null || !gijPermissionMgr.hasReadAccess(user)) {
            return GetPullRequestResult.error(i18nHelper.getText("git.error.access.denied"),
                                                      ErrorCollection.Reason.FORBIDDEN);
        }
        try {
            // The key set comes from IssueManagerWrapper, so merge requests indexed under any of
            // those keys are returned, not only those under the issue's current key.
            Set<String> allIssueKeys = IssueManagerWrapper.getAllIssueKeys(issueManager, issue);
            List<PullRequest> pullRequests = mrIndexMgr.getMergeRequestsForIssue(allIssueKeys, user).stream()
                .map(DefaultPullRequestService::mapMergeRequestToPullRequest)
                .collect(Collectors.toList());
            return GetPullRequestResult.ok(pullRequests);
        } catch (IOException e) {
            return GetPullRequestResult.error(e.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }
    }

    /**
     * Direct field copy with no conversion, except that the merge request's repoId becomes the
     * pull request's repositoryId.
     */
    private static PullRequest mapMergeRequestToPullRequest(MergeRequest mr) {
        PullRequest pr = new PullRequest();
        pr.setId(mr.getId());
        pr.setCreatedAt(mr.getCreationTime());
        pr.setUpdatedAt(mr.getLastUpdateTime());
        pr.setTitle(mr.getTitle());
        pr.setDescription(mr.getDescription());
        pr.setBaseBranch(mr.getBaseBranch());
        pr.setCompareBranch(mr.getCompareBranch());
        pr.setState(mr.getState());
        pr.setUrl(mr.getUrl());
        pr.setRepositoryId(mr.getRepoId());
        return pr;
    }
}
