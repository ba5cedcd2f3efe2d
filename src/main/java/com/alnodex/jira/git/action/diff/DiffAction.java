/*
 * Serves a GET-only Jira page that shows a source diff for one revision, a revision pair, a pull
 * request, or a single file when path is set. doValidation turns repoId into a SingleGitManager.
 * doExecute then lets handlePullRequest replace the repository and revisions from a pull request,
 * checks permissions, the active flag and the sources-diff setting, and enforces the changed-line
 * limit. After that it loads comment conversations and hands rendering to the parent action. The
 * diff is computed once by lazyFilesInitializer and shared by getFiles, the line check and
 * buildConversationMap, and the merge base is cached in mergeBaseRevision.
 */
package com.alnodex.jira.git.action.diff;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SimpleLineCounts;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.exceptions.internal.InactiveRepositoryException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.CommentData;
import com.alnodex.jira.git.services.comments.ConversationsMap;
import com.alnodex.jira.git.services.comments.OperationsStatusData;
import com.alnodex.jira.git.services.comments.PullRequestData;
import com.alnodex.jira.git.services.comments.PullRequestInfoData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.diff.ErrorDiffResult;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

@SupportedMethods(RequestMethod.GET)
public class DiffAction extends GitActionSupport implements DiffCommitsSupport {

    public static final long MAX_DIFF_SIZE = 1000000;
    /**
     * Upper bound on added plus deleted plus changed lines, summed over all non-binary files of
     * the diff; doExecute returns ERROR above it.
     */
    public static final int LINE_COUNT_LIMIT = 20000;
    /**
     * Per-file limit on total lines, applied only in getDiffsForFile through
     * supposeExternalLibrary.
     */
    public static final int MAX_LINES_IN_A_FILE_DIFF = 1500;
    /**
     * Threshold on average size per line; for example, a size of 600000 over 1000 lines gives 600,
     * which exceeds 500, so the file is treated as minified.
     */
    private static final int MINIFIED_LIBRARY_ZIP_FACTOR = 500;

    private String revisionA;
    private String revisionB;
    /**
     * Single commit to show; when set it takes precedence over revisionB in getCurrentCommitId.
     */
    private String revision;
    private String repoId;
    /**
     * A null path selects the whole-revision diff in lazyFilesInitializer, and a non-null path
     * selects the single-file diff.
     */
    private String path;
    private Integer pullRequestId;

    private final ReviewManager reviewManager;
    private final ChangesHelper changesHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final UrlManager urlManager;
    private SingleGitManager singleGitManager;
    /**
     * Null until calculateMergeBase runs; after that it holds a commit name, a commit name with
     * "^", or the NONE_MERGE_BASE sentinel.
     */
    private String mergeBaseRevision;

    private boolean isGitViewerEnabled;
    private boolean isSourcesDiffViewEnabled;
    /**
     * Set in doExecute only after every check passes; getConversation reads it.
     */
    private ConversationsMap conversationsMap;

    private Collection<Project> projects;

    private PullRequestInfoData pullRequestInfoData;
    private PullRequestData pullRequestData;

    /**
     * Sentinel kept in mergeBaseRevision when the two revisions share no ancestor, so callers can
     * return empty results instead of diffing.
     */
    private final static String NONE_MERGE_BASE = "none merge base was found";


    /**
     * Computes the diff on the first get() and returns the same DiffResult afterwards; path and
     * the revision fields are read at that moment, so they must be final by then.
     */
    private final LazyInitializer<DiffResult> lazyFilesInitializer = new LazyInitializer<DiffResult>() {

        @Override
        protected DiffResult initialize() {
            try {
                return path == null ? getDiffsForRevision() : getDiffsForFile();
            } catch (Exception e) {
                // initialize cannot throw checked exceptions here, so runtime exceptions are
                // rethrown unchanged and others are wrapped.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(e);
            }
        }
    };


    public DiffAction(final PluginLicenseManager licenseManager, final MultipleGitRepositoryManager manager,
            final GitPluginPermissionManager gitPluginPermissionManager,
            final GitRepositoryPermissionManager gitRepositoryPermissionManager, final ReviewManager reviewManager,
            final ChangesHelper changesHelper, final BuildProperties buildProperties, final PluginAccessor pluginAccessor,
            final GlobalSettingsManager globalSettingsManager, final UrlManager urlManager) {

        super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties,
                pluginAccessor);
        this.reviewManager = reviewManager;
        this.changesHelper = changesHelper;
        this.globalSettingsManager = globalSettingsManager;
        this.urlManager = urlManager;
    }

    @VisibleForTesting
    protected void setSingleGitManager(final SingleGitManager singleGitManager) {
        this.singleGitManager = singleGitManager;
    }

    @Override
    protected void doValidation() {
        super.doValidation();

        // Check repoId parameter was passed
        if (getRepoId() == null) {
            addErrorMessage(getText("git.error.missing.required.param", "repoId"), ErrorCollection.Reason.VALIDATION_FAILED);
            return;
        }
        // Validate value
        try {
            Integer.parseInt(repoId);
        } catch (NumberFormatException ex) {
            // The raw parameter is HTML-escaped because it is echoed back inside the page's error
            // message.
            addErrorMessage(getText("git.error.invalid.repository.id", StringEscapeUtils.escapeHtml(repoId)),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return;
        }
        try {
            // Stored for doExecute; this lookup fails with GitManagersAreNotLoadedException while
            // repositories are not yet loaded.
            singleGitManager = getMultipleRepoManager().getSingleGitManager(Integer.parseInt(repoId));
        } catch (GitManagersAreNotLoadedException ex) {
            addErrorMessage(ex.getMessage() + " " + ex.getAdvice());
            return;
        }
    }

    @Override
    public String doExecute() throws Exception {
        // Runs first because a pull request replaces singleGitManager, repoId and the revisions
        // that the permission checks and diff loading below depend on.
        if (!handlePullRequest()) {
            return ERROR;
        }

        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();

        // Check repository permissions
        if (!gitRepositoryPermissionManager.checkSingleRepositoryPermissionForAUser(singleGitManager, currentUser)
                || !gitPluginPermissionManager.hasReadAccessByRepository(singleGitManager.getId(), currentUser)) {
            addErrorMessage(getText("git.error.access.denied.advice"), ErrorCollection.Reason.VALIDATION_FAILED);
            return ERROR;
        }

        // isDisabled is compared with Boolean.TRUE, so a null value counts as not disabled.
        if (singleGitManager.isActive() && !Boolean.TRUE.equals(singleGitManager.isDisabled())) {

            isSourcesDiffViewEnabled = singleGitManager.isSourcesDiffViewEnabled();
            if (!Boolean.TRUE.equals(isSourcesDiffViewEnabled)) {
                addErrorMessage(getText("git.error.sources.diff.view.disabled"));
                return ERROR;
            }

            // One totalInfo accumulates counts across all files; getFiles triggers the lazy diff
            // load here, and binary files contribute nothing.
            HasLineCounts totalInfo = new SimpleLineCounts();
                for (SourceFile sourceFile : getFiles()) {
                    if (!sourceFile.isBinary()) {
                        DiffUtils.calculateLineCounts(sourceFile.getDiffs(), new HasLineCounts[]{totalInfo});
                    }
                }

            long totalChangedLines = totalInfo.getLinesAdded() + totalInfo.getLinesDeleted() + totalInfo.getLinesChanged();
            // Example: 15000 added, 4000 deleted and 2000 changed make 21000, which is over 20000,
            // so the existing messages are replaced by the single limit error.
            if (totalChangedLines > LINE_COUNT_LIMIT) {
                setErrorMessages(
                        Collections.singletonList(getText("git.error.diff.lines.count.too.large", LINE_COUNT_LIMIT)));
                return ERROR;
            }

            isGitViewerEnabled = singleGitManager.isGitViewerEnabled();
            // Built after the limit check, so comments are only looked up for diffs that will be
            // rendered.
            conversationsMap = buildConversationMap();

            return super.doExecute();
        } else {
            addErrorMessage(getText("git.error.repository.is.not.active"));
            return ERROR;
        }
    }

    public int getFileLinesCount(final String path) {
        // Counts lines of the given file at getCurrentCommitId in the repository named by repoId;
        // the parameter shadows the path field.
        return super.getFileLinesCount(Integer.parseInt(getRepoId()), getCurrentCommitId(), path);
    }

    @Override
    public List<CommentData> getConversation(final SourceFile file, final CodeLine codeLine, final String commitId) {
        return conversationsMap.getConversation(file, codeLine, commitId);
    }

    @Override
    public String getPrevCommitId() {
        // Always null, because this view has no separate previous commit.
        return null;
    }

    @Override
    public String getCurrentCommitId() {
        // After handlePullRequest, revision is null, so the pull request's target head in
        // revisionB is used.
        return revision != null ? revision : revisionB;
    }

    @Override
    public boolean isGitViewerEnabled() {
        return isGitViewerEnabled;
    }

    @Override
    public boolean isSourcesDiffViewEnabled() {
        return isSourcesDiffViewEnabled;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(final String revision) {
        this.revision = revision;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(final String repoId) {
        this.repoId = repoId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    @Override
    public List<SourceFile> getFiles() throws Exception {
        // The first call computes the diff; later calls return the same file list.
        return lazyFilesInitializer.get().getDiff();
    }

    /**
     * Return projects, current user has read access for.
     * The result is cached in the action object.
     *
     * @return list of projects
     */
    public Collection<Project> getProjects() {
        if (projects == null) {
            projects = getGitPluginPermissionManager().getProjectsWithReadAccess(gitPluginPermissionManager.getCurrentUser());
        }
        return projects;
    }

    @HtmlSafe
    public String getProjectsJson() {
        return changesHelper.getProjectsJson(getProjects());
    }

    @Override
    public boolean getAllowComments() {
        // && binds tighter than ||, so comments are allowed for an open pull request, or in any
        // case when code comments are enabled globally.
        return pullRequestData != null && pullRequestData.getState() == PullRequestEntryV2.State.OPEN
                || globalSettingsManager.getEnabledCodeComments();
    }

    public String getFormattedCodeHtml(final CodeLine codeLine) {
        return changesHelper.getFormattedCodeHtml(codeLine);
    }

    public String getShortFormattedCodeHtml(final CodeLine codeLine) {
        final String code = StringEscapeUtils.escapeHtml(codeLine.getCode());
        // Empty or null code becomes a single space so the rendered row is not empty.
        return StringUtils.isEmpty(code) ? " " : code;
    }

    public String getRevisionA() {
        return revisionA;
    }

    public void setRevisionA(final String revisionA) {
        this.revisionA = revisionA;
    }

    public String getRevisionB() {
        return revisionB;
    }

    public void setRevisionB(final String revisionB) {
        this.revisionB = revisionB;
    }

    public Integer getPullRequestId() {
        return pullRequestId;
    }

    public void setPullRequestId(final Integer pullRequestId) {
        this.pullRequestId = pullRequestId;
    }

    public PullRequestInfoData getPullRequestInfoData() {
        // Built lazily and only once pullRequestData has been set by handlePullRequest; without a
        // pull request this stays null.
        if (null == pullRequestInfoData && null != pullRequestData) {
            OperationsStatusData statusData = reviewManager.getOperationsStatus(pullRequestData);
            pullRequestInfoData = new PullRequestInfoData(pullRequestData, statusData, null);
        }

        return pullRequestInfoData;
    }

    @HtmlSafe
    public String getPullRequestInfoJson() {
        return getObjectJson(getPullRequestInfoData());
    }

    protected ConversationsMap buildConversationMap() throws ConcurrentException, IOException {
        Collection<CommentData> comments = Collections.emptyList();
        // The comment source is chosen in order: pull request, then single revision, then the
        // commit range from the merge base to revisionB; otherwise comments stay empty.
        if (pullRequestData != null || globalSettingsManager.getEnabledCodeComments()) {
            if (pullRequestData != null) {
                comments = reviewManager.findCommentsByPullRequest(pullRequestData);
            } else if (revision != null) {
                comments = reviewManager.findCommentsByRevision(revision);
            } else if (StringUtils.isNotEmpty(getRevisionA()) && StringUtils.isNotEmpty(getRevisionB())
                    && singleGitManager != null) {

                calculateMergeBase();
                if (NONE_MERGE_BASE.equals(mergeBaseRevision)) {
                    comments = Collections.emptyList();
                } else {
                    try {
                        // Commits from the merge base to revisionB; their ids are used to look up
                        // comments made on any of them.
                        Collection<RevCommit> gitCommits =
                                singleGitManager.getLogEntries(null, mergeBaseRevision,
                                        revisionB);
                        Collection<String> gitCommitsIds =
                                gitCommits.stream().map(AnyObjectId::name).collect(Collectors.toList());
                        comments = reviewManager.findCommentsByRevisions(gitCommitsIds);
                    } catch (InactiveRepositoryException ex) {
                        // Can be thrown only if repo is disabled/inactive which is verified previously
                        comments = Collections.emptyList();
                    }
                }
            }
        }
        // With no comments, an empty map is returned and the diff ranges are never computed.
        if (comments.isEmpty()) {
            return new ConversationsMap.BuilderEmpty().build();
        } else {
            // Maps each file path to the line ranges covered by its diff hunks, which
            // excludeOutdated uses together with revisionB to drop comments that no longer apply.
            Map<String, List<Pair<Long, Long>>> filesRange = new HashMap<>();
            List<SourceFile> sourceFiles = getDiffResult().getDiff();
            for (SourceFile sourceFile : sourceFiles) {
                filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));
            }
            return new ConversationsMap.Builder().build(changesHelper.excludeOutdated(comments, revisionB, filesRange));
        }
    }

    private DiffResult getDiffsForRevision() throws Exception {
        // Whole-revision diff; an empty revision yields an ErrorDiffResult with the empty-revision
        // message instead of a git call.
        if (StringUtils.isNotEmpty(getRevision())) {
            return getMultipleRepoManager()
                    .getSingleGitManager(Integer.parseInt(repoId)).getDiffsForRevision(revision, null);
        } else {
            return new ErrorDiffResult(true, 0, Collections.emptyList(),
                    getText("git.error.empty.revision"));
        }
    }

    public DiffResult getDiffsForFile() throws Exception {
        DiffResult result;

        // A revision pair takes priority over a single revision, and the diff runs from the merge
        // base to revisionB for this path only.
        if (StringUtils.isNotEmpty(getRevisionA()) && StringUtils.isNotEmpty(getRevisionB())) {

            calculateMergeBase();
            if (NONE_MERGE_BASE.equals(mergeBaseRevision)) {
                // Revisions with no common ancestor give an empty diff without an error message.
                return new DiffResult(true, 0, Collections.emptyList());
            } else {
                result = singleGitManager.getDiffsForRevisionsAndFile(mergeBaseRevision, revisionB, path);
            }

        } else if (StringUtils.isNotEmpty(getRevision())) {
            result = singleGitManager.getDiffsForFile(revision, path, null);
        } else {
            return new ErrorDiffResult(true, 0, Collections.emptyList(), getText("git.error.empty.revision"));
        }

        // A file that looks minified or exceeds MAX_LINES_IN_A_FILE_DIFF keeps its diff content
        // but is wrapped in an ErrorDiffResult that links to the global settings.
        if (supposeMinifiedLibrary(result) || supposeExternalLibrary(result, MAX_LINES_IN_A_FILE_DIFF)) {
            return new ErrorDiffResult(true, result.getSize(), result.getDiff(),
                    getText("git.error.diff.too.low.setting.value", "Max lines in a diff",
                            urlManager.getGlobalSettingsLink()));
        }
        return result;
    }

    private void calculateMergeBase() throws IOException {
        // Requires the manager set by doValidation or handlePullRequest.
        if (singleGitManager == null) {
            throw new OperationException("Git manager is null");
        }

        // A cached value, including the sentinel, is reused, so the merge base is computed at most
        // once per action.
        if (mergeBaseRevision != null) {
            return;
        }

        if (StringUtils.isNotEmpty(getRevisionA()) && StringUtils.isNotEmpty(getRevisionB())) {
            RevCommit mergeBase = singleGitManager.getMergeBase(revisionB, revisionA);

            if (null == mergeBase) {
                mergeBaseRevision = NONE_MERGE_BASE;
                return;
            }

            String base = mergeBase.name();

            // If revisionB itself is the merge base, take its parent commit instead
            if (base.equals(revisionB)) {
                // "^" is git revision syntax for the first parent; without it the range from base
                // to revisionB would be empty.
                base = base + "^";
            }

            mergeBaseRevision = base;
        }
    }

    private DiffResult getDiffResult() throws ConcurrentException {
        return lazyFilesInitializer.get();
    }

    private static boolean supposeMinifiedLibrary(final DiffResult diffResult) {
        // A zero line count returns false before the division, so no division by zero can occur.
        return diffResult.getTotalLinesCount() != 0 &&
                MINIFIED_LIBRARY_ZIP_FACTOR < diffResult.getSize() / diffResult.getTotalLinesCount();
    }

    private static boolean supposeExternalLibrary(final DiffResult diffResult, final Integer maxLinesFileInDiff) {
        // For example, a file diff totalling 1600 lines exceeds 1500 and returns true.
        return maxLinesFileInDiff < diffResult.getTotalLinesCount();
    }

    private boolean handlePullRequest() throws IOException {
        // Returning true lets doExecute continue with the request's own repoId and revisions.
        if (pullRequestId == null) {
            // No pull-request ID, skip processing as nothing to handle
            return true;
        }

        PullRequestData pullRequest = reviewManager.getRequestById(pullRequestId);
        if (pullRequest == null) {
            // Returning false makes doExecute stop with ERROR.
            log.warn(String.format("PullRequest does not exist, pullRequestId=%d", pullRequestId));
            addErrorMessage(getText("git.error.diff.pull.request.does.not.exist", pullRequestId));
            return false;
        }

        // The repository comes from the pull request, not from the repoId request parameter.
        SingleGitManager repo = multipleRepoManager.getSingleGitManager(pullRequest.getRepoId());
        RevCommit base = repo.getLogEntryByBranch(pullRequest.getFromRef());
        RevCommit compare = repo.getLogEntryByBranch(pullRequest.getToRef());
        // The merge base of the toRef head and the fromRef head becomes revisionA, and the toRef
        // head becomes revisionB.
        RevCommit mergeBase = repo.getMergeBase(compare.getName(), base.getName());

        // Set fields for the Action
        singleGitManager = repo;
        // repoId is overwritten so that getDiffsForRevision and getFileLinesCount use the pull
        // request's repository.
        setRepoId(Long.toString(repo.getId()));
        // With no merge base, revisionA is null, so diff loading falls through to the
        // empty-revision error result.
        setRevisionA(null == mergeBase ? null : mergeBase.getName());
        setRevisionB(compare.getName());
        // revision is cleared so that getCurrentCommitId returns revisionB and diff loading uses
        // the revision pair.
        setRevision(null);

        // Set fields for the template
        pullRequestData = pullRequest;
        return true;
    }

    public UrlManager getUrlManager() {
        return urlManager;
    }
}
