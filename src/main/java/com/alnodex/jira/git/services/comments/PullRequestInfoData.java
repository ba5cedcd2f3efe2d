/*
 * Groups one pull request with its operations status and its change totals for display. The fields
 * are public and final and can also be read through the getters.
 */
package com.alnodex.jira.git.services.comments;

import com.alnodex.jira.git.services.issuetabpanels.summary.bean.TotalInfo;

public class PullRequestInfoData {

    public final PullRequestData pullRequest;
    /**
     * May be null, which CodeReviewService uses to mean that nothing restricts operations on this
     * request.
     */
    public final OperationsStatusData status;
    public final TotalInfo totalInfo;

    public PullRequestInfoData(PullRequestData pullRequest, OperationsStatusData status, TotalInfo totalInfo) {
        this.pullRequest = pullRequest;
        this.status = status;
        this.totalInfo = totalInfo;
    }

    public PullRequestData getPullRequest() {
        return pullRequest;
    }

    public OperationsStatusData getStatus() {
        return status;
    }

    public TotalInfo getTotalInfo() {
        return totalInfo;
    }
}
