/*
 * Manages code-review pull requests and inline review comments for Git repositories that are tied
 * to Jira issues. Pull requests are stored through the DAO and converted to PullRequestData by
 * PULL_REQUEST_TO_DATA. Whether a request may be created or reopened is decided by the
 * getOperationsStatus overloads, which check the global settings, the repository flags, the
 * issue's status and any open request that clashes on the issue or on the branch pair. Creating or
 * editing a comment loads the commit, cuts a code excerpt around the commented line out of a diff,
 * builds a link back to it, can file a Jira subtask holding the comment, and then emails the
 * watchers of the issues named in the affected commits and of the repository. Comment queries map
 * DAO rows through COMMENT_TO_DATA, and the revision-based ones return empty lists while code
 * comments are disabled globally.
 */
package com.alnodex.jira.git.services.comments;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.config.ConstantsService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.task.context.Contexts;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.common.git.diff.FileNameUtils;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.ao.model.ReviewCommentV2;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.internal.InternalGitPluginErrorException;
import com.alnodex.jira.git.exceptions.operations.ImpossiblePullRequestOperationsException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.bbbpullrequests.PullRequestInfoIndexManager;
import com.alnodex.jira.git.services.issue.IssueLinkageManager;
import com.alnodex.jira.git.services.issue.IssueLinkageType;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.notifications.WatchersProvider;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraEmailUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own; every call works only through the injected services, so
 * instances can be shared between requests.
 */
public class ReviewManagerImpl implements ReviewManager {
    
    private static final Logger log = LoggerFactory.getLogger(ReviewManagerImpl.class);
    
    /**
     * Number of diff lines taken on each side of the commented line when an excerpt is built, so
     * an excerpt spans at most 5 + 1 + 5 = 11 lines.
     */
    private static final int LINES_RANGE = 5;
    
    private static final String SUBTASK_ISSUE_TYPE = "5"; // 5 - is id of standard SUBTASK issue types
    
    /**
     * Template resource paths come in title/body pairs. notifyWatchers picks the pull request pair
     * when a request exists, the compare pair when a base commit is given, and the commit pair
     * otherwise.
     */
    private static final String PULL_REQUEST_EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/new-comment-title-pr.vm";
    private static final String PULL_REQUEST_EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/new-comment-pr.vm";

    private static final String COMMIT_COMMENT_EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/new-comment-title-commit.vm";
    private static final String COMMIT_COMMENT_EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/new-comment-commit.vm";

    private static final String COMPARE_COMMENT_EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/new-comment-title-compare.vm";
    private static final String COMPARE_COMMENT_EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/new-comment-compare.vm";

    
    
    /**
     * Instance initialisers run before the constructor body, but issueManager is read only when
     * apply runs, after construction. A null entry maps to null, which is how getRequestById
     * reports an unknown id.
     */
    private final Function<PullRequestEntryV2, PullRequestData> PULL_REQUEST_TO_DATA = new Function<PullRequestEntryV2, PullRequestData>() {

        @Override
        public PullRequestData apply(PullRequestEntryV2 entry) {
            if (entry == null) {
                return null;
            }
            return PullRequestData.createPullRequestData(entry, issueManager);
        }
    };
    
    /**
     * Builds the view of a stored comment, with author details resolved through gitJiraUsersUtil.
     * It is applied to DAO rows and to freshly saved or updated comments.
     */
    final Function<ReviewCommentV2, CommentData> COMMENT_TO_DATA = new Function<ReviewCommentV2, CommentData>() {

        @Override
        public CommentData apply(ReviewCommentV2 comment) {
            return CommentData.buildCommentData(
                    comment, 
                    gitJiraUsersUtil, 
                    issueManager
            );
        }
    };
    
    
    
    private final MultipleGitRepositoryManager repositoryManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final CodeReviewDao dao;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final IssueManager issueManager;
    private final IssueFactory issueFactory;
    private final SubTaskManager subTaskManager;
    private final IssueIndexManager issueIndexManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final UrlManager urlManager;
    /**
     * Used only to turn accepted status ids into display names for error messages.
     */
    private final ConstantsService statusService;
    private final ProjectManager projectManager;
    private final IssueLinkageManager issueLinkageManager;
    private final WatcherManager watcherManager;
    private final WatchersProvider subscriberProvider;
    private final JiraEmailUtils emailUtils;
    /**
     * Its cached per-request info is removed after comment changes so that it can be rebuilt.
     */
    private final PullRequestInfoIndexManager pullRequestInfoIndexManager;
    private final RepositoryWatchManager repositoryWatchManager;
    private final I18nHelper i18nHelper;
    

    
    /**
     * Only stores the collaborators and calls none of them, so construction has no side effects.
     */
    public ReviewManagerImpl(MultipleGitRepositoryManager repositoryManager, GitPluginPermissionManager gitPluginPermissionManager,
                             CodeReviewDao dao, GitJiraUsersUtil gitJiraUsersUtil, IssueManager issueManager, IssueFactory issueFactory,
                             SubTaskManager subTaskManager, IssueIndexManager issueIndexManager, GlobalSettingsManager globalSettingsManager, 
                             UrlManager urlManager, ConstantsService statusService, ProjectManager projectManager, 
                             IssueLinkageManager issueLinkageManager, WatcherManager watcherManager, WatchersProvider subscriberProvider,
                             JiraEmailUtils emailUtils, PullRequestInfoIndexManager pullRequestInfoIndexManager, 
                             RepositoryWatchManager repositoryWatchManager, I18nHelper i18nHelper) {    
        this.repositoryManager = repositoryManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.dao = dao;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.issueManager = issueManager;
        this.issueFactory = issueFactory;
        this.subTaskManager = subTaskManager;
        this.issueIndexManager = issueIndexManager;
        this.globalSettingsManager = globalSettingsManager;
        this.urlManager = urlManager;
        this.statusService = statusService;
        this.projectManager = projectManager;
        this.issueLinkageManager = issueLinkageManager;
        this.watcherManager = watcherManager;
        this.subscriberProvider = subscriberProvider;
        this.emailUtils = emailUtils;
        this.pullRequestInfoIndexManager = pullRequestInfoIndexManager;
        this.repositoryWatchManager = repositoryWatchManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public PullRequestData createRequest(
            final long issueId, 
            final int repoId, 
            final String fromBranch, 
            final String toBranch, 
            final ApplicationUser user)
    {
        // This check runs before the blank checks, and StringUtils.equals treats two nulls as
        // equal. A call with both branches null therefore reports "must be different" rather than
        // a missing fromRef.
        if (StringUtils.equals(fromBranch, toBranch)) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.basebranch-comparebranch-must-be-different");
        }
        if (StringUtils.isBlank(fromBranch)) {
            throw new MissingRequiredParameterException("fromRef");
        }
        if (StringUtils.isBlank(toBranch)) {
            throw new MissingRequiredParameterException("toRef");
        }
        
        // The issue must exist before the rule checks run, because
        // assertPossibilityToCreateRequest builds its validation request even for a missing issue.
        if (null == issueManager.getIssueObject(issueId)) {
            
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
        }
        
        // validate the parameters against the pull request creation rules
        assertPossibilityToCreateRequest(issueId, repoId, fromBranch, toBranch);
        
        // Both refs are stored as BRANCH type and the request starts OPEN. The author is the
        // user's name, so user must not be null.
        PullRequestEntryV2 entry = dao.createRequest(
                issueId, 
                repoId, 
                PullRequestEntryV2.ConfType.BRANCH,
                fromBranch, 
                PullRequestEntryV2.ConfType.BRANCH,
                toBranch, 
                user.getName(), 
                PullRequestEntryV2.State.OPEN);
        // The entry returned by the DAO is converted so that callers get the issue key and the
        // other derived fields.
        return PULL_REQUEST_TO_DATA.apply(entry);
    }

    @Override
    public void closeRequest(int requestId) {
        // Changes only the stored state; no permission or settings check is made here.
        dao.closeRequest(requestId);
    }
    
    /**
     * Closes every request of the issue that is OPEN at the moment of the query, one DAO call per
     * request. The list is fully collected before the first close.
     */
    public void closeRequestsForIssue(Issue issue) {
        final List<PullRequestData> openRequests = dao
                .findRequestsForIssue(issue.getId(), PullRequestEntryV2.State.OPEN)
                .stream()
                .map(PULL_REQUEST_TO_DATA)
                .collect(Collectors.toList());
        for (PullRequestData pullRequest: openRequests) {
            dao.closeRequest(pullRequest.getId());
        }
    }
    
    @Override
    public void closeRequestsForIssueIfRequired(Issue issue) {
        // Closes the issue's open requests once the issue leaves the review state. That means it
        // has no resolution when a resolved status is required, or its status is outside the
        // accepted set.
        if (!Boolean.TRUE.equals(isIssueInCodeReviewStatus(issue))) {
            closeRequestsForIssue(issue);
        }
    }
    
    @Override
    public void closeRequestsIfRequired() {        
        log.debug("Starting close of review requests related to issues in inappropriate state ..."); 
        
        // The global settings are read once for the whole run rather than once per request.
        final List<PullRequestEntryV2> entries = dao.findAllOpenRequests();
        final Boolean gsCodeReviewRequiresResolvedStatus = globalSettingsManager.getCodeReviewRequiredResolvedStatus();
        final Set<Integer> gsAcceptableCodeReviewStatuses = globalSettingsManager.getCodeReviewRequiredIssueStatusesIds();
        for (PullRequestEntryV2 request: entries) {
            
            log.debug("Processing request {}", request.getID());
            
            Issue issue = issueManager.getIssueObject(request.getIssueId());
            // A request whose issue no longer exists is skipped and stays open.
            if (null == issue) {
                continue;
            }
            
            // A null error list means no status objects are built; only the yes/no answer is used.
            if (!isIssueInCodeReviewStatus(
                    issue, 
                    gsCodeReviewRequiresResolvedStatus, 
                    gsAcceptableCodeReviewStatuses,
                    null)) 
            {
                closeRequestsForIssue(issue);
            }
        }
        
        log.debug("Stop");
    }

    @Override
    public void openRequest(int requestId) {
        
        // Throws rather than returning quietly, so callers can show why reopening failed.
        final PullRequestData request = getRequestById(requestId);
        if (request == null) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.pullrequest-not-found");
        }
        // getOperationsStatus(request) returns null only after the global and repository checks
        // pass for a request that is already OPEN. Such a request goes straight on to
        // dao.openRequest.
        final OperationsStatusData status = getOperationsStatus(request);
        if ((status != null) && !status.isPossibleToOpen()) {
            throw new ImpossiblePullRequestOperationsException(
                    i18nHelper.getText("bbb.gp.gitviewer.control-pull-request.error.reopening"), 
                    status);
        }
        
        dao.openRequest(requestId);
    }
    
    @Override
    public PullRequestData findOpenRequest(int repoId, String fromBranch, String toBranch) {
        // Only BRANCH-to-BRANCH requests in OPEN state on this repository and this exact branch
        // pair match.
        final List<PullRequestEntryV2> entries = dao.findRequests(
                repoId, 
                PullRequestEntryV2.ConfType.BRANCH,
                fromBranch, 
                PullRequestEntryV2.ConfType.BRANCH,
                toBranch, 
                PullRequestEntryV2.State.OPEN);
        // When several entries match, only the first in DAO order is returned.
        return getSingleDataFromItemsList(entries);
    }
    
    @Override
    public PullRequestData getRequestById(int requestId) {
        return PULL_REQUEST_TO_DATA.apply(dao.findRequestById(requestId));
    }
    
    @Override
    public List<PullRequestData> getRequestsForIssue(Issue issue) {
        // Returns requests in every state, not only open ones.
        return dao
                .findRequestsForIssue(issue.getId())
                .stream()
                .map(PULL_REQUEST_TO_DATA)
                .collect(Collectors.toList());
    }
    
    @Override
    public PullRequestData getOpenRequestForIssue(long issueId) {
        // Returns null when the issue has no open request.
        final List<PullRequestEntryV2> entries = dao.findRequestsForIssue(issueId, PullRequestEntryV2.State.OPEN);
        return getSingleDataFromItemsList(entries);
    }
    
    public PullRequestData getOpenRequestForIssue(String issueKey) {
        // The key must name an existing issue, because its id is read without a null check. The
        // caller inside this class checks the issue first.
        final Issue issue = issueManager.getIssueObject(issueKey);        
        return getOpenRequestForIssue(issue.getId()); 
    }

    @Override
    public OperationsStatusData getOperationsStatus(
            final PullRequestData request, 
            final String issueKey,
            final Integer repoId, 
            final String from, 
            final String to)
    {
        // Without a stored request the creation rules are checked from raw parameters; with one,
        // the reopen rules are checked.
        if (request == null) {
            return getOperationsStatus(issueKey, repoId, from, to);
        } else {
            return getOperationsStatus(request);
        }
    }
    
    // Can be used in order to determine possibility to create or open pull request
    public OperationsStatusData getOperationsStatus(
            final String issueKey,
            final Integer repoId, 
            final String from, 
            final String to
    ) {
        // Checks run in a fixed order and the first failure wins. The order is: creation disabled,
        // repository not allowed (only when repoId is given), issue not in review status, an open
        // request on the same branch pair, and finally any open request on the issue. For example,
        // with the issue in review status and an open request for the same repoId, from and to,
        // the branch-pair status is returned even though the issue-level check would also fail.
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledPullReqCreation())) {
            return OperationsStatusData.createPullreqCreationDisabled(issueKey);
        }
        // With no repoId the repository check is skipped, and so is the branch-pair check further
        // down.
        if (null != repoId) {
            if (!isCodeReviewAllowed(repoId)) {
                return OperationsStatusData.createGitViewerDisabled(issueKey);
            }
        }
        if (StringUtils.isNotBlank(issueKey)) {
            final Issue issue = issueManager.getIssueObject(issueKey);
            if (issue == null) {
                throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
            }
            final List<OperationsStatusData> errors = new ArrayList<>();
            if (!isIssueInCodeReviewStatus(issue, errors)) {
                // isIssueInCodeReviewStatus adds exactly one status to a non-null list each time
                // it returns false, so index 0 always exists here.
                return errors.get(0);
            }
            // The branch-pair clash is checked only when all three compare parameters are present.
            if (null != repoId && !StringUtils.isBlank(from) && !StringUtils.isBlank(to)) {
                final PullRequestData openRequest = findOpenRequest(repoId, from, to);
                if (openRequest != null) {
                    return OperationsStatusData.createImpossibleForCompareParams(openRequest);
                }
            }
            // The issue's existence was checked above, which the String overload of
            // getOpenRequestForIssue needs.
            PullRequestData issueRequest = getOpenRequestForIssue(issueKey);
            if (null != issueRequest) {
                return OperationsStatusData.createImpossibleToOpenSecondForIssue(issueRequest.getIssueKey(), issueRequest.getId());
            }

        } else {
            // without an issue key no status is determined here; the caller decides
            return null;
        }

        return OperationsStatusData.createPossible();
    }
    
    // Checks for possibility to reopen pull request
    @Override
    public OperationsStatusData getOperationsStatus(PullRequestData request) {
        // Used for reopening, and by assertPossibilityToCreateRequest for creation. Unlike the
        // key-based overload, it checks the issue-level open request before the branch-pair clash,
        // and it reports a missing issue as an error status instead of throwing.
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledPullReqCreation())) {
            return OperationsStatusData.createPullreqCreationDisabled(request.getIssueKey());
        }
        
        if (!isCodeReviewAllowed(request.getRepoId())) {
            return OperationsStatusData.createGitViewerDisabled(request.getIssueKey());
        }
        
        // An already open request gets no status at all; callers treat null as "no objection".
        if (request.getState() == PullRequestEntryV2.State.OPEN) {
            return null;
        }
        
        final List<OperationsStatusData> errorStatuses = new ArrayList<>();
        // A missing issue comes back as the resolved-status error that the String overload adds.
        if(!Boolean.TRUE.equals(isIssueInCodeReviewStatus(request.getIssueKey(), errorStatuses))) {
            return errorStatuses.get(0);
        }
        
        // The request itself is not OPEN at this point, so any open request found belongs to
        // another request on the same issue.
        PullRequestData issueRequest = getOpenRequestForIssue(request.getIssueId());
        if (null != issueRequest) {
            return OperationsStatusData.createImpossibleToOpenSecondForIssue(issueRequest.getIssueKey(), issueRequest.getId());
        }
        
        PullRequestData openRequest = findOpenRequest(request.getRepoId(), request.getFromRef(), request.getToRef());
        if (openRequest != null) {
            return OperationsStatusData.createImpossibleForCompareParams(openRequest);
        }
        
        return OperationsStatusData.createPossible();
    }
    
    @Override
    public boolean isCodeReviewAllowed(int repoId) {
        // Looks the repository up by id; an unknown id gives null, which the overload below
        // rejects.
        final GitManager repository = repositoryManager.getGitManager(repoId);
        return isCodeReviewAllowed(repository);
    }
    
    @Override 
    public boolean isCodeReviewAllowed(GitManager repository) {
        // All three conditions must hold. A null isDisabled counts as not disabled, while a null
        // isGitViewerEnabled counts as not enabled.
        return (null != repository)
                && !Boolean.TRUE.equals(repository.isDisabled())
                && Boolean.TRUE.equals(repository.isGitViewerEnabled());
    }
    

    @Override
    public void editComment(
            int commentId, 
            String text, 
            String baseCommitIdToBuildDiff, 
            ApplicationUser currentUser, 
            HttpServletRequest request)
    {
        // Every failure is thrown before the text is changed, so a refused edit leaves the stored
        // comment untouched.
        ReviewCommentV2 comment = dao.getComment(commentId);
        if (null == comment) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.comment-not-found");
        }

        // Only the comment's author or a plugin admin may edit it.
        if (!currentUser.getName().equals(comment.getAuthor())) {
            if (!gitPluginPermissionManager.hasAdminAccess(currentUser)) {
                throw new AccessDeniedException();
            }
        }
        
        final Integer pullRequestId = comment.getPullRequestId();
        PullRequestData pullRequest = null;
        // Only standalone commit comments depend on the global code-comments switch; pull request
        // comments stay editable while it is off.
        if (pullRequestId == null && !globalSettingsManager.getEnabledCodeComments()) {
            throw new OperationException(i18nHelper.getText("bbb.gp.gitviewer.code-comments.error.disabled"));
        }
        
        if (null != pullRequestId) {
            pullRequest = getRequestById(pullRequestId);
            // Comments on a closed pull request are frozen.
            if (pullRequest.getState() == PullRequestEntryV2.State.CLOSED) {
                throw new OperationException(i18nHelper.getText("bbb.gp.gitviewer.control-pull-request.error.pullrequest-is-closed"));
            }
        }
        
        final int repoId = comment.getRepoId();
        final String commitId = comment.getCommit();
        final String filename = comment.getFilename();
        final Long oldLineNumber = comment.getOldLineNumber();
        final Long newLineNumber = comment.getNewLineNumber();
                
        final SingleGitManager gitManager = repositoryManager.getSingleGitManager(repoId);
        // The ternary keeps getLogEntry from being called with a null id; a missing commit is
        // reported as an internal error.
        final RevCommit revCommit = commitId == null ? null : gitManager.getLogEntry(commitId);
        if (null == revCommit) {
            throw new InternalGitPluginErrorException(i18nHelper.getText("bbb.gp.gitviewer.control-pull-request.error.commit-not-found"));
        }
        
        // Unlike createComment, a null excerpt is not rejected here; sendEmail then passes null
        // for both halves.
        final String[] code = getCode(pullRequest, gitManager, commitId, baseCommitIdToBuildDiff, filename, oldLineNumber, newLineNumber);
        // The link is rebuilt from the stored file and line numbers plus the caller's base commit,
        // so it matches the view the edit came from.
        final String diffLink = buildCodeLink(pullRequestId, repoId, commitId, baseCommitIdToBuildDiff, filename, oldLineNumber, newLineNumber, request);
        
        comment.setCommentText(text);
        dao.updateComment(comment);
        
        // For a pull request comment the context is the request's issue. Otherwise it is null, and
        // notifyWatchers falls back to the first issue named in the scanned commits.
        Issue issue = null != pullRequest ? issueManager.getIssueObject(pullRequest.getIssueKey()) : null;
        // The subtask created together with the comment, if there was one, is named in the email.
        Issue subtask = issueManager.getIssueObject(comment.getCreatedIssueId());
        notifyWatchers( 
                pullRequest, 
                gitManager, 
                revCommit, 
                baseCommitIdToBuildDiff, 
                code, 
                diffLink, 
                COMMENT_TO_DATA.apply(comment), 
                currentUser, 
                issue, 
                subtask,
                request,
                null != pullRequest ? pullRequest.getFromRef() : baseCommitIdToBuildDiff,
                null != pullRequest ? pullRequest.getToRef() : commitId);
    }

    @Override
    public void deleteComment(int commentId, ApplicationUser currentUser) {
        ReviewCommentV2 comment = dao.getComment(commentId);
        if (null == comment) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.comment-not-found");
        }
        
        Integer pullRequestId = comment.getPullRequestId();
        if (null != pullRequestId) {
            // The request is loaded directly from the DAO, because only its state is needed.
            PullRequestEntryV2 pullRequest = dao.findRequestById(pullRequestId);
            if (pullRequest.getState() == PullRequestEntryV2.State.CLOSED) {
                throw new OperationException(i18nHelper.getText("bbb.gp.gitviewer.control-pull-request.error.pullrequest-is-closed"));
            }
            // Runs before the author/admin check below, so the cached index info is removed even
            // when the deletion is then refused.
            resetLastIndexedPullRequestInfo(pullRequestId);
        }
        
        // Same rule as editing: only the author or a plugin admin may delete.
        if (!currentUser.getName().equals(comment.getAuthor())) {
            if (!gitPluginPermissionManager.hasAdminAccess(currentUser)) {
                throw new AccessDeniedException();
            }
        }
        
        dao.deleteComment(commentId);
    }

    @Override
    public void deleteComments(int repoId, ApplicationUser currentUser) {
        // Admin only. It removes every comment of the repository, whatever its author or pull
        // request.
        if (!gitPluginPermissionManager.hasAdminAccess(currentUser)) {
            throw new AccessDeniedException();
        }
        
        dao.deleteCommentsByRepoId(repoId);
    }

    @Override
    public CommentData createComment(
            final Integer requestId, 
            final int repoId, 
            final String commitId, 
            final String baseCommitId, 
            final String text, 
            final String filename, 
            final long oldLineNumber, 
            final long newLineNumber, 
            final boolean isNewIssue, 
            final ApplicationUser commentAuthor, 
            final HttpServletRequest request, 
            String contextIssueKey, 
            final String branchNameForEmailNotification) {
        
        // A comment without a request is a standalone commit or compare comment and needs the
        // global code-comments switch; pull request comments are allowed either way.
        if (requestId == null && !globalSettingsManager.getEnabledCodeComments()) {
            throw new OperationException(i18nHelper.getText("bbb.gp.gitviewer.code-comments.error.disabled"));
        }
        
        final PullRequestData pullRequest = requestId != null ? getRequestById(requestId) : null;
        
        if (null != pullRequest) {
            if (pullRequest.getState() == PullRequestEntryV2.State.CLOSED) {
                throw new OperationException(i18nHelper.getText("bbb.gp.gitviewer.control-pull-request.error.pullrequest-is-closed"));
            }
            // The repoId passed in must be the request's repository, so the excerpt and links come
            // from the right repository.
            if (repoId != pullRequest.getRepoId()) {
                throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.repoid-not-corresponding");
            }
            // For pull request comments the request's issue replaces any contextIssueKey the
            // caller passed.
            contextIssueKey = pullRequest.getIssueKey();
        }
        
        // Creating a subtask needs an issue key to hang it under; an empty or null key is rejected
        // here.
        if (isNewIssue && !StringUtils.isNotEmpty(contextIssueKey)) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.code-comments.error.context-issue-is-required");
        }
        
        final SingleGitManager gitManager = repositoryManager.getSingleGitManager(repoId);
        final RevCommit revCommit = commitId == null ? null : gitManager.getLogEntry(commitId);
        if (null == revCommit) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.commit-not-found");
        }
        
        // The excerpt comes from the pull request branches, from baseCommitId..commitId, or from
        // commitId against its parent, in that order of preference.
        final String[] code = getCode(
            pullRequest, 
            gitManager, 
            commitId, 
            baseCommitId, 
            filename, 
            oldLineNumber, 
            newLineNumber
        );
        // The excerpt is required here because both the subtask text and the emails embed it.
        if (null == code) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.code-not-found");
        }
        
        final String diffLink = buildCodeLink(
                requestId,
                repoId, 
                commitId, 
                baseCommitId, 
                filename, 
                oldLineNumber, 
                newLineNumber, 
                request
        );

        // If the key names no issue, no subtask is made even when isNewIssue is set, and the
        // emails fall back to the first issue found in the commits.
        Issue contextIssue = issueManager.getIssueObject(contextIssueKey);
        
        Issue subtask = null;
        // a new subtask is created only when requested and a context issue exists
        if (isNewIssue && contextIssue != null) {
            
            String commentAuthorName = commentAuthor.getName();
            // The author of the commented commit becomes the subtask's assignee; when no Jira user
            // matches, createNewSubtask assigns the reporter instead.
            ApplicationUser revisionAuthor = gitJiraUsersUtil.findJiraUserByRevision(revCommit);
            
            // An empty string is used instead of null; buildIssueText uses the branch link only
            // when a branch name is present.
            String branchLink = branchNameForEmailNotification != null ? 
                    buildBranchLink(repoId, branchNameForEmailNotification, request) : 
                    "";
            
            // Points at the folder holding the file, taken from the filename, at the commented
            // commit.
            String browseLink = buildBrowseLink(
                    repoId, 
                    commitId, 
                    FileNameUtils.extractFolder(filename), 
                    request
            );
            
            // The commit link in the subtask text reuses the folder browse URL.
            String commitLink = browseLink;
            
            String issueText = buildIssueText(
                filename, 
                branchNameForEmailNotification, 
                branchLink, 
                commitId, 
                commitLink,
                diffLink, 
                browseLink, 
                code, 
                commentAuthorName, 
                text
            );
            
            // The summary is the comment with its line breaks flattened and cut to 255 characters.
            subtask = createNewSubtask(
                contextIssue, 
                commentAuthor, 
                revisionAuthor, 
                truncateCommentToSummary(text),
                issueText
            );
            
            // Failing here throws before the comment is saved, so no comment row is left behind.
            if (null == subtask) {
                throw new OperationException(i18nHelper.getText("bbb.gp.gitviewer.control-pull-request.error.subtask-creating"));
            }
        }
        
        // The subtask id is stored with the comment, which is how editComment finds the subtask
        // later.
        ReviewCommentV2 comment = dao.saveComment(
            requestId, 
            commentAuthor.getName(), 
            text, 
            null == subtask ? null : subtask.getId(), 
            repoId, 
            commitId, 
            filename, 
            oldLineNumber, 
            newLineNumber
        );
        // The view is built from the saved row, so the email gets the stored author and text.
        final CommentData commentData = COMMENT_TO_DATA.apply(comment);
        notifyWatchers(
            pullRequest, 
            gitManager, 
            revCommit, 
            baseCommitId, 
            code, 
            diffLink, 
            commentData, 
            commentAuthor, 
            contextIssue, 
            subtask,
            request,
            null != pullRequest ? pullRequest.getFromRef() : baseCommitId,
            null != pullRequest ? pullRequest.getToRef() : commitId
        );
        // Only pull request comments have cached index info to clear.
        if (requestId != null) {
            resetLastIndexedPullRequestInfo(requestId);
        }
        
        return commentData;
    }

    private String truncateCommentToSummary(String comment) {
        // line breaks removing
        comment = comment.replaceAll(System.getProperty("line.separator"), " ");
            
        // trim to 255 symbols max
        if (comment.length() > 255) 
            comment = comment.substring(0, 252) + "...";
        return comment;
    }

    private void resetLastIndexedPullRequestInfo(int pullRequestId) {
        // Any failure here is logged and swallowed, so a comment change never fails because of the
        // index.
        try {
            pullRequestInfoIndexManager.removePullRequestInfo(pullRequestId);
        } catch (Exception e) {
            // should not interrupt the flow, just log
            log.warn("Can't reset last indexed info for pull request {}", pullRequestId, e);
        }
    }

    /**
     * Chooses the commits whose messages are scanned for issue keys: the commits between the two
     * branch tips for a pull request, the commits between the base and the commit for a compare,
     * and otherwise only the commented commit.
     */
    private Iterable<RevCommit> getRevisions(
            final PullRequestData pullRequest,
            final SingleGitManager gitManager,
            final RevCommit revCommit,
            final String baseCommitId
    ) {
        if (null != pullRequest) {
            return gitManager.getDiffCommits(
                    gitManager.getLogEntryByBranch(pullRequest.getFromRef()), 
                    gitManager.getLogEntryByBranch(pullRequest.getToRef())
            );
        } else {
             if (baseCommitId != null) {
                return gitManager.getDiffCommits(
                    gitManager.getLogEntry(baseCommitId), 
                    revCommit
                );
            } else {
                return Collections.singleton(revCommit);
            }
        }
    }
    
    /**
     * Picks the diff range for the excerpt. For a single commit, commitId + "^" names its first
     * parent in Git revision syntax, so the excerpt shows what that commit changed. IOException is
     * rethrown unchecked as an OperationException.
     */
    private String[] getCode(
            final PullRequestData pullRequest, 
            final SingleGitManager gitManager, 
            final String commitId, 
            final String baseCommitId, 
            final String filename, 
            final Long oldLineNumber, 
            final Long newLineNumber) 
    {
        try {
            if (null != pullRequest) {
                return getCode(pullRequest, filename, oldLineNumber, newLineNumber);
            } else if (baseCommitId != null) {
                return getCode(gitManager, baseCommitId, commitId, filename, oldLineNumber, newLineNumber);
            } else {
                return getCode(gitManager, commitId + "^", commitId, filename, oldLineNumber, newLineNumber);
            }
        } catch (IOException e) {
            throw new OperationException("Error getting code", e);
        }
    }

    private String[] getCode(
            final PullRequestData pullRequest, 
            final String filename, 
            final Long oldLineNumber, 
            final Long newLineNumber) throws IOException 
    {
        // Each branch is resolved to its tip commit, and the diff is then built from commit
        // hashes.
        final SingleGitManager repository = repositoryManager.getSingleGitManager(pullRequest.getRepoId());
        RevCommit base = repository.getLogEntryByBranch(pullRequest.getFromRef());
        RevCommit compare = repository.getLogEntryByBranch(pullRequest.getToRef()); 
        // If either branch no longer exists, there is no excerpt and null is returned.
        if (null != base && null != compare) {
            return getCode(repository, base.getName(), compare.getName(), filename, oldLineNumber, newLineNumber);
        } else {
            return null;
        }
    }

    private String[] getCode(
            final SingleGitManager repository, 
            final String fromRef,
            final String toRef, 
            final String filename, 
            final Long oldLineNumber, 
            final Long newLineNumber) throws IOException {
        // Diffing from the merge base shows only the changes on toRef's side since the branches
        // diverged; with no common ancestor, null is returned.
        final RevCommit mergeBase = repository.getMergeBase(toRef, fromRef);
        if (null != mergeBase) {
            try {
                List<SourceFile> files = repository.getDiffsForRevisionsAndFile(
                        mergeBase.getName(), 
                        toRef, 
                        filename
                ).getDiff();
                return buildCodeLines(files, filename, oldLineNumber, newLineNumber, LINES_RANGE);
            } catch (Exception ex) {
                // Any failure while diffing is logged and turns into a null excerpt rather than an
                // exception.
                log.error("Code not found", ex);
            }
        }
        return null;
    }
    
    /**
     * Flattens the lines of every hunk of the named file and finds the first line whose old and
     * new numbers both match. It returns two strings: up to count lines before the match plus the
     * match itself, and up to count lines after it. For example, with the match at index 3 and
     * count 5, code[0] holds indexes 0..3 and code[1] holds 4..8. The result is null when the file
     * is absent or no line matches.
     */
    private String[] buildCodeLines(
            List<SourceFile> files, 
            String filename, 
            final Long oldLineNumber, 
            final Long newLineNumber, 
            int count) {
        String[] code = null;
        // The search stops at the first file whose path matches, whether or not a line is found in
        // it.
        found:
        for (SourceFile file: files) {
            if (filename.equals(file.getPath())) {
                final List<SoftReference<CodeLine>> lines = new ArrayList<>();
                for (CodeDiff diff: file.getDiffs()) {
                    lines.addAll(diff.getLines());
                }
                Iterator<SoftReference<CodeLine>> it = lines
                        .stream()
                        .filter((line) -> {
                            // A soft reference cleared by the garbage collector cannot match.
                            final CodeLine codeLine = line.get();
                            if (null == codeLine) {
                                return false;
                            }
                            // A missing number counts as 0. An added line has no old number, so a
                            // comment on it arrives with oldLineNumber 0 and still matches.
                            final Long lineNo = null != codeLine.getLineNo() ? codeLine.getLineNo() : 0L;
                            final Long lineNoNew = null != codeLine.getLineNoNew() ? codeLine.getLineNoNew() : 0L; 
                            return (oldLineNumber.longValue() == lineNo.longValue()) && (newLineNumber.longValue() == lineNoNew.longValue());
                        })
                        .iterator();
                if (it.hasNext()) {
                    SoftReference<CodeLine> lineRef = it.next();
                    // SoftReference does not override equals, so indexOf finds this exact element
                    // by identity.
                    int index = lines.indexOf(lineRef);
                    code = new String[2];
                    // select all needed lines to be exposed to the user
                    final List<SoftReference<CodeLine>> processLines = new ArrayList<>(lines.subList(Math.max(0, index - count), Math.min(lines.size(), index + count + 1)));
                    // count max length to build code with useful line numbers format
                    int maxLineNoLength = 0;
                    // This window only sizes the number columns: its widest line number, old or
                    // new, sets the width. For example, numbers running from 98 to 103 give width
                    // 3.
                    for (SoftReference<CodeLine> processLine: processLines) {
                        final CodeLine codeLine = processLine.get();
                        if (null == codeLine) {
                            continue;
                        }
                        final Long lineNo = null != codeLine.getLineNo() ? codeLine.getLineNo() : 0L;
                        final Long lineNoNew = null != codeLine.getLineNoNew() ? codeLine.getLineNoNew() : 0L;
                        int length = Math.max(lineNo.toString().length(), lineNoNew.toString().length()); 
                        maxLineNoLength = Math.max(maxLineNoLength, length);
                    }
                    // process selected lines to build code that will be examined in the issue
                    code[0] = buildCodeLinesForIssue(lines.subList(Math.max(0, index - count), Math.min(lines.size(), index + 1)), maxLineNoLength);
                    // When the match is the last line, this sublist is empty and code[1] is "".
                    code[1] = buildCodeLinesForIssue(lines.subList(index + 1, Math.min(lines.size(), index + count + 1)), maxLineNoLength);
                }
                break found;
            }
        }
        return code;
    }
    
    private String buildCodeLinesForIssue(List<SoftReference<CodeLine>> processLines, int maxLineNoLength) {
        StringBuilder code = new StringBuilder();
        for(SoftReference<CodeLine> codeLineRef: processLines) {
            final CodeLine line = codeLineRef.get();
            final Long lineNo = null != line.getLineNo() ? line.getLineNo() : 0L;
            final Long lineNoNew = null != line.getLineNoNew() ? line.getLineNoNew() : 0L;
            final String format = "|%1$" + maxLineNoLength + "s|%2$" + maxLineNoLength + "s| ";
            // Zero numbers are printed blank, so added and deleted lines show only the side they
            // exist on.
            code.append(String.format(format, lineNo == 0 ? "" : lineNo, lineNoNew == 0 ? "" : lineNoNew));
            // The marker follows the diff type: "+" for added, "-" for deleted, and only a tab for
            // context lines.
            switch (line.getType()) {
                case ADD: {
                    code.append("+\t");
                    break;
                }
                case DELETE: {
                    code.append("-\t");
                    break;
                }
                default: {
                    code.append("\t");
                    break;
                }
            }
            code.append(line.getCode()).append(System.getProperty("line.separator"));
        }
        return code.toString();
    }
    
    /**
     * Finds the issues named in the affected commits, makes the comment author watch them, gathers
     * the subscribers of those issues plus the repository's watchers, and emails each one that has
     * an address. With no issues found, nothing is sent, not even to repository watchers.
     */
    private void notifyWatchers( 
            final PullRequestData pullRequest, 
            final SingleGitManager gitManager, 
            final RevCommit revCommit, 
            final String baseCommitId, 
            final String[] code, 
            final String diffLink, 
            final CommentData commentData, 
            final ApplicationUser commentAuthor, 
            Issue contextIssue, 
            final Issue subtask, 
            final HttpServletRequest request,
            final String fromRef,
            final String toRef)
    {
        final Iterable<RevCommit> revisions = getRevisions(
                pullRequest, 
                gitManager, 
                revCommit, 
                baseCommitId
        );
        final List<Issue> issues = getIssues(revisions);

        // Only issues not already watched are passed on, and a failure is logged so that the
        // emails still go out.
        final List<Issue> toBeWatched = new ArrayList<>();
        for (Issue iIssue : issues) {
            if (!watcherManager.isWatching(commentAuthor, iIssue)) {
                toBeWatched.add(iIssue);
            }
        }
        if (!toBeWatched.isEmpty()) {
            try {
                watcherManager.startWatching(commentAuthor, toBeWatched, Contexts.nullContext());
            } catch (Exception e) {
                log.error("Can't start watch issue", e);
            }
        }
        
        // A set is used so that a user who subscribes to several issues, or also watches the
        // repository, gets one email.
        final Collection<ApplicationUser> watchers = new HashSet<> ();
        for (Issue iIssue: issues) {
            watchers.addAll(subscriberProvider.getIssueSubscribers(iIssue, commentAuthor));
        }
        watchers.addAll(repositoryWatchManager.getWatchers(gitManager.getId()));

        // The repository watchers collected above are not mailed when the commits name no issue.
        if (issues.isEmpty()) {
            return; 
        }
        
        final Issue anyIssue = issues.get(0);
        // The first issue found stands in as the email's issue when no context issue was given.
        contextIssue = contextIssue != null ? contextIssue : anyIssue;
        
        final String emailTitleTemplate;
        final String emailBodyTemplate;
        
        if (null != pullRequest) {
            emailTitleTemplate = PULL_REQUEST_EMAIL_TITLE_TEMPLATE;
            emailBodyTemplate = PULL_REQUEST_EMAIL_BODY_TEMPLATE;
        } else if (baseCommitId != null) {
            emailTitleTemplate = COMPARE_COMMENT_EMAIL_TITLE_TEMPLATE;
            emailBodyTemplate = COMPARE_COMMENT_EMAIL_BODY_TEMPLATE;
        } else {
            emailTitleTemplate = COMMIT_COMMENT_EMAIL_TITLE_TEMPLATE;
            emailBodyTemplate = COMMIT_COMMENT_EMAIL_BODY_TEMPLATE;
        }
        
        for(ApplicationUser watcher: watchers) {
            final String email = watcher.getEmailAddress();
            // Users without an email address are skipped.
            if (StringUtils.isBlank(email)) {
                continue;
            }
            // Each recipient gets a separate sendEmail call, so one failed send does not stop the
            // rest.
            sendEmail(
                    emailTitleTemplate, 
                    emailBodyTemplate, 
                    commentAuthor, 
                    watcher, 
                    code, 
                    diffLink, 
                    buildProfileLink(commentData.getAuthorInfo(), request),
                    commentData.getText(), 
                    fromRef,
                    toRef,
                    commentData.getFilename(), 
                    contextIssue.getKey(), 
                    buildIssueLink(contextIssue.getKey(), request), 
                    null == subtask ? null : subtask.getKey(),
                    null == subtask ? null : buildIssueLink(subtask.getKey(), request));
        }
    }        

    private List<Issue> getIssues(Iterable<RevCommit> revisions) {
        // Each commit's limited message is scanned for issue keys. Duplicates are dropped in order
        // of first appearance and unknown keys are dropped. The raw cast widens the list of
        // resolved issues to List<Issue>.
        return (List) Streams.stream(revisions)
                .map(JGitUtils::getLimitedMessage)
                .flatMap(JiraUtilsImpl::getIssueKeyStreamFromStrings)
                .distinct()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    
    /**
     * Prefers the subtask type whose id equals SUBTASK_ISSUE_TYPE. Otherwise it takes the first
     * subtask type in the project's order, and it returns null when the project has none.
     */
    private IssueType getSubtaskType(Long projectId) {
        Project project = projectManager.getProjectObj(projectId);
        Collection<IssueType> allTypes = project.getIssueTypes();
        IssueType firstSubTaskType = null;
        for (IssueType type : allTypes) {
            if (type.isSubTask()) {
                if (SUBTASK_ISSUE_TYPE.equals(type.getId())) {
                    return type;
                }
                
                if (firstSubTaskType == null) {
                    firstSubTaskType = type;
                }
            }
        }

        return firstSubTaskType;
    }
    
    /**
     * Returns null instead of throwing on any failure, so the caller decides how to report it.
     */
    private Issue createNewSubtask(
            @Nonnull Issue parent, 
            ApplicationUser reporter, 
            ApplicationUser assignee, 
            String comment, 
            String text) {

        // Jira subtasks cannot have subtasks, so a comment under a subtask is filed under that
        // subtask's parent.
        if (parent.isSubTask()) {
            parent = parent.getParentObject();
        }
        
        IssueType subtaskType = getSubtaskType(parent.getProjectObject().getId());
        if (subtaskType == null) {
            log.error("None subtask issue type exists");
            return null;
        }

        // Cloning copies the parent's fields, such as project. The estimate, time spent and dates
        // are then cleared so that the new issue gets its own.
        MutableIssue mutableSubtask = issueFactory.cloneIssue(parent);

        mutableSubtask.setIssueTypeObject(subtaskType);
        mutableSubtask.setEstimate(null);
        mutableSubtask.setOriginalEstimate(null);
        mutableSubtask.setTimeSpent(null);
        mutableSubtask.setCreated(null);
        mutableSubtask.setUpdated(null);
        
        
        mutableSubtask.setSummary(comment);
        mutableSubtask.setDescription(text);

        // A failure to set the reporter or assignee is only logged; creation is still attempted.
        try {
            mutableSubtask.setReporter(reporter);
            mutableSubtask.setAssignee(assignee == null ? reporter : assignee);
        } catch (Exception e) {
            log.error("Can't set reporter/assignee for subtask", e);
        }

        try {
            // The reporter is the acting user for creation; any failure from here on returns null.
            Issue subtask = issueManager.createIssueObject(reporter, mutableSubtask);
            if (parent != null) {
                // The subtask is joined to its parent in two ways: the standard subtask link and
                // the plugin's own code-review linkage. The reporter is then made a watcher.
                subTaskManager.createSubTaskIssueLink(parent, subtask, reporter);
                issueLinkageManager.linkIssues(IssueLinkageType.Type.GIT_CODE_REVIEW, parent.getId(), subtask.getId(), reporter);
                watcherManager.startWatching(reporter, subtask);
                // The parent is reindexed so that searches see its new subtask.
                issueIndexManager.reIndex(parent);
            }
            issueIndexManager.reIndex(subtask);
            return subtask;
        } catch (Exception ex) {
            log.error("Can't create subtask", ex);
            return null;
        }
    }
    
    private String buildCodeLink(
            final Integer pullRequestId, 
            final int repoId, 
            final String commitId, 
            final String baseCommitId, 
            final String filename, 
            final long oldLineNumber, 
            final long newLineNumber, 
            final HttpServletRequest request) {
        // The absolute URL uses the scheme, host and port of the incoming request. Pull request
        // comments point at the compare page; all others point at the commit page. The fragment is
        // filename_old_new, with a 0 number shown empty; for example, a/B.java with old 0 and new
        // 14 gives "#a/B.java__14".
        if (null != pullRequestId) {
            return new StringBuilder(request.getScheme())
                    .append("://")
                    .append(request.getServerName())
                    .append(":")
                    .append(request.getServerPort())
                    .append(urlManager.getCompareDiffLink())
                    .append("?pullRequestId=")
                    .append(pullRequestId)
                    .append("#").append(filename)
                    .append("_")
                    .append(oldLineNumber == 0 ? "" : oldLineNumber)
                    .append("_")
                    .append(newLineNumber == 0 ? "" : newLineNumber)
                    .toString();
        } else if (baseCommitId != null) {
            return new StringBuilder(request.getScheme())
                    .append("://")
                    .append(request.getServerName())
                    .append(":")
                    .append(request.getServerPort())
                    .append(urlManager.getGitViewerCommitLink())
                    .append("?repoId=")
                    .append(repoId)
                    .append("&commitId=")
                    .append(commitId)
                    .append("#").append(filename)
                    .append("_")
                    .append(oldLineNumber == 0 ? "" : oldLineNumber)
                    .append("_")
                    .append(newLineNumber == 0 ? "" : newLineNumber)
                    .toString();
        } else {
            return new StringBuilder(request.getScheme())
                    .append("://")
                    .append(request.getServerName())
                    .append(":")
                    .append(request.getServerPort())
                    .append(urlManager.getGitViewerCommitLink())
                    .append("?repoId=")
                    .append(repoId)
                    .append("&commitId=")
                    .append(commitId)
                    .append("#").append(filename)
                    .append("_")
                    .append(oldLineNumber == 0 ? "" : oldLineNumber)
                    .append("_")
                    .append(newLineNumber == 0 ? "" : newLineNumber)
                    .toString();
        }
    }
    
    private String buildBranchLink(int repoId, String branch, HttpServletRequest request) {
        // Points the browse page at a branch; the branch name is appended as it is.
        return new StringBuilder(request.getScheme())
                .append("://")
                .append(request.getServerName())
                .append(":")
                .append(request.getServerPort())
                .append(urlManager.getGitViewerBrowseLink())
                .append("?repoId=")
                .append(repoId)
                .append("&branchName=")
                .append(branch)
                .toString();
    }
    
    private String buildBrowseLink(int repoId, String commit, String path, HttpServletRequest request) {
        // Points the browse page at a path at a given commit; the path is appended as it is.
        return new StringBuilder(request.getScheme())
                .append("://")
                .append(request.getServerName())
                .append(":")
                .append(request.getServerPort())
                .append(urlManager.getGitViewerBrowseLink())
                .append("?repoId=")
                .append(repoId)
                .append("&commitId=")
                .append(commit)
                .append("&path=")
                .append(path)
                .toString();
    }
    
    private String buildProfileLink(AuthorInfo author, HttpServletRequest request) {
        // The author's profile URL is appended to the request's scheme, host and port.
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + author.getProfileUrl();
    }
    
    private String buildIssueLink(String issueKey, HttpServletRequest request) {
        // Issue pages sit under the Jira base URL at /browse/ followed by the key.
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + urlManager.getJiraBaseUrl() + "/browse/" + issueKey;
    }
    
    private String buildIssueText(
            String path, 
            String branchName, 
            String branchLink, 
            String commitId, 
            String commitLink, 
            String diffLink, 
            String browseLink, 
            String[] code, 
            String author, 
            String comment) {
        // Links use Jira wiki markup, [text|url]; a null URL gives empty text instead of a link.
        String diff = diffLink == null ? "" : String.format("[%s|%s]", i18nHelper.getText("git.diff.codereview.link.to.diff"), diffLink);
        String browse = browseLink == null ? "" : String.format("[%s|%s]", i18nHelper.getText("git.diff.codereview.link.browse"), browseLink);
        String branch = branchLink == null ? "" : String.format("[%s|%s]", branchName, branchLink);
        String commit = commitLink == null ? "" : String.format("[%s|%s]", commitId, commitLink);
        
        StringBuilder template = new StringBuilder();
        
        // The heading names the branch link when a branch name was given, and the commit link
        // otherwise.
        if (path != null) {
            if (branchName != null) {
                template.append("h3. ").append(i18nHelper.getText("git.diff.codereview.subtask.path", path, branch)).append("\n");
            } else {
                template.append("h3. ").append(i18nHelper.getText("git.diff.codereview.subtask.path.for-commit", path, commit)).append("\n");
            }
        }
        
        // start code block
        template.append("{code}").append(code[0]).append("{code}");

        //  author
        template.append(i18nHelper.getText("git.diff.codereview.somebody.commented", author));

        // comment block
        template.append("\n");
        // The order is: the code up to the commented line, the author line, the quoted comment,
        // then the code after it, so the comment sits under the line it concerns.
        template.append("{quote}\n").append(comment).append("\n{quote}");

        // end code block
        if (!StringUtils.isBlank(code[1])) {
            // The trailing code block is left out when nothing follows the commented line.
            template.append(String.format("{code}%s{code}", code[1]));
        }
        
        // link to diff page
        template.append(String.format("\n\n(%s | %s)", diff, browse));
        return template.toString();
    }

    private void sendEmail(
            String titleTemplate, 
            String bodyTemplate, 
            ApplicationUser author, 
            ApplicationUser recipient, 
            String[] code,
            String diffLink, 
            String profileUrl, 
            String comment, 
            String fromBranch,
            String toBranch, 
            String filename, 
            String issueKey, 
            String issueLink, 
            String subtaskKey, 
            String subtaskLink) 
    {
        // These keys form the template context, and the keys the templates use must stay in step
        // with them.
        Map<String, Object> context = new HashMap<>();
        context.put("diffLink", diffLink);
        // code is a two-element array, or null when no excerpt could be built.
        context.put("codeBefore", null == code ? null : code[0]);
        context.put("codeAfter", null == code ? null : code[1]);
        context.put("author", author.getDisplayName());
        context.put("comment", comment);
        context.put("issueLink", issueLink);
        context.put("from", fromBranch);
        context.put("to", toBranch);
        context.put("issueKey", issueKey);
        context.put("profileUrl", profileUrl);
        context.put("filename", filename);
        context.put("subtaskKey", subtaskKey);
        context.put("subtaskLink", subtaskLink);
        // notifyWatchers passes the commit id as toBranch for commit and compare comments, so this
        // key holds the commit id there and the target branch name for pull requests.
        context.put("commitId", toBranch);
        try {
            // A failed send is logged per recipient and never reaches the comment operation.
            emailUtils.sendMail(recipient, titleTemplate, bodyTemplate, context, null);
        } catch(Exception ex) {
            log.error("Error while email sending", ex);
        }
    }

    @Override
    public List<CommentData> findCommentsByRevision(String revisionHash) {
        // While code comments are disabled, revision-based lookups return empty lists without
        // touching the DAO.
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledCodeComments())) {
            return Collections.emptyList();
        }
        return dao
                .listCommentsByCommitId(revisionHash)
                .stream()
                .map(COMMENT_TO_DATA)
                .collect(Collectors.toList());
    }
    
    @Override
    public List<CommentData> findCommentsByRevisions(Collection<String> gitCommitsIds) {
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledCodeComments())) {
            return Collections.emptyList();
        }
        return dao
                .listCommentsByCommitIds(gitCommitsIds)
                .stream()
                .map(COMMENT_TO_DATA)
                .collect(Collectors.toList());
    }
    
    @Override
    public List<CommentData> findCommentsByRevisionAndFile(String revisionHash, String filename) {
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledCodeComments())) {
            return Collections.emptyList();
        }
        return dao
                .listCommentsByFilenameAndCommitId(revisionHash, filename)
                .stream()
                .map(COMMENT_TO_DATA)
                .collect(Collectors.toList());
    }

    @Override
    public List<CommentData> findCommentsByPullRequest(PullRequestData request) {
        // Pull request comments are listed regardless of the code-comments switch.
        return findCommentsByPullRequest(request.getId());
    }
    
    @Override
    public List<CommentData> findCommentsByPullRequest(int pullRequestId) {
        return dao
                .listCommentsByPullRequest(pullRequestId)
                .stream()
                .map(COMMENT_TO_DATA)
                .collect(Collectors.toList());
    }
    
    @Override
    public List<CommentData> findCommentsByPullRequestAndFile(int pullRequestId, String filename) {
        return dao
                .listCommentsByFilenameAndPullRequest(pullRequestId, filename)
                .stream()
                .map(COMMENT_TO_DATA)
                .collect(Collectors.toList());
    }
    

    private PullRequestData getSingleDataFromItemsList(List<PullRequestEntryV2> entries) {
        // Turns the DAO's matches into at most one result: null when empty, otherwise the first
        // entry.
        if (entries.isEmpty()) {
            return null;
        } else {
            return PULL_REQUEST_TO_DATA.apply(entries.get(0));
        }
    }
    
    
    /**
     * Passed as the first constructor argument of the transient request built in
     * assertPossibilityToCreateRequest; that request is never stored.
     */
    private static final int ANY_ISSUE_ID = 7777;
    
    private Boolean isIssueInCodeReviewStatus(Issue issue) {
        // With no error list, no status objects are built; only the answer is used.
        return isIssueInCodeReviewStatus(issue, null);
    }
    
    private Boolean isIssueInCodeReviewStatus(String issueKey, List<OperationsStatusData> errors) {
        Issue issue = issueManager.getIssueObject(issueKey);
        // A missing issue counts as not in review status and is reported with the resolved-status
        // error for its key.
        if (null == issue && null != errors) {
            errors.add(OperationsStatusData.createImpossibleRequiredResolvedIssueStatus(issueKey));
        }
        
        return null != issue && isIssueInCodeReviewStatus(issue, errors);
    }
    
    private boolean isIssueInCodeReviewStatus(@Nonnull Issue issue, List<OperationsStatusData> errors) {
        
        // The current settings are read on every call; closeRequestsIfRequired reads them once
        // instead and calls the four-argument overload directly.
        final Boolean gsCodeReviewRequiresResolvedStatus = globalSettingsManager.getCodeReviewRequiredResolvedStatus();
        final Set<Integer> gsAcceptableCodeReviewStatuses = globalSettingsManager.getCodeReviewRequiredIssueStatusesIds();
        
        return isIssueInCodeReviewStatus(
                issue, 
                gsCodeReviewRequiresResolvedStatus, 
                gsAcceptableCodeReviewStatuses,
                errors);
    } 
    
    private boolean isIssueInCodeReviewStatus(
            @Nonnull Issue issue, 
            Boolean gsCodeReviewRequiresResolvedStatus, 
            Set<Integer> gsAcceptableCodeReviewStatuses,
            List<OperationsStatusData> errors) 
    { 
        boolean res;
        // There are two modes. When a resolved status is required, any resolution counts.
        // Otherwise the numeric status id must be in the accepted set; for example, with accepted
        // ids {3, 10001}, status "3" parses to 3 and passes.
        if(Boolean.TRUE.equals(gsCodeReviewRequiresResolvedStatus)) {
            res = (null != issue.getResolution());
            if (!res && errors != null) {
                errors.add(OperationsStatusData.createImpossibleRequiredResolvedIssueStatus(issue.getKey()));
            }
        } else {
            final String currentStatusStr = issue.getStatus().getId();
            // Status ids must be numeric strings, because they are compared against a set of
            // Integer values.
            final int currentStatus = Integer.parseInt(currentStatusStr);
            
            res = gsAcceptableCodeReviewStatuses.contains(currentStatus);
            if (!res && errors != null) {
                // Status names are looked up only on failure, and only when an error is wanted, to
                // build the message.
                final Set<String> gsAcceptableCodeReviewStatuseNames = getStatusesNames(gsAcceptableCodeReviewStatuses);
                errors.add(OperationsStatusData.createImpossibleRequiredStecificIssueStatus(
                        issue.getKey(), 
                        gsAcceptableCodeReviewStatuseNames));
                return res;
            }
        }
        
        return res;
    }
    
    private Set<String> getStatusesNames(Set<Integer> statusesIds) {
        final ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // Ids are compared as strings against all statuses visible to the current user; ids with
        // no matching status are left out of the names.
        final Collection<String> strStatusesIds = statusesIds.stream().map(Object::toString).collect(Collectors.toSet());
        final Collection<Status> allStatuses = statusService.getAllStatuses(currentUser).getReturnedValue();
        final Set<String> statusesNames = new HashSet<>();
        for (Status status: allStatuses) {
            if (strStatusesIds.contains(status.getId())) {
                statusesNames.add(status.getName());
            } 
        }
        return statusesNames;
    }
    
    /** 
     * Assert PullRequest creation rules to give some useful messages to the user 
     *
     * @throws ImpossiblePullRequestOperationsException if possibility to create pull request can not be satisfied
     */
    private void assertPossibilityToCreateRequest(long issueId, int repoId, String fromBranch, String toBranch) {
        final Issue issue = issueManager.getIssueObject(issueId);
        final String issueKey = (issue == null ? null : issue.getKey());
        final boolean isSubTask = issue != null && issue.isSubTask();
        
        // The transient request is built in CLOSED state so that
        // getOperationsStatus(PullRequestData) runs its full reopen checks rather than taking the
        // null answer it gives for OPEN requests. The same checks then serve for creation.
        final PullRequestData pullRequestForValidation = new PullRequestData(
                ANY_ISSUE_ID, 
                issueId, 
                issueKey, 
                isSubTask,
                repoId, 
                fromBranch, 
                toBranch, 
                PullRequestEntryV2.State.CLOSED, 
                null, 
                null);
        
        final OperationsStatusData validationRes = getOperationsStatus(pullRequestForValidation);
        // The CLOSED state keeps the result from being null. A null reason, as from
        // createPossible, means creation may go ahead; any other reason is thrown with its
        // translated message.
        if (validationRes.getReason() != null) {
            throw new ImpossiblePullRequestOperationsException(
                    validationRes.getReasonMsg(i18nHelper), 
                    validationRes);
        }
    }
    
}
