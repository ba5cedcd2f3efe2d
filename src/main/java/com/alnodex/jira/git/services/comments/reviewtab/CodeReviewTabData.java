/*
 * Immutable result of CodeReviewService.getData for the Code Review tab. It holds the pull
 * requests with their statuses and totals, a repository id to preselect (possibly null), the issue
 * key, and whether a new review may be created together with the reason when it can't.
 */
package com.alnodex.jira.git.services.comments.reviewtab;

import com.alnodex.jira.git.services.comments.PullRequestInfoData;

import java.util.List;

public class CodeReviewTabData {

    private final List<PullRequestInfoData> requests;
    private final Integer lastRepoId;
    private final String issueKey;
    /**
     * As built by CodeReviewService, this is true exactly when errorMessageWhyCantCreateReview is
     * null.
     */
    private final Boolean isPossibleCreateReview;
    private final String errorMessageWhyCantCreateReview;

    public CodeReviewTabData(List<PullRequestInfoData> requests, Integer lastRepoId, String issueKey,
             Boolean isPossibleCreateReview, String errorMessageWhyCantCreateReview) {
        this.requests = requests;
        this.lastRepoId = lastRepoId;
        this.issueKey = issueKey;
        this.isPossibleCreateReview = isPossibleCreateReview;
        this.errorMessageWhyCantCreateReview = errorMessageWhyCantCreateReview;
    }

    public List<PullRequestInfoData> getRequests() {
        return requests;
    }

    public Integer getLastRepoId() {
        return lastRepoId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public Boolean isPossibleCreateReview() {
        return isPossibleCreateReview;
    }

    public String getErrorMessageWhyCantCreateReview() {
        return errorMessageWhyCantCreateReview;
    }

}
