/*
 * Resolves and normalizes the request parameters of a repository compare view: the base side
 * (branch, tag and resolved commit) on top of the repository and target side that the parent
 * handles, plus an optional pull request and issue key. validateParameters first lets a known pull
 * request overwrite the repo and branch parameters, then runs the parent validation, fills in or
 * prunes the base branch and tag, checks that they exist, drops an unknown issue key and resolves
 * the base commit. Several steps call requireRedirectAfterValidation whenever they change what the
 * request asked for. Pull request data found here is kept for the operations-status lookup and the
 * error URLs.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.comments.OperationsStatusData;
import com.alnodex.jira.git.services.comments.PullRequestData;
import com.alnodex.jira.git.services.comments.PullRequestInfoData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;
import static org.apache.commons.lang.StringUtils.isBlank;

/**
 * Base logic for handling request parameters of the compare action.
 */
public class CompareActionRequestHandler extends RepoActionRequestHandler {

    /**
     * Base side of the comparison; once validateParameters has normalized it, at most one of
     * branch and tag is non-blank.
     */
    private String baseBranchName;
    private String baseTagName;
    /**
     * Commit resolved from the base tag when it is non-blank, otherwise from the base branch; null
     * until validateParameters reaches that step.
     */
    protected RevCommit baseCommit;

    /**
     * Optional id from the request; when it is null, validateParameters may fill it from an open
     * pull request that matches the repo and branches.
     */
    private Integer pullRequestId;
    private String issueKey;
    /**
     * Set either by handlePullRequestId from a given id or by the open-request lookup in
     * validateParameters; stays null when neither finds a request.
     */
    protected PullRequestData pullRequestData;
    /**
     * Cache filled on the first call to getPullRequestInfoData.
     */
    protected PullRequestInfoData pullRequestInfoData;

    /**
     * Prefix for the URLs built by buildCloseRequestUrl and buildRedirectUrl.
     */
    private final String contextPath;
    private final IssueService issueService;
    private final ReviewManager reviewManager;

    public CompareActionRequestHandler(GitKrakenUtils gitKrakenUtils,
                                       MultipleGitRepositoryManager multipleGitManager,
                                       Integer pullRequestId,
                                       String baseBranchName, String baseTagName,
                                       String issueKey,
                                       Integer repoId, String branchName, String tagName,
                                       String commitId,
                                       IssueService issueService,
                                       ReviewManager reviewManager,
                                       String contextPath) {
        super(gitKrakenUtils, multipleGitManager, repoId, branchName, tagName, commitId);

        this.issueService = issueService;
        this.reviewManager = reviewManager;
        this.baseBranchName = baseBranchName;
        this.baseTagName = baseTagName;
        this.issueKey = issueKey;
        this.pullRequestId = pullRequestId;
        this.contextPath = contextPath;
    }

    @Override
    public void validateParameters(MultipleGitRepositoryManager multipleGitRepositoryManager,
                                   GitPluginPermissionManager permissionManager,
                                   GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                   I18nHelper i18n) {
        // Runs before the parent validation, so the repo and branch values copied from the pull
        // request are the ones the parent checks.
        handlePullRequestId();

        // now validate standard request
        super.validateParameters(multipleGitRepositoryManager, permissionManager, gitRepositoryPermissionManager, i18n);
        // Any error from the parent ends validation before the base side is touched.
        if (!getValidationErrors().isEmpty()) {
            return;
        }

        // If no base branch - select main
        if (hasNoBaseBranchOrTag()) {
            // With neither a base branch nor a base tag, the repository's main branch from
            // getNonEmptyMainBranch becomes the base, or an empty string when there is no
            // repository manager.
            requireRedirectAfterValidation();
            baseBranchName = getSingleGitManager() != null ? getSingleGitManager().getNonEmptyMainBranch() : StringUtils.EMPTY;
            baseTagName = StringUtils.EMPTY;
        }
        // both base branch and base tag are set - remove tag
        else if (!isBlank(baseBranchName) && !isBlank(baseTagName)) {
            // Branch wins over tag: for example, base branch dev with base tag v1 keeps dev and
            // clears the tag.
            requireRedirectAfterValidation();
            baseTagName = StringUtils.EMPTY;
        }

        // Runs after the defaults above, so a main branch filled in there is checked too.
        validateBaseParams(i18n);
        if (!getValidationErrors().isEmpty()) {
            return;
        }

        if (null != getSingleGitManager()) {
            // if issue key is not empty and issue corresponding to key could not be found
            if (!isBlank(issueKey) && null == issueService.getIssue(permissionManager.getCurrentUser(), issueKey).getIssue()) {
                // An issue key that the current user cannot resolve to an issue is dropped
                // silently rather than reported as an error.
                issueKey = StringUtils.EMPTY;
                requireRedirectAfterValidation();
            }

            // Use the issue key as base branch if such a branch exists
            if (!isBlank(issueKey) && isBlank(baseBranchName) && isBlank(baseTagName) && null != getSingleGitManager().getLogEntryByBranch(issueKey)) {
                // Falls back to a branch named after the issue key, for example key ABC-1 with an
                // existing branch ABC-1; this runs after validateBaseParams, which therefore does
                // not see this value.
                baseBranchName = issueKey;
            }

            // Uses whichever ref survived normalization: the tag if it is non-blank, otherwise the
            // branch.
            baseCommit = isBlank(baseTagName) ?
                         getSingleGitManager().getLogEntryByBranch(baseBranchName) :
                         getSingleGitManager().getLogEntryByTag(baseTagName);

            if (null == pullRequestId) {
                // With no explicit id, looks up an open request for this repo whose base and
                // target branches match; finding one records its id and asks for a redirect.
                pullRequestData = reviewManager.findOpenRequest(getRepoId(), getBaseBranchName(), getBranchName());
                if (null != pullRequestData) {
                    pullRequestId = pullRequestData.getId();
                    requireRedirectAfterValidation();
                }
            }
        }
    }

    /**
     * Checks that a non-blank base branch or tag resolves in the repository and adds one
     * localized, HTML-escaped error if it does not. A failed branch check returns before the tag
     * is checked, and nothing is checked without a repository manager.
     */
    public void validateBaseParams(I18nHelper i18n) {
        if (null == getSingleGitManager()) {
            return;
        }
        // Validate base branch/tag values
        if (!isBlank(baseBranchName) && null == getSingleGitManager().getLogEntryByBranch(baseBranchName)) {
            // At this point pullRequestData can only have come from handlePullRequestId, since the
            // open-request lookup runs later; when it is set, the message also carries the close
            // and issue-page URLs.
            if (null != pullRequestData) {
                addErrorMessage(i18n.getText("git.error.branch.does.not.exist.open.pull-request",
                                             escapeHtml(baseBranchName), buildCloseRequestUrl(), buildRedirectUrl()));
            } else {
                addErrorMessage(i18n.getText("git.error.branch.does.not.exist", escapeHtml(baseBranchName)));
            }
            return;
        }
        if (!isBlank(baseTagName) && null == getSingleGitManager().getLogEntryByTag(baseTagName)) {
            addErrorMessage(i18n.getText("git.error.tag.does.not.exist", escapeHtml(baseTagName)));
        }
    }

    public boolean hasNoBaseBranchOrTag() {
        return isBlank(baseBranchName) && isBlank(baseTagName);
    }

    public String getBaseBranchName() {
        return baseBranchName;
    }

    /**
     * Lets a pull request found by id override the request: repo id, target branch (toRef) and
     * base branch (fromRef) are taken from it. Commit id and both tags are cleared, so only
     * branches are compared. A null or unknown id leaves every parameter unchanged.
     */
    private void handlePullRequestId() {
        if (pullRequestId == null) {
            return;
        }
        PullRequestData pullRequest = reviewManager.getRequestById(pullRequestId);
        if (pullRequest == null) {
            return;
        }
        setRepoId(pullRequest.getRepoId());
        setBranchName(pullRequest.getToRef());
        setBaseBranchName(pullRequest.getFromRef());
        setCommitId(null);
        setBaseTagName(null);
        setTagName(null);
        pullRequestData = pullRequest;
    }

    public void setBaseBranchName(String baseBranchName) {
        this.baseBranchName = baseBranchName;
    }

    public void setBaseTagName(String baseTagName) {
        this.baseTagName = baseTagName;
    }

    public String getBaseTagName() {
        return baseTagName;
    }

    String buildCloseRequestUrl() {
        // For example, context path /jira and id 7 give
        // /jira/rest/gitplugin/1.0/review/pull-requests/close?pullRequestId=7.
        return contextPath + "/rest/gitplugin/1.0/review/pull-requests/close?pullRequestId=" + pullRequestId;
    }

    /**
     * Requires pullRequestData to be set, which validateBaseParams checks before calling it.
     */
    String buildRedirectUrl() {
        return contextPath + "/browse/" + pullRequestData.getIssueKey();
    }

    public PullRequestInfoData getPullRequestInfoData() {
        // Built once from the pull request data, which may be null, and the operations status for
        // the current issue key, repo and branches; later calls return the cached object.
        if (null == pullRequestInfoData) {
            OperationsStatusData statusData = reviewManager.getOperationsStatus(pullRequestData, issueKey, getRepoId(), baseBranchName, getBranchName());
            pullRequestInfoData = new PullRequestInfoData(pullRequestData, statusData, null);
        }
        return pullRequestInfoData;
    }

    public PullRequestData getPullrequestData() {
        return pullRequestData;
    }

    public RevCommit getBaseCommit() {
        return baseCommit;
    }

    public Integer getPullRequestId() {
        return pullRequestId;
    }

    public String getIssueKey() {
        return issueKey;
    }
}
