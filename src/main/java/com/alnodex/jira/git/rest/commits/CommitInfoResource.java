/*
 * Serves JSON about the commits of one git repository under the /commit-info path. Each endpoint
 * first passes the repository id to permissionManager, which returns the SingleGitManager used for
 * the rest of the request. The endpoint then checks its revision parameters and resolves them to
 * RevCommit objects. Each commit is turned into a CommitInfo by createCommitInfo, which gathers
 * the review comment count, smart commit result, notes from the revisions index, author, first
 * linked issue summary and optional GitKraken/GitLens links. Failures are built by
 * prepareException as localized CommitInfoParameterValueException instances carrying an HTTP
 * status, and /commits also reads and can store a per-user page limit.
 */
package com.alnodex.jira.git.rest.commits;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.ao.dao.SmartCommitsDao;
import com.alnodex.jira.git.ao.model.SCRegistration;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.params.CommitInfoParameterValueException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.RepositoryIsNotActiveException;
import com.alnodex.jira.git.rest.PaginatedResponse;
import com.alnodex.jira.git.rest.UserSettings;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.smartcommits.SmartCommitsUtil;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnodex.jira.git.services.users.frontendsettings.FrontendKey.GITVIEWER_PAGE_COMMITS__LIMIT;
import static com.alnodex.jira.git.services.users.frontendsettings.FrontendKey.GITVIEWER_PAGE_COMMITS__LIMIT_MAX_VALUE;
import static com.alnodex.jira.git.utils.GitKrakenUtils.GK;
import static com.alnodex.jira.git.utils.GitKrakenUtils.GL;
import static java.lang.Boolean.TRUE;

@Path("/commit-info")
public class CommitInfoResource {

    private static final Logger log = LoggerFactory.getLogger(CommitInfoResource.class);

    /**
     * Used only to pass to buildGitRevisionData in getFullCommit and to look a repository up again
     * by id in getCommitsCount; the other endpoints use the manager returned by the permission
     * check.
     */
    private final MultipleGitRepositoryManager manager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final IssueManager issueManager;
    private final CodeReviewDao codeReviewDao;
    private final ChangesHelper changesHelper;
    private final GitPluginIndexManager gitPluginIndexManager;
    /**
     * Source of the git notes attached to each CommitInfo.
     */
    private final RevisionsIndexManager revisionsIndexManager;
    private final SmartCommitsDao smartCommitsDao;
    private final UrlManager urlManager;
    private final GitKrakenUtils gitKrakenUtils;
    private final GitPluginPermissionManager permissionManager;
    private final UserFrontendSettingsManager userFrontendSettingsManager;
    /**
     * Resolves the message keys passed to prepareException into localized text.
     */
    private final I18nHelper i18nHelper;

    public CommitInfoResource(MultipleGitRepositoryManager manager, GitJiraUsersUtil gitJiraUsersUtil,
                              IssueManager issueManager, CodeReviewDao codeReviewDao, ChangesHelper changesHelper,
                              GitPluginIndexManager gitPluginIndexManager, RevisionsIndexManager revisionsIndexManager,
                              SmartCommitsDao smartCommitsDao, UrlManager urlManager,
                              GitPluginPermissionManager permissionManager,
                              UserFrontendSettingsManager userFrontendSettingsManager,
                              GitKrakenUtils gitKrakenUtils, I18nHelper i18nHelper) {
        this.manager = manager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.issueManager = issueManager;
        this.codeReviewDao = codeReviewDao;
        this.changesHelper = changesHelper;
        this.gitPluginIndexManager = gitPluginIndexManager;
        this.revisionsIndexManager = revisionsIndexManager;
        this.smartCommitsDao = smartCommitsDao;
        this.urlManager = urlManager;
        this.gitKrakenUtils = gitKrakenUtils;
        this.permissionManager = permissionManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Returns one commit. The diff permission check runs before the revision is validated, so a
     * caller without access gets the permission failure even for a blank revision.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommitInfo(@QueryParam("repoId") int repoId,
                                  @QueryParam("revision") String revision)
            throws Exception {

        final SingleGitManager singleGitManager = permissionManager.checkDiffPermissions(repoId);

        Map<String, Object> response = new HashMap<>();

        // isBlank rejects null, empty and whitespace-only values; with repoId=5 and no revision
        // the REST-parameter part reads "repoId=5; revision=null".
        if (StringUtils.isBlank(revision)) {
            throw prepareException(Response.Status.BAD_REQUEST, "git.error.empty.revision",
                    String.format("%s=%d; %s=%s", "repoId", repoId, "revision", revision));
        }

        // The map is discarded if an exception is thrown below, so "success" only reaches the
        // client together with a commit.
        response.put("success", "true");
        RevCommit commit = getCommit(singleGitManager, revision);
        // getCommit returns the repository's log entry directly, and a null result is reported as
        // 404, with the revision also passed as an argument to the localized text.
        if (commit == null) {
            throw prepareException(Response.Status.NOT_FOUND, "git.error.revision.not.found",
                    String.format("%s=%d; %s=%s", "repoId", repoId, "revision", revision), revision);
        }

        CommitInfo commitInfo = createCommitInfo(singleGitManager, commit,
                gitKrakenUtils.isGitKrakenEnabled(), gitKrakenUtils.isGitLensEnabled());

        response.put("commit", commitInfo);
        response.put("isGitViewerEnabled", singleGitManager.isGitViewerEnabled());
        response.put("gkEnabled", gitKrakenUtils.isGitKrakenEnabled());
        response.put("glEnabled", gitKrakenUtils.isGitLensEnabled());
        return Response.ok(response).build();
    }

    /**
     * Returns the commits between two revisions, optionally limited to a path, in the reverse of
     * the order the repository returns them.
     */
    @GET
    @Path("/range")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRangeCommitInfo(@QueryParam("repoId") int repoId,
                                       @QueryParam("revisionA") String revisionA,
                                       @QueryParam("revisionB") String revisionB,
                                       @QueryParam("path") String path)
            throws Exception {

        final SingleGitManager singleGitManager = permissionManager.checkDiffPermissions(repoId);

        Map<String, Object> response = new HashMap<>();

        if (StringUtils.isBlank(revisionA) || StringUtils.isBlank(revisionB)) {
            throw prepareException(Response.Status.BAD_REQUEST, "git.error.empty.revision.range",
                    getRangeExceptionMessage(repoId, revisionA, revisionB, path));
        }

        response.put("success", "true");
        // Both ends must resolve; if either is null the whole request is answered with 404 using
        // the range message.
        RevCommit from = getCommit(singleGitManager, revisionA);
        RevCommit to = getCommit(singleGitManager, revisionB);
        if (from == null || to == null) {
            throw prepareException(Response.Status.NOT_FOUND, "git.error.revision.not.found.range",
                    getRangeExceptionMessage(repoId, revisionA, revisionB, path));
        }
        response.put("commits", getCommits(singleGitManager, from, to, path));
        response.put("isGitViewerEnabled", singleGitManager.isGitViewerEnabled());
        response.put("gkEnabled", gitKrakenUtils.isGitKrakenEnabled());
        response.put("glEnabled", gitKrakenUtils.isGitLensEnabled());
        return Response.ok(response).build();
    }

    /**
     * Pages through history starting at one revision. This endpoint needs only read permission,
     * not diff permission. Missing skipCount or showCount query parameters arrive as 0 because
     * they are primitive ints.
     */
    @GET
    @Path("/from")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommitsInfoFrom(@QueryParam("repoId") int repoId, @QueryParam("revision") String revision,
                                       @QueryParam("path") String path, @QueryParam("skipCount") int skipCount,
                                       @QueryParam("showCount") int showCount)
            throws Exception {

        final SingleGitManager singleGitManager = permissionManager.checkReadPermissions(repoId);

        Map<String, Object> response = new HashMap<>();

        if (StringUtils.isBlank(revision)) {
            throw prepareException(Response.Status.BAD_REQUEST, "git.error.empty.revision.range",
                    String.format("%s=%d; %s=%s; %s=%s; %s=%d; %s=%d", "repoId", repoId, "revision", revision,
                            "path", path, "skip", skipCount, "count", showCount));
        }

        response.put("success", "true");
        RevCommit from = getCommit(singleGitManager, revision);
        if (from == null) {
            throw prepareException(Response.Status.NOT_FOUND, "git.error.revision.not.found.range",
                    String.format("%s=%d; %s=%s; %s=%s; %s=%d; %s=%d", "repoId", repoId, "revision", revision,
                            "path", path, "skip", skipCount, "count", showCount));
        }

        // skipCount and showCount are handed to the repository, so paging happens there rather
        // than in memory.
        response.put("commits", getCommits(singleGitManager, from, path, skipCount, showCount));
        response.put("gkEnabled", gitKrakenUtils.isGitKrakenEnabled());
        response.put("glEnabled", gitKrakenUtils.isGitLensEnabled());
        return Response.ok(response).build();
    }

    /**
     * Returns only the number of commits reachable from the revision for the given path, using
     * read permission.
     */
    @GET
    @Path("/commits-count")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommitsCount(@QueryParam("repoId") int repoId, @QueryParam("revision") String revision,
                                    @QueryParam("path") String path) throws Exception {

        final SingleGitManager singleGitManager = permissionManager.checkReadPermissions(repoId);

        final Map<String, Object> response = new HashMap<>();

        if (StringUtils.isBlank(revision)) {
            throw prepareException(Response.Status.BAD_REQUEST, "git.error.empty.revision.range",
                    String.format("%s=%d; %s=%s; %s=%s", "repoId", repoId, "revision", revision,
                            "path", path));
        }

        response.put("success", "true");
        final RevCommit from = getCommit(singleGitManager, revision);
        if (from == null) {
            throw prepareException(Response.Status.NOT_FOUND, "git.error.revision.not.found.range",
                    String.format("%s=%d; %s=%s; %s=%s", "repoId", repoId, "revision", revision,
                            "path", path));
        }

        // The count is computed by looking the repository up again by id, not from
        // singleGitManager.
        response.put("commitsCount", getCommitsCount(repoId, from, path));
        return Response.ok(response).build();
    }

    /**
     * Returns one page of the changed files of a commit. Only diff permission is checked here; the
     * revision string goes straight to changesHelper without a blank check.
     */
    @GET
    @Path("/files")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFullCommit(@QueryParam("repoId") int repoId, @QueryParam("revision") String revision,
                                  @QueryParam("skip") int skip, @QueryParam("count") int count) throws Exception {

        permissionManager.checkDiffPermissions(repoId);

        final RevisionInfo revisionInfo = changesHelper.getRevisionInfo(repoId, revision, null, gitPluginIndexManager);

        final RevisionData commitData = changesHelper.buildGitRevisionData(revisionInfo, manager, urlManager);

        List<FileInfo> files = commitData.getFiles();
        List<String> externalFilesUrls = commitData.getExternalFilesUrls();

        // Page bounds are clamped to the file count: with 10 files, skip=8 and count=5 give
        // subList(8, 10), two files; skip=12 gives subList(10, 10), an empty page.
        final int size = files.size();

        Map<String, Object> response = new HashMap<>();

        response.put("success", "true");
        response.put("files", files.subList(Math.min(skip, size), Math.min(skip + count, size)));
        // The URL list is sliced with the same bounds, computed from the file list size, unless it
        // is empty, in which case it is returned as is.
        response.put("externalFilesUrls", externalFilesUrls.isEmpty() ? externalFilesUrls :
                externalFilesUrls.subList(Math.min(skip, size), Math.min(skip + count, size)));
        return Response.ok(response).build();
    }

    /**
     * Git viewer commit list. Checks run in this order: read permission, git viewer enabled,
     * repository active and not disabled, start commit resolved, limit range; only then is the log
     * read.
     */
    @GET
    @Path("/commits")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommitsInfo(@QueryParam("repoId") final int repoId,
                                   @QueryParam("branchName") final String branchName,
                                   @QueryParam("tagName") final String tagName,
                                   @QueryParam("commitId") final String commitId,
                                   @QueryParam("path") final String path,
                                   @QueryParam("offset") @DefaultValue("0") final Integer offset,
                                   @QueryParam("limit") final Integer limit,
                                   @QueryParam("saveLimit") final Boolean saveLimit) {

        SingleGitManager repository = permissionManager.checkReadPermissions(repoId);

        // проверяем, можно ли смотреть дерево файлов проекта
        if (!TRUE.equals(repository.isGitViewerEnabled())) {
            throw new AccessDeniedException();
        }

        // репозиторий не активирован или отключён
        if (!repository.isActive() || TRUE.equals(repository.isDisabled())) {
            throw new RepositoryIsNotActiveException();
        }

        // An explicit branch wins over a tag, and a tag over a commit id; with none given the main
        // branch is used.
        RevCommit commit = getRevCommit(repository, branchName, tagName, commitId);
        if (commit == null) {
            throw new WrongParameterValueException("git.errors.validation.commit.not.found", Integer.toString(repoId),
                    branchName, tagName, commitId);
        }

        // без limit берётся сохранённое значение пользователя
        if (limit != null && !NumberValidationUtil
                .isInRange(limit, 0, GITVIEWER_PAGE_COMMITS__LIMIT_MAX_VALUE)) {
            // The range check only applies when limit is supplied; a null limit skips it and falls
            // back to the stored setting.
            throw new WrongParameterValueException("git.error.range.value.param", "limit", 0,
                    GITVIEWER_PAGE_COMMITS__LIMIT_MAX_VALUE);
        }

        // The resulting settings always hold the effective limit, either the requested one or the
        // stored one.
        UserSettings userSettings = getUserSettings(limit);
        Collection<CommitInfo> commits = new ArrayList<>();

        // No skip or count is passed, so paging is done in memory below and the size of this
        // collection is the total reported to the client.
        Collection<RevCommit> revCommits = repository.getLogEntriesByFilePath(commit, path, null, null);

        // The two flags are read once per request instead of once per commit.
        boolean gitKrakenEnabled = gitKrakenUtils.isGitKrakenEnabled();
        boolean gitLensEnabled = gitKrakenUtils.isGitLensEnabled();
        // Example: with 45 commits, offset=20 and limit=10, commits at positions 20 to 29 are
        // returned and the total stays 45.
        revCommits.stream()
                .skip(offset)
                .limit(userSettings.getLimit())
                .forEach(revCommit ->
                        commits.add(createCommitInfo(repository, revCommit, gitKrakenEnabled, gitLensEnabled)));

        // Only an explicit saveLimit=true stores the effective limit; a missing parameter arrives
        // as null and stores nothing.
        if (TRUE.equals(saveLimit)) {
            storeUserSettings(userSettings);
        }

        // The total passed here is the full history size for the path, not the size of the
        // returned page.
        return Response.ok(
                new PaginatedResponse(
                        true,
                        revCommits.size(),
                        offset,
                        null,
                        "commits",
                        commits,
                        null)
        ).build();
    }

    /**
     * Yields null for a null commit so callers can pass an unresolved commit through.
     */
    private AuthorInfo getAuthorInfo(RevCommit revCommit) {
        return revCommit != null ? gitJiraUsersUtil.getAuthorDataByRevision(revCommit) : null;
    }

    /**
     * Callers treat a null result as "revision not found" and answer 404.
     */
    private RevCommit getCommit(SingleGitManager repository, String revision) {
        return repository.getLogEntry(revision);
    }

    /**
     * Range variant. The repository returns null for a range it cannot walk, which becomes a 404.
     * The message formats the RevCommit objects with %s, not the revision strings the client sent.
     */
    private List<CommitInfo> getCommits(SingleGitManager repository, RevCommit from, RevCommit to, String filePath)
            throws Exception {
        List<CommitInfo> commitInfos = new LinkedList<>();
        final Collection<RevCommit> revCommits = repository.getLogEntriesByFilePath(from, to, filePath);
        if (revCommits == null) {
            throw prepareException(Response.Status.NOT_FOUND, "git.error.revision.not.found.range",
                    String.format("%s=%d; %s=%s; %s=%s; %s=%s", "repoId", repository.getId(),
                            "revisionA", from, "revisionB", to, "path", filePath));
        }

        boolean gitKrakenEnabled = gitKrakenUtils.isGitKrakenEnabled();
        boolean gitLensEnabled = gitKrakenUtils.isGitLensEnabled();

        for (RevCommit revCommit : revCommits) {
            commitInfos.add(createCommitInfo(repository, revCommit, gitKrakenEnabled, gitLensEnabled));
        }
        // Lists.reverse returns a reversed view of the linked list, not a copy.
        return Lists.reverse(commitInfos);
    }

    /**
     * Paged variant: the repository applies skipCount and showCount, and the order it returns is
     * kept unchanged.
     */
    private List<CommitInfo> getCommits(SingleGitManager repository, RevCommit from, String path, int skipCount,
                                        int showCount) {

        final List<CommitInfo> commitInfos = new ArrayList<>();
        final Collection<RevCommit> revCommits = repository.getLogEntriesByFilePath(from, path, skipCount, showCount);

        boolean gitKrakenEnabled = gitKrakenUtils.isGitKrakenEnabled();
        boolean gitLensEnabled = gitKrakenUtils.isGitLensEnabled();

        for (RevCommit revCommit : revCommits) {
            commitInfos.add(createCommitInfo(repository, revCommit, gitKrakenEnabled, gitLensEnabled));
        }
        return commitInfos;
    }

    /**
     * Builds the DTO for one commit. The review comment count and smart commit lookup are both
     * keyed by the commit's SHA name, and the smart commit also by its commit time.
     */
    private CommitInfo createCommitInfo(SingleGitManager repository, RevCommit revCommit,
                                        boolean gitKrakenEnabled, boolean gitLensEnabled) {

        int commentsCount = codeReviewDao.listCommentsByCommitId(revCommit.name()).size();
        SCRegistration smartCommit = smartCommitsDao.getSmartCommit(revCommit.name(),
                revCommit.getCommitTime());
        // getCommitTime is in seconds; multiplying by the long literal 1000L avoids int overflow,
        // since 1,500,000,000 s is 1,500,000,000,000 ms, far above Integer.MAX_VALUE.
        return new CommitInfo(repository.getId(), revCommit,
                gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(revCommit.getCommitTime() * 1000L)),
                getAuthorInfo(revCommit), getCommitNoteInfos(repository, revCommit),
                getIssueSummary(revCommit).orElse(null),
                commentsCount,
                SmartCommitsUtil.getSmartCommitResultForView(repository, smartCommit),
                gitKrakenEnabled ? GK.getCommitLink(repository, revCommit.name()) : null, gitKrakenEnabled,
                gitLensEnabled ? GL.getCommitLink(repository, revCommit.name()) : null, gitLensEnabled);
    }

    /**
     * Converts indexed notes into CommitNoteInfo objects, copying id, namespace, content, short
     * namespace and linked HTML.
     */
    private List<CommitNoteInfo> getCommitNoteInfos(SingleGitManager repository, RevCommit revCommit) {
        try {
            return revisionsIndexManager.getNotes(repository.getId(), revCommit.name()).stream()
                    .map(n -> new CommitNoteInfo(n.getNoteId(), n.getNamespace(), n.getContent(),
                            n.getShortNoteNamespace(), n.getLinkedNoteHtml()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // An IOException is logged and produces an empty note list, so a failing notes index
            // does not fail the whole commit response.
            log.error("Can't obtain Notes from lucene for commit {} in the {} repository.",
                    revCommit, LogUtils.getStdRepoLogString(repository));
            return Collections.emptyList();
        }
    }

    /**
     * Counts the entire history for the path by passing null skip and count and taking the
     * collection size.
     */
    private int getCommitsCount(int repoId, RevCommit from, String path) {
        final SingleGitManager repository = manager.getSingleGitManager(repoId);
        final Collection<RevCommit> revCommits = repository.getLogEntriesByFilePath(from, path, null, null);
        return revCommits.size();
    }

    /**
     * A summary is only looked up when the commit can be matched to a Jira user; otherwise the
     * result is empty.
     */
    private Optional<String> getIssueSummary(RevCommit revCommit) {
        if (null == gitJiraUsersUtil.findJiraUserByRevision(revCommit)) {
            return Optional.empty();
        }
        // Only the first issue key in the limited message is used. If getIssueObject returns null,
        // Optional.map turns the result into empty, and createCommitInfo stores null.
        return JiraUtilsImpl
                .getFirstIssueKey(JGitUtils.getLimitedMessage(revCommit))
                .map(issueManager::getIssueObject)
                .map(Issue::getSummary);
    }

    /**
     * Returns rather than throws, so callers write "throw prepareException(...)" and the compiler
     * sees the branch end. The message reads like "<localized text>. REST-Parameters: {repoId=5;
     * revision=null}".
     */
    private Exception prepareException(Response.Status status, String messageKey, String restParametersString,
                                       String... messageArguments) {
        return new CommitInfoParameterValueException(String.format("%s. REST-Parameters: {%s}",
                i18nHelper.getText(messageKey, messageArguments), restParametersString), status);
    }

    /**
     * Example: repoId=3, revisionA="a1", revisionB=null, path="src" gives "repoId=3; revisionA=a1;
     * revisionB=null; path=src".
     */
    private String getRangeExceptionMessage(int repoId, String revisionA, String revisionB, String path) {
        return String.format("repoId=%d; revisionA=%s; revisionB=%s; path=%s", repoId, revisionA, revisionB, path);
    }

    /**
     * The stored value is parsed before firstNonNull runs, so the setting is read and parsed even
     * when an explicit limit is given, and the explicit limit still takes priority.
     */
    private UserSettings getUserSettings(Integer limit) {
        String storedLimit = userFrontendSettingsManager.getFrontendSettings(permissionManager.getCurrentUser(),
                GITVIEWER_PAGE_COMMITS__LIMIT);
        Integer limitRestoredIfNull = ObjectUtils.firstNonNull(limit, Integer.parseInt(storedLimit));
        return new UserSettings(null, null, limitRestoredIfNull);
    }

    /**
     * Persists the effective limit as a string under the same key that getUserSettings reads.
     */
    private void storeUserSettings(UserSettings userSettings) {
        userFrontendSettingsManager.setFrontendSettings(permissionManager.getCurrentUser(),
                GITVIEWER_PAGE_COMMITS__LIMIT, userSettings.getLimit().toString());
    }

    private RevCommit getRevCommit(SingleGitManager repository, String branchName, String tagName,
                                   String commitId) {
        // With all three selectors blank, the commit at the repository's non-empty main branch is
        // used.
        if (StringUtils.isBlank(branchName) && StringUtils.isBlank(tagName) && StringUtils.isBlank(commitId)) {
            return repository.getLogEntryByBranch(repository.getNonEmptyMainBranch());
        }

        // Example: branchName="dev" with tagName="v1" resolves the branch; the tag and commit id
        // are ignored.
        if (StringUtils.isNotBlank(branchName)) {
            return repository.getLogEntryByBranch(branchName);
        }

        if (StringUtils.isNotBlank(tagName)) {
            return repository.getLogEntryByTag(tagName);
        }

        // Reached only when branchName and tagName are both blank and commitId is not blank.
        return repository.getLogEntry(commitId);
    }
}
