/*
 * Builds the data for an issue's Code Review tab. findRequests pairs each pull request of the
 * issue with an operations status and change totals. getData then chooses a repository to
 * preselect, trying in order the repository of an indexed commit for any of the issue's keys, a
 * suitable pull request repository, and any accessible repository that allows code review. Last,
 * ReviewManager reports whether a new review may be created for the issue. Totals are read from
 * PullRequestInfoIndexManager and are computed and stored there only when missing.
 */
package com.alnodex.jira.git.services.comments.reviewtab;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.services.comments.OperationsStatusData;
import com.alnodex.jira.git.services.comments.PullRequestData;
import com.alnodex.jira.git.services.comments.PullRequestInfoData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.bbbpullrequests.PullRequestInfoIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.issue.IssueManagerWrapper;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.TotalInfo;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CodeReviewService {

    private final ChangeHistoryManager historyManager;
    private final ReviewManager reviewManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginIndexManager indexManager;
    private final PullRequestInfoIndexManager pullRequestInfoIndexManager;

    private final ChangesHelper changesHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final IssueManager issueManager;
    private final GitPluginPermissionManager permissionManager;
    private final I18nHelper i18nHelper;

    public CodeReviewService(ChangeHistoryManager changeHistoryManager,
                             ReviewManager reviewManager,
                             MultipleGitRepositoryManager multipleGitRepositoryManager,
                             GitPluginIndexManager indexManager,
                             ChangesHelper changesHelper,
                             GlobalSettingsManager globalSettingsManager,
                             PullRequestInfoIndexManager pullRequestInfoIndexManager,
                             IssueManager issueManager,
                             GitPluginPermissionManager permissionManager,
                             I18nHelper i18nHelper) {
        this.historyManager = changeHistoryManager;
        this.reviewManager = reviewManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.indexManager = indexManager;
        this.changesHelper = changesHelper;
        this.globalSettingsManager = globalSettingsManager;
        this.pullRequestInfoIndexManager = pullRequestInfoIndexManager;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        this.i18nHelper = i18nHelper;
    }


    /**
     * Returns null when the user is null, and when the issue has neither indexed commits nor pull
     * requests. The returned lastRepoId stays null if no repository qualifies at any step.
     */
    public CodeReviewTabData getData(Issue issue, ApplicationUser currentUser) throws Exception {
        if (currentUser == null) {
            return null;
        }

        // Find any git repository with activated Code Review feature
        Integer lastRepoId = null;
        // Requests are gathered before the commit lookup because the empty check just below needs
        // them. An issue with pull requests but no commits still gets tab data.
        List<PullRequestInfoData> requestsInfo = findRequests(issue);
        Collection<String> issueKeys = getIssueKeys(issue);
        // Searches with every key from getIssueKeys on behalf of the current user. Only the
        // repository id of the returned entry is used.
        RevisionInfoNoCommit firstFoundLogEntry = indexManager.hasLogEntriesByIssues(issueKeys, currentUser);
        if (firstFoundLogEntry == null) {
            // no commits => tab is not available
            if (requestsInfo == null || requestsInfo.isEmpty()) {
                return null;
            }
        } else {
            lastRepoId = firstFoundLogEntry.getRepositoryId();
        }
        // Runs only when no commit was found. The first pull request whose repository exists, is
        // active, allows code review and is readable by the user wins. isDisabled is compared with
        // Boolean.TRUE, so a null flag counts as enabled.
        if (lastRepoId == null && requestsInfo != null && !requestsInfo.isEmpty()) {
            for (PullRequestInfoData requestsInfoEntry : requestsInfo) {
                int repoId = requestsInfoEntry.getPullRequest().getRepoId();
                SingleGitManager gitManager = multipleGitRepositoryManager.getSingleGitManager(repoId);
                if (gitManager != null && !Boolean.TRUE.equals(gitManager.isDisabled()) && gitManager.isActive()) {
                    if (reviewManager.isCodeReviewAllowed(gitManager) &&
                            permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
                        lastRepoId = gitManager.getId();
                        break;
                    }
                }
            }
        }

        // Last fallback: the first repository, in the order the permission manager returns them,
        // that allows code review.
        if (lastRepoId == null) {
            // try to find any available repository
            for (SingleGitManager gitManager : permissionManager.getAccessedRepositoriesForUser(currentUser)) {
                if (reviewManager.isCodeReviewAllowed(gitManager)) {
                    lastRepoId = gitManager.getId();
                    break;
                }
            }
        }

        // A null message means a review can be created, so the boolean is derived from it. For
        // example, a reason "R" yields false plus "R", and null yields true plus null.
        String errorMessageWhyCantCreateReview = isPossibleCreateReview(issue);

        return new CodeReviewTabData(requestsInfo, lastRepoId, issue.getKey(),
                errorMessageWhyCantCreateReview == null, errorMessageWhyCantCreateReview);
    }

    /**
     * Find and prepare all pull requests info to be shown at the Code Review tab.
     */
    private List<PullRequestInfoData> findRequests(Issue issue) throws Exception {
        Collection<PullRequestData> requests = reviewManager.getRequestsForIssue(issue);
        // Only the first OPEN request is taken. When one exists, every non-open request of the
        // issue can share the status saying that a second request can't be opened for this issue.
        PullRequestData openRequest = findOpenRequest(requests);
        OperationsStatusData issueStatusData =
                openRequest == null ? null : OperationsStatusData.createImpossibleToOpenSecondForIssue(issue.getKey(), openRequest.getId());
        List<PullRequestInfoData> requestsInfo = new ArrayList<PullRequestInfoData>(requests.size());
        for (PullRequestData request : requests) {
            // Request operations status
            OperationsStatusData statusData = getStatusDataForRequest(request, issueStatusData);

            // Find total info
            SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(request.getRepoId());
            // Requests whose repository no longer exists are dropped, so the result may be shorter
            // than the input collection.
            if (null == repository) {
                // repository deleted, such pullreq will not be accessed.
                continue;
            } else {
                // fromRef and toRef are resolved to their head commits. If either branch is
                // missing, the request is listed with a branch-deleted status and empty totals,
                // and that status replaces the one computed above.
                RevCommit base = repository.getLogEntryByBranch(request.getFromRef());
                RevCommit compare = repository.getLogEntryByBranch(request.getToRef());
                List<RevisionInfo> logEntries = new ArrayList<RevisionInfo>();
                if (null != base && null != compare) {

                    // find the merge base of both branches
                    base = repository.getMergeBase(compare.getName(), base.getName());

                    if (null != base) {
                        // commits between the merge base and compare
                        Iterable<RevCommit> diffCommits = repository.getDiffCommits(base, compare);
                        for (RevCommit revCommit : diffCommits) {
                            logEntries.add(new RevisionInfo(request.getRepoId(), revCommit));
                        }
                    }

                    // Totals are keyed by request id and the head commit of toRef. A new commit on
                    // that branch therefore looks up a different entry.
                    TotalInfo totalInfo = pullRequestInfoIndexManager.getTotalInfoByIdAndRevision(
                            request.getId(), null != compare ? compare.getName() : null);

                    // On a miss, changesHelper fills the fresh TotalInfo from the collected
                    // commits, and the result is stored under the same id and revision for later
                    // calls.
                    if (null == totalInfo) {
                        totalInfo = new TotalInfo();

                        changesHelper.buildCodeReviewTabData(logEntries, request.getId(),
                                null != base ? base.getName() : null,
                                null != compare ? compare.getName() : null,
                                totalInfo);

                        pullRequestInfoIndexManager.setPullRequestInfo(request.getId(), null != compare ? compare.getName() : null,
                                totalInfo);
                    }

                    requestsInfo.add(new PullRequestInfoData(request, statusData, totalInfo));
                } else {
                    statusData = OperationsStatusData.createBranchDeleted(request.getIssueKey());
                    requestsInfo.add(new PullRequestInfoData(request, statusData, new TotalInfo()));
                }
            }

        }
        return requestsInfo;
    }

    /**
     * Find open pull request.
     */
    private PullRequestData findOpenRequest(Collection<PullRequestData> requests) {
        for (PullRequestData request : requests) {
            if (request.getState() == PullRequestEntryV2.State.OPEN) {
                return request;
            }
        }
        return null;
    }

    /**
     * Get operation status for pull request if it needed.
     */
    private OperationsStatusData getStatusDataForRequest(PullRequestData request, OperationsStatusData issueStatusData) {

        // Checks run in order and the first match wins. Pull request creation turned off globally
        // (a null setting counts as off) comes first, then code review not allowed for the
        // request's repository; each yields a status tied to the request's issue key.
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledPullReqCreation())) {
            return OperationsStatusData.createPullreqCreationDisabled(request.getIssueKey());
        }

        if (!reviewManager.isCodeReviewAllowed(request.getRepoId())) {
            return OperationsStatusData.createGitViewerDisabled(request.getIssueKey());
        }

        if (request.getState() == PullRequestEntryV2.State.OPEN) {
            // can accept/decline/modify open pull request if all other is ok
            return null;
        }
        // For a non-open request, the issue-wide status applies when the issue already has an open
        // request. Otherwise an open request on the same repository and refs blocks it, and null
        // means nothing does.
        if (issueStatusData != null) {
            return issueStatusData;
        }

        PullRequestData openRequest = reviewManager.findOpenRequest(request.getRepoId(), request.getFromRef(), request.getToRef());
        if (openRequest == null) {
            // no open requests for the refs
            return null;
        }
        return OperationsStatusData.createImpossibleForCompareParams(openRequest);
    }

    /**
     * Look at changes history for all issue keys.
     */
    protected Collection<String> getIssueKeys(Issue issue) {
        // Returns the issue's keys including those found in its change history. getData uses them
        // so that commits referencing any of these keys are found.
        return IssueManagerWrapper.getAllIssueKeysWithHistory(issueManager, historyManager, issue);
    }

    /**
     * Asks ReviewManager for the status of a request that doesn't exist yet, passing only the
     * issue key with null request, repository and refs. A non-null status is turned into a
     * localized reason.
     */
    private String isPossibleCreateReview(Issue issue) {
        OperationsStatusData operationStatus = reviewManager.getOperationsStatus(null, issue.getKey(), null, null, null);
        if (operationStatus == null) {
            return null;
        } else {
            return operationStatus.getReasonMsg(i18nHelper);
        }
    }

}
