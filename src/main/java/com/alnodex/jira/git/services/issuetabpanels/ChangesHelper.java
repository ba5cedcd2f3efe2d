/*
 * Turns indexed commit records and Git diffs into the data shown in an issue's Git panels:
 * per-commit revision data and actions, repository headers, and change summaries with file, line,
 * developer and comment counts. Revision lists go from RevisionInfo entries through
 * RevisionDataBuilder into GitRevisionAction objects, filling in a commit's file list and writing
 * it back to the index when it is missing. Summaries walk the entries, diff each non-merge commit
 * into sets and maps supplied by the caller, then re-diff every touched file over the whole
 * interval so that only files with a non-empty net change are kept. Comment counts pass through
 * excludeOutdated, which drops review comments whose file was deleted or whose line changed
 * between the comment's commit and the current revision. The summary methods fill the caller's
 * collections and TotalInfo in place instead of returning results.
 */
package com.alnodex.jira.git.services.issuetabpanels;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.ao.dao.SmartCommitsDao;
import com.alnodex.jira.git.rest.BaseResource;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.CommentData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManagerImpl;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.issuetabpanels.changes.GitRevisionAction;
import com.alnodex.jira.git.services.issuetabpanels.changes.GitRevisionsAction;
import com.alnodex.jira.git.services.issuetabpanels.changes.RepositoryDataBuilder;
import com.alnodex.jira.git.services.issuetabpanels.changes.RepositoryDataWithCommits;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionDataBuilder;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.ChangeInterval;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.DeveloperInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.RepositoryInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.TotalInfo;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for the issue tab panels: builds revision data, actions and change summaries.
 *
 */
public class ChangesHelper {
    protected static final Logger log = LoggerFactory.getLogger(ChangesHelper.class);

    /**
     * Cap on files per commit handed to RevisionDataBuilder in the multi-commit list; the
     * single-commit path in buildGitRevisionData sets no cap.
     */
    public static final int MAX_FILES_PER_COMMIT = 4;

    /**
     * Resolves numeric repository ids to SingleGitManager instances; nearly every method here goes
     * through it before reading commits or diffs.
     */
    private final MultipleGitRepositoryManager gitRepositoryManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final CodeReviewDao codeReviewDao;
    private final ReviewManager reviewManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final UrlManager urlManager;
    private final TemplateRenderer templateRenderer;
    private final SoyTemplateRenderer soyRenderer;
    private final I18nHelper i18n;
    private final DateTimeFormatter dateTimeFormatter;
    private final SmartCommitsDao smartCommitsDao;
    private final GitKrakenUtils gitKrakenUtils;
    private final GlobalSettingsManager globalSettingsManager;
    private final BuildProperties buildProperties;

    /**
     * Orders revisions by ascending numeric repository id only, so two revisions from the same
     * repository compare as equal.
     */
    public static class RevisionDataComparator implements Comparator<RevisionData> {
        @Override
        public int compare(RevisionData revisionData, RevisionData revisionData2) {
            return (revisionData.getRepository().getRepoIdInt() -
                    revisionData2.getRepository().getRepoIdInt());
        }
    }

    /**
     * Only stores the collaborators; all of them stay fixed for the object's lifetime.
     */
    public ChangesHelper(MultipleGitRepositoryManager gitRepositoryManager,
            GitJiraUsersUtil gitJiraUsersUtil, CodeReviewDao codeReviewDao, ReviewManager reviewManager,
            GitPluginPermissionManager gitPluginPermissionManager, UrlManager urlManager, BuildProperties buildProperties,
            TemplateRenderer templateRenderer, SoyTemplateRenderer soyRenderer, I18nHelper i18n,
            DateTimeFormatter dateTimeFormatter, SmartCommitsDao smartCommitsDao, GitKrakenUtils gitKrakenUtils,
            GlobalSettingsManager globalSettingsManager) {
        this.gitRepositoryManager = gitRepositoryManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.codeReviewDao = codeReviewDao;
        this.reviewManager = reviewManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.urlManager = urlManager;
        this.buildProperties = buildProperties;
        this.templateRenderer = templateRenderer;
        this.soyRenderer = soyRenderer;
        this.i18n = i18n;
        this.dateTimeFormatter = dateTimeFormatter;
        this.smartCommitsDao = smartCommitsDao;
        this.gitKrakenUtils = gitKrakenUtils;
        this.globalSettingsManager = globalSettingsManager;
    }

    /**
     * Produces one HTML-safe code cell. HTML is escaped first, then each whitespace character
     * becomes a non-breaking space so indentation survives rendering. For example "a <b" becomes
     * "a&nbsp;&lt;b".
     */
    public String getFormattedCodeHtml(CodeLine codeLine) {
        // Escaping must come before the space replacement. Otherwise the "&" of each "&nbsp;"
        // would itself be escaped.
        String code = StringEscapeUtils.escapeHtml(codeLine.getCode());
        //replace whitespace in order to keep original formatting
        code = code.replaceAll("\\s", "&nbsp;");

        // An empty line would collapse to nothing in the table, so it still gets a single
        // non-breaking space.
        if (StringUtils.isEmpty(code)) {
            code = "&nbsp;";
        }

        return code;
    }

    /**
     * Prefers the index entry for the commit and falls back to building one from the repository.
     * It also fills in the file list when the index has none, reusing diffResult when the caller
     * already computed it.
     */
    public RevisionInfo getRevisionInfo(int repoId, String commitId, DiffResult diffResult, GitPluginIndexManager indexManager) throws Exception {
        RevisionInfo revisionInfo = null;

        try {
            // Index access is scoped to the current user; an IOException here is only logged, and
            // the repository fallback below takes over.
            revisionInfo = indexManager.getLogEntryByRepoAndRevision(repoId, commitId, gitPluginPermissionManager.getCurrentUser());
        } catch (IOException e) {
            log.warn("Can't get revision info from index. Trying to get from repo.", e);
        }

        SingleGitManager manager = gitRepositoryManager.getSingleGitManager(repoId);
        // The commit is always read from the repository, even when the index answered, because the
        // file-list step below needs its name and message.
        RevCommit commit = manager.getLogEntry(commitId);
        if (revisionInfo == null) {
            // A record built straight from the commit carries no branches, so they are computed
            // from the repository.
            revisionInfo = new RevisionInfo(repoId, commit);
            fillBranches(revisionInfo, manager);
        }

        // Files are computed lazily and stored back in the index with the shortened commit
        // message, so the next lookup returns them without diffing again.
        if(revisionInfo.getFiles() == null) {
            if(diffResult == null) {
                diffResult = manager.getDiffsForRevision(commit.name(), null);
            }
            List<FileInfo> files =  getFileInfos(repoId, diffResult.getDiff());
            revisionInfo.setFiles(files);
            indexManager.setFilesInfoForRevision(repoId, commit.name(), JGitUtils.getLimitedMessage(commit), files);
        }

        return revisionInfo;
    }

    /**
     * Builds the data for one revision on its own. The repository is always flagged as mapped, no
     * file cap is set, and comment counts are filled in when code comments are enabled.
     */
    public RevisionData buildGitRevisionData(RevisionInfo entry, MultipleGitRepositoryManager multipleGitRepositoryManager, UrlManager urlManager) {
        RepositoryDataBuilder repoDataBuilder = new RepositoryDataBuilder(multipleGitRepositoryManager);
        repoDataBuilder.setRepoInfo(entry.getRepositoryId(), true);

        RevisionDataBuilder revisionDataBuilder = new RevisionDataBuilder(multipleGitRepositoryManager, codeReviewDao, gitJiraUsersUtil, urlManager, gitKrakenUtils, smartCommitsDao);
        revisionDataBuilder.setRepositoryData(repoDataBuilder.build());
        revisionDataBuilder.setCommitInfo(entry.getCommit(), entry.getBranches(), entry.getFiles(), entry.getNotes(), entry.getChangePath());

        RevisionData revisionData = revisionDataBuilder.build();
        initCommentsCount(revisionData);

        return revisionData;
    }

    /**
     * Maps each diffed file to a FileInfo with add and delete flags and line counts. Any other
     * change type, such as a modify or rename, leaves both flags false. An empty input gives an
     * empty list.
     */
    public List<FileInfo> getFileInfos(int repoId, List<SourceFile> sourceFiles) {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (SourceFile file : sourceFiles) {
            FileInfo fileInfo = new FileInfo();
            DiffEntry.ChangeType changeType = file.getChangeType();
            fileInfo.setAdded(changeType == DiffEntry.ChangeType.ADD);
            fileInfo.setDeleted(changeType == DiffEntry.ChangeType.DELETE);
            fileInfo.setPath(file.getPath());
            fileInfo.setRepositoryId(repoId);
            // Line counts come from the file's hunks and are written into the FileInfo.
            DiffUtils.calculateLineCounts(file.getDiffs(), fileInfo);
            fileInfos.add(fileInfo);
        }

        return fileInfos;
    }

    /**
     * Diffs the commit against its default base and converts the result. Any failure is logged and
     * yields an empty list rather than an exception.
     */
    public List<FileInfo> getFileInfos(SingleGitManager repo, String commitName) {
        try {
            List<SourceFile> sourceFiles = repo.getDiffsForRevision(commitName, null).getDiff();
            return getFileInfos(repo.getId(), sourceFiles);
        } catch (Exception e) {
            log.error("Can't get list of files from revision", e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds revision data for a list of index entries. Returns an empty list for null or empty
     * input, and may write missing file lists back to the index as a side effect.
     */
    public List<RevisionData> buildGitRevisionsData(GitPluginIndexManager indexManager, List<RevisionInfo> logEntries, Set<SingleGitManager> mappingRepositories) throws IOException {
        if (logEntries == null || logEntries.isEmpty())
            return Collections.emptyList();
        List<RevisionData> revisionDataItems = new ArrayList<>(logEntries.size());
        // Both builders are created once and reused for every entry; each iteration sets
        // repository and commit data again before calling build.
        RepositoryDataBuilder repoDataBuilder = new RepositoryDataBuilder(gitRepositoryManager);
        RevisionDataBuilder revisionDataBuilder = new RevisionDataBuilder(gitRepositoryManager, codeReviewDao, gitJiraUsersUtil, urlManager, gitKrakenUtils, smartCommitsDao);
        revisionDataBuilder.setMaxFilesNumber(MAX_FILES_PER_COMMIT);

        for (RevisionInfo entry : logEntries) {
            // The repository counts as mapped only when it is in mappingRepositories; that flag is
            // passed to setRepoInfo for each entry.
            SingleGitManager repository = gitRepositoryManager.getSingleGitManager(entry.getRepositoryId());

            // Entries without a file list get one from a fresh diff, and it is persisted so later
            // loads skip the diff. A diff failure stores an empty list.
            if(entry.getFiles() == null) {
                entry.setFiles(getFileInfos(repository, entry.getRevisionName()));
                indexManager.setFilesInfoForRevision(entry.getRepositoryId(), entry.getRevisionName(), entry.getCommitMessage(), entry.getFiles());
            }

            //building RepositoryData object
            repoDataBuilder.setRepoInfo(repository.getId(), mappingRepositories.contains(repository));
            revisionDataBuilder.setRepositoryData(repoDataBuilder.build());

            //building RevisionData object
            revisionDataBuilder.setCommitInfo(entry.getCommit(), entry.getBranches(), entry.getFiles(), entry.getNotes(), entry.getChangePath());
            RevisionData revisionData = revisionDataBuilder.build();
            // Counts are attached to the built data's own FileInfo list, which may hold fewer
            // files than the entry because of the file cap.
            initCommentsCount(revisionData.getCommitId(), revisionData.getFiles());

            revisionDataItems.add(revisionData);
        }

        return revisionDataItems;
    }

    /**
     * Assembles the header data for one repository together with its commits and total count.
     */
    public RepositoryDataWithCommits buildGitRepositoryData(SingleGitManager repository, List<RevisionData> commits, Integer total) {
        WebLinkRenderer linkRenderer = repository.getLinkRenderer();
        Date lastIndexedDate = repository.getLastIndexedDate();

        // Each client link is null when that integration is switched off.
        final String gkRepositoryUrl = gitKrakenUtils.isGitKrakenEnabled() ? GitKrakenUtils.GK.getRepositoryLink(repository) : null;
        final String glRepositoryUrl = gitKrakenUtils.isGitLensEnabled() ? GitKrakenUtils.GL.getRepositoryLink(repository) : null;

        // A repository belonging to a tracked folder takes its integration type from the folder's
        // aggregated manager; otherwise, or when no manager is found for that id, it uses its own.
        GitManager aggregatedManager = (repository.getTrackedFolderId() != null ? gitRepositoryManager.getGitManager(repository.getTrackedFolderId()) : null);
        IntegrationType integrationType;
        if (aggregatedManager == null) {
            integrationType = repository.getIntegrationType();
        } else {
            integrationType = aggregatedManager.getIntegrationType();
        }

        return new RepositoryDataWithCommits(repository.getId(), repository.getGroup(),
                repository.getDisplayName(), repository.isHosted(), false, true,repository.isGitViewerEnabled(),
                repository.isSourcesDiffViewEnabled(), linkRenderer, lastIndexedDate,
                repository.getNonEmptyMainBranch(), integrationType, repository.getOrigin(), commits, total, gkRepositoryUrl, glRepositoryUrl);
    }

    private void initCommentsCount(RevisionData revisionData) {
        initCommentsCount(revisionData.getCommitId(), revisionData.getFiles());
    }

    /**
     * Sets each file's comment count to the number of review comments on that commit and path,
     * with one lookup per file.
     */
    private void initCommentsCount(String commitId, List<FileInfo> files) {
        // A null setting counts as disabled, and the counts are then left untouched.
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledCodeComments()))
            return;
        for (FileInfo file : files) {
            List<CommentData> comments = reviewManager.findCommentsByRevisionAndFile(commitId, file.getPath());
            file.setCommentsCount(comments.size());
        }
    }

    /**
     * Wraps each built revision in a GitRevisionAction. The formatter, the project and the
     * secure-mode flag are resolved once and shared by every action.
     */
    public List<IssueAction> buildGitRevisionActions(GitPluginIndexManager indexManager,
                                                     IssueTabPanelModuleDescriptor descriptor, List<RevisionInfo> logEntries, Issue issue,
                                                     Set<SingleGitManager> mappingRepositories) throws IOException {
        List<RevisionData> revisionDataItems = buildGitRevisionsData(indexManager, logEntries, mappingRepositories);
        // A null issue is allowed and gives a null project to the actions.
        Project project = issue == null ? null : issue.getProjectObject();
        List<IssueAction> actions = new ArrayList<>(revisionDataItems.size());
        // Dates are formatted for the logged-in user; a missing formatter is passed on as null.
        DateTimeFormatter dateTimeFormatterForUser = dateTimeFormatter == null ? null : dateTimeFormatter.forLoggedInUser();
        // A null secure-mode setting is treated as off.
        boolean secureMode = Boolean.TRUE.equals(globalSettingsManager.getSecureMode());
        for (RevisionData data : revisionDataItems) {
            actions.add(new GitRevisionAction(descriptor, templateRenderer, soyRenderer, i18n, dateTimeFormatterForUser,
                                    urlManager, data, secureMode, project, buildProperties));
        }

        return actions;
    }

    /**
     * Builds the single aggregated revisions action, with no commit data loaded at this point;
     * order and date go to the action as given.
     */
    public IssueAction buildGitRevisionsAction(IssueTabPanelModuleDescriptor descriptor, Issue issue, BaseResource.Order actionsOrder, Date date) {
        return new GitRevisionsAction(descriptor, templateRenderer, urlManager, issue,
                Boolean.TRUE.equals(globalSettingsManager.getSecureMode()),
                buildProperties, actionsOrder, date);
    }

    /**
     * Serializes projects to a JSON array in which each element has only the fields id, key and
     * name, using a mapper with escaping.
     */
    public String getProjectsJson(Collection<Project> projects) {
        try {
            ObjectMapper objectMapper = new ObjectMapperWithEscapes();
            SimpleModule module = new SimpleModule(this.getClass().getName() + ".dataJsonModule", new Version(0, 0, 0, null));
            // Replaces the default Project serialization, so no other Project properties reach the
            // JSON.
            module.addSerializer(Project.class, new JsonSerializer<Project>() {
                @Override
                public void serialize(Project value, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
                    jgen.writeStartObject();
                    jgen.writeNumberField("id", value.getId());
                    jgen.writeStringField("key", value.getKey());
                    jgen.writeStringField("name", value.getName());
                    jgen.writeEndObject();
                }
            });
            objectMapper.registerModule(module);
            return objectMapper.writeValueAsString(projects);
        } catch (Exception e) {
            log.error("Can't serialize count data to Json. ", e);
            // On failure the caller gets the exception text instead of JSON, so the result is not
            // always parseable.
            return e.toString();
        }
    }

    /**
     * Summary of a plain commit list: no pull request, and the change interval is widened from the
     * commits themselves.
     */
    public void buildSummary(List<RevisionInfo> logEntries,
                             Long projectId,
                             TotalInfo totalInfo, Map<String, DeveloperInfo> developers, Map<Integer,
            RepositoryInfo> repositories, List<FileInfo> filesFinallyModified) throws Exception {

        buildSummary(logEntries, projectId, null, totalInfo, developers, repositories, filesFinallyModified, false);
    }

    /**
     * Summarizes a precomputed diff, usually one range such as a pull request. Each source file
     * becomes one FileInfo whose range starts at mergeBase when given. The commit count and dates
     * come from the caller rather than from walking commits.
     */
    public void buildDiffSummary(Integer pullRequestId, final RevCommit mergeBase,final List<RevisionInfo> logEntries,
                                 TotalInfo totalInfo, RepositoryInfo repositoryInfo,List<FileInfo> filesFinallyModified,
                                 List<SourceFile> sourceFiles,
                                 boolean isDiffEnabled,
                                 final Date minCommitDate,
                                 final Date maxCommitDate) throws Exception {

        Set<String> filesAdded = new HashSet<>();
        Set<String> filesDeleted = new HashSet<>();
        Set<String> filesChanged = new HashSet<>();

        // Comments are collected before the loop so that each file costs one map lookup.
        Multimap<String, CommentData> commentsPerFile = getCommentsPerFile(pullRequestId, logEntries, sourceFiles);
        for (SourceFile sourceFile : sourceFiles) {
            // fixedChangeInterval is true here: the interval already on repositoryInfo is used as
            // is, and its first commit is not stepped back to its parent.
            FileInfo fileInfo = processFile(sourceFile, mergeBase, filesAdded, filesChanged, filesDeleted, repositoryInfo, totalInfo, isDiffEnabled, true);
            filesFinallyModified.add(fileInfo);
            Collection<CommentData> fileComments = commentsPerFile.get(fileInfo.getPath());
            if (fileComments != null && !fileComments.isEmpty()) {
                // The range map holds only this file's changed lines, which is enough because
                // excludeOutdated checks each comment against its own path.
                Map<String, List<Pair<Long,Long>>> filesRange = new HashMap<>();
                filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));
                Collection<CommentData> comments = excludeOutdated(fileComments, fileInfo.getLastCommit(), filesRange);
                fileInfo.setCommentsCount(comments.size());
            }
        }

        // Set sizes are used, so a path seen twice is counted once.
        totalInfo.setFilesAdded(filesAdded.size());
        totalInfo.setFilesChanged(filesChanged.size());
        totalInfo.setFilesDeleted(filesDeleted.size());
        totalInfo.setFirstCommitDate(minCommitDate);
        totalInfo.setLastCommitDate(maxCommitDate);
        totalInfo.setCommitCount(repositoryInfo.getCommitsNumber());
    }

    /**
     * Groups review comments by file path: per pull request and file when a pull request id is
     * given, otherwise every comment on any of the listed commits, keyed by the comment's file
     * name.
     */
    private Multimap<String, CommentData> getCommentsPerFile(Integer pullRequestId, List<RevisionInfo> logEntries, List<SourceFile> sourceFiles) {
        // HashMultimap keeps a single copy of an equal path and comment pair.
        Multimap<String, CommentData> commentsPerFile = HashMultimap.create();
        if (pullRequestId != null) {
            for (SourceFile sFile : sourceFiles) {
                commentsPerFile.putAll(sFile.getPath(), reviewManager.findCommentsByPullRequestAndFile(pullRequestId, sFile.getPath()));
            }
        } else {
            Collection<String> gitCommitsIds = logEntries.stream().map(RevisionInfo.GET_COMMIT_ID).collect(Collectors.toList());

            Collection<CommentData> comments = reviewManager.findCommentsByRevisions(gitCommitsIds);
            for (CommentData comment : comments) {
                commentsPerFile.put(comment.getFilename(), comment);
            }
        }
        return commentsPerFile;
    }

    /**
     * Builds the FileInfo for one diffed file, records its path in the matching added, changed or
     * deleted set, reads the line counts at both ends of the interval and adds the hunk counts to
     * both totalInfo and the file.
     */
    private FileInfo processFile(SourceFile sourceFile, RevCommit mergeBase, Collection<String> filesAdded, Collection<String> filesChanged, Collection<String> filesDeleted, RepositoryInfo repositoryInfo, TotalInfo totalInfo, boolean isDiffEnabled, boolean fixedChangeInterval) throws Exception {
        boolean isAdded = false;
        boolean isDeleted = false;

        // Added and modified files are recorded under the new name and deleted ones under the old
        // name.
        switch (sourceFile.getChangeType()) {
            case ADD:
                filesAdded.add(sourceFile.getNewName());
                isAdded = true;
                break;
            case MODIFY:
                filesChanged.add(sourceFile.getNewName());
                break;
            case DELETE:
                filesDeleted.add(sourceFile.getOldName());
                isDeleted = true;
                break;
            // Renames and copies land in no set and get neither flag.
            default:
                break;
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.setPath(sourceFile.getPath());
        fileInfo.setRepositoryId(repositoryInfo.getRepoId());
        fileInfo.setAdded(isAdded);
        fileInfo.setDeleted(isDeleted);
        fileInfo.setDiffEnabled(isDiffEnabled);
        SingleGitManager repository = gitRepositoryManager.getSingleGitManager(repositoryInfo.getRepoId());
        // The interval on repositoryInfo must already hold both commits, because nothing here sets
        // them.
        String firstCommitId = repositoryInfo.getChangeInterval().getFirstCommit().name();
        String lastCommitId = repositoryInfo.getChangeInterval().getLastCommit().name();
        // A merge base, when given, replaces the interval start, so the range covers everything
        // since the branches diverged.
        if (null != mergeBase)
            firstCommitId = mergeBase.name();
        // The stored ids are the unadjusted ones; buildSummary reads them back later and applies
        // its own parent adjustment.
        fileInfo.setFirstCommit(firstCommitId);
        fileInfo.setLastCommit(lastCommitId);

        // Without a fixed interval the first commit's own changes must be included, so the start
        // steps to its parent. For example, with first "a1" and last "b2" the range is
        // "a1^".."b2". With a fixed interval where first and last are both "a1", the check below
        // gives "a1^".."a1".
        if (!fixedChangeInterval)
            firstCommitId = firstCommitId + "^";
        // compare against the parent when both ends point to the same commit
        if (firstCommitId.equals(lastCommitId)) {
            firstCommitId = firstCommitId + "^";
        }

        // Line totals are read at the adjusted start and at the last commit.
        fileInfo.setBeginningLines(repository.getLinesCount(sourceFile.getPath(), firstCommitId));
        fileInfo.setEndingLines(repository.getLinesCount(sourceFile.getPath(), lastCommitId));
        DiffUtils.calculateLineCounts(sourceFile.getDiffs(), totalInfo, fileInfo);

        return fileInfo;
    }

    /**
     * Adds line counts per developer from each non-merge commit's own diff, creating developers on
     * first sight.
     */
    public void buildDevelopersSummary(List<RevisionInfo> logEntries,
                             Map<String, DeveloperInfo> developers) throws Exception {
        for (RevisionInfo revisionInfo : logEntries) {
            int repoId = revisionInfo.getRepositoryId();
            SingleGitManager repository = gitRepositoryManager.getSingleGitManager(repoId);

            RevCommit commit = revisionInfo.getCommit();

            // Merge commits are skipped, so their combined changes are not counted for anyone.
            if (commit.getParentCount() > 1) {
                continue;
            }

            List<SourceFile> sourceFiles = repository.getDiffsForRevision(commit.name(), null).getDiff();
            DeveloperInfo developerInfo = processDeveloper(developers, commit);
            for (SourceFile sourceFile : sourceFiles) {
                DiffUtils.calculateLineCounts(sourceFile.getDiffs(), developerInfo);
            }
        }
    }

    /**
     * Builds the full summary in two passes. The first pass walks the commits, grows
     * per-repository intervals, records dates and developers, and gathers one FileInfo per
     * repository and path. The second pass diffs each path over the whole interval, keeps only
     * those with a net change, and counts pull-request comments when an id is given.
     */
    public void buildSummary(List<RevisionInfo> logEntries,
                             Long projectId,
                             Integer pullRequestId,
                             TotalInfo totalInfo, Map<String, DeveloperInfo> developers, Map<Integer,
                                     RepositoryInfo> repositories, List<FileInfo> filesFinallyModified, boolean fixedChangeInterval) throws Exception {

        Set<String> filesAdded = new HashSet<>();
        Set<String> filesDeleted = new HashSet<>();
        Set<String> filesChanged = new HashSet<>();

        // Keys are "repoId:path" strings, so the files come out in string order: "12:a.txt" sorts
        // before "3:a.txt".
        Map<String, FileInfo> files = new TreeMap<>();

        Date minCommitDate = null;
        Date maxCommitDate = null;

        int commitCount = 0;

        // Diff viewing is enabled only for repositories mapped to the project.
        Set<GitManager> mappedRepositories = new HashSet<>(gitRepositoryManager.getMappingRepositoriesForProject(projectId, false));
        for (RevisionInfo revisionInfo : logEntries) {
            Integer repoId = revisionInfo.getRepositoryId();
            SingleGitManager repository = gitRepositoryManager.getSingleGitManager(repoId);

            boolean isDiffEnabled = mappedRepositories.contains(repository);
            // Merge commits are counted here, before the skip below, so the commit count and the
            // date range include them.
            commitCount++;
            FileInfo fileInfo;

            RevCommit commit = revisionInfo.getCommit();
            RepositoryInfo repoInfo;
            ChangeInterval changeInterval;

            // A repository seen before, or one the caller put into the map, is reused and its
            // commit count goes up by one; a new one starts at one commit with an empty interval.
            if (repositories.containsKey(repoId)) {
                repoInfo = repositories.get(repoId);
                changeInterval = repoInfo.getChangeInterval();
                repoInfo.setCommitsNumber(repoInfo.getCommitsNumber() + 1);
            } else {
                changeInterval = new ChangeInterval();
                repoInfo = new RepositoryInfo();
                repoInfo.setRepoId(repoId);
                repoInfo.setChangeInterval(changeInterval);
                repoInfo.setCommitsNumber(1);
                repoInfo.setIndexing(false);
                repositories.put(repoId, repoInfo);
            }

            // With a fixed interval the caller's interval must already be complete, because this
            // step is skipped and processFile needs both commits.
            if (!fixedChangeInterval)
                changeInterval.mayBeSetAsFirstOrLastCommit(commit);

            Date commitDate = getCommitDate(commit);
            if (minCommitDate == null || commitDate.before(minCommitDate)) {
                minCommitDate = commitDate;
            }

            if (maxCommitDate == null || commitDate.after(maxCommitDate)) {
                maxCommitDate = commitDate;
            }

            // Merges add no files, lines or developers.
            if (commit.getParentCount() > 1) {
                continue;

            }

            List<SourceFile> sourceFiles = repository.getDiffsForRevision(commit.name(), null).getDiff();
            DeveloperInfo developerInfo = processDeveloper(developers, commit);
            for (SourceFile sourceFile : sourceFiles) {
                // Each commit's file diff also adds line counts to totalInfo straight away.
                fileInfo = processFile(sourceFile, null, filesAdded, filesChanged, filesDeleted, repoInfo, totalInfo, isDiffEnabled, false);
                // Including the repository id keeps equal paths in different repositories apart.
                String key = repoId + ":" + sourceFile.getPath();
                if (!files.containsKey(key)) {
                    files.put(key, fileInfo);
                } else {
                    // On a repeat path only the added and deleted flags are OR-ed in. Commits,
                    // line totals and every other field stay as first recorded.
                    FileInfo fileInfoExisting = files.get(key);
                    fileInfoExisting.setAdded(fileInfo.isAdded() || fileInfoExisting.isAdded());
                    fileInfoExisting.setDeleted(fileInfo.isDeleted() || fileInfoExisting.isDeleted());
                }

                DiffUtils.calculateLineCounts(sourceFile.getDiffs(), developerInfo);
            }
        }

        // With no entries nothing is written to totalInfo or to the repository map.
        if (commitCount == 0) {
            return;
        }

        //get comments counts and fix file modified
        for (FileInfo fileInfo : files.values()) {
            // Second pass: for each path, compares the recorded first and last commits to decide
            // whether anything changed in the end.
            Integer repoId = fileInfo.getRepositoryId();
            String path = fileInfo.getPath();
            SingleGitManager repository = gitRepositoryManager.getSingleGitManager(repoId);

            String firstCommitId = fileInfo.getFirstCommit();
            String lastCommitId = fileInfo.getLastCommit();
            // The merge base of the two recorded commits, when one exists, becomes the start.
            RevCommit mergeBase = repository.getMergeBase(firstCommitId, lastCommitId);
            if (null != mergeBase)
                firstCommitId = mergeBase.name();

            // Same parent-step rule as in processFile, so both passes compare matching ranges.
            if (!fixedChangeInterval)
                firstCommitId = firstCommitId + "^";
            if (firstCommitId.equals(lastCommitId)) {
                firstCommitId = firstCommitId + "^";
            }
            // Only this path is diffed across the whole range.
            List<SourceFile> sourceFiles = repository.getDiffsForRevisionsAndFile(firstCommitId, lastCommitId, path).getDiff();
            Map<String, List<Pair<Long,Long>>> filesRange = new HashMap<>();

            // Files with a net change get their final hunk counts added and are kept. With a pull
            // request id their line ranges are recorded for the comment filter.
            if (wasModified(sourceFiles)) {
                for (SourceFile sourceFile : sourceFiles) {
                    if (null != pullRequestId)
                        filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));
                    DiffUtils.calculateLineCounts(sourceFile.getDiffs(), totalInfo, fileInfo);
                }

                filesFinallyModified.add(fileInfo);
            } else {
                // A file whose changes cancel out, such as one edited and then reverted, is
                // dropped from all three sets, so it is not counted as added, changed or deleted.
                filesAdded.remove(fileInfo.getPath());
                filesChanged.remove(fileInfo.getPath());
                filesDeleted.remove(fileInfo.getPath());
            }


            // Comments are counted only in pull-request mode; a file with no net change has an
            // empty range map here.
            if (null != pullRequestId) {
                Collection<CommentData> comments = excludeOutdated(reviewManager.findCommentsByPullRequestAndFile(pullRequestId,
                        fileInfo.getPath()), fileInfo.getLastCommit(), filesRange);
                fileInfo.setCommentsCount(comments.size());
            }
        }

        //fill additional info for repositories
        for (RepositoryInfo repoInfo : repositories.values()) {
            // Every repository in the map, including any the caller put in beforehand, gets its
            // display name and last indexed date.
            SingleGitManager repository = gitRepositoryManager.getSingleGitManager(repoInfo.getRepoId());
            repoInfo.setDisplayName(repository.getDisplayName());
            repoInfo.setLastIndexedDate(repository.getLastIndexedDate());
        }

        totalInfo.setFilesAdded(filesAdded.size());
        totalInfo.setFilesChanged(filesChanged.size());
        totalInfo.setFilesDeleted(filesDeleted.size());
        totalInfo.setFirstCommitDate(minCommitDate);
        totalInfo.setLastCommitDate(maxCommitDate);
        totalInfo.setCommitCount(commitCount);
    }

    /**
     * Returns the developer entry for the commit's author, creating and storing it on first sight.
     */
    private DeveloperInfo processDeveloper(Map<String, DeveloperInfo> developers, RevCommit commit) {
        DeveloperInfo developerInfo;
        // Entries are keyed by the author's display name, so two authors with the same name share
        // one entry.
        String developer = commit.getAuthorIdent().getName();
        if (developers.containsKey(developer)) {
            developerInfo = developers.get(developer);
        } else {
            developerInfo = new DeveloperInfo();
            developerInfo.setDeveloperName(developer);
            // The Jira user lookup runs only once per name; identity and profile link are set only
            // when a user is found.
            ApplicationUser user = gitJiraUsersUtil.findJiraUserByRevision(commit);
            developerInfo.setIsJiraUser(null != user);
            if (null != user) {
                developerInfo.setIdentity(user.getName());
                developerInfo.setProfileUrl(gitJiraUsersUtil.getUserProfileUrl(user));
            }

            developers.put(developer, developerInfo);
        }
        return developerInfo;
    }

    /**
     * Fills totals for a code review: line counts from each non-merge commit, then the number of
     * current pull-request comments over the base-to-current diff, then the commit count.
     */
    public void buildCodeReviewTabData(List<RevisionInfo> logEntries,
                                       Integer pullRequestId,
                                       String baseRevision,
                                       String currentRevision,
                                       TotalInfo totalInfo) throws Exception {
        int commitCount = 0;
        Integer repoId = null;
        for (RevisionInfo revisionInfo : logEntries) {
            // After the loop this holds the last entry's repository, which is the one used for the
            // range diff below.
            repoId = revisionInfo.getRepositoryId();
            SingleGitManager repository = gitRepositoryManager.getSingleGitManager(repoId);
            // Merges are counted even though their lines are not.
            commitCount++;
            RevCommit commit = revisionInfo.getCommit();
            if (commit.getParentCount() > 1) {
                continue;
            }

            List<SourceFile> sourceFiles = repository.getDiffsForRevision(commit.name(), null).getDiff();
            // Commits whose diff has no hunks add no lines.
            if (wasModified(sourceFiles)) {
                for (SourceFile sourceFile : sourceFiles) {
                    DiffUtils.calculateLineCounts(sourceFile.getDiffs(), totalInfo);
                }
            }
        }

        // With no entries the comment and commit counts are left unset.
        if (commitCount == 0) {
            return;
        }

        SingleGitManager repository = gitRepositoryManager.getSingleGitManager(repoId);
        Map<String, List<Pair<Long,Long>>> filesRange = new HashMap<>();
        // A null path diffs every file between the two revisions.
        List<SourceFile> sourceFiles = repository.getDiffsForRevisionsAndFile(baseRevision, currentRevision, null).getDiff();
        collectRange(sourceFiles, filesRange);
        // The comment count covers only comments that still apply at currentRevision.
        totalInfo.setCommentCount(excludeOutdated(reviewManager.findCommentsByPullRequest(pullRequestId),
                currentRevision, filesRange).size());
        totalInfo.setCommitCount(commitCount);
    }

    @VisibleForTesting
    public void collectRange(List<SourceFile> sourceFiles, Map<String, List<Pair<Long, Long>>> filesRange) {
        if (wasModified(sourceFiles)) {
            for (SourceFile sourceFile : sourceFiles) {
                filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));
            }
        }
    }

    //comment can be :
    //  outdated - it is on removed file.
    //  outdated - its line was changed or removed up to the current revision.
    public Collection<CommentData> excludeOutdated(Collection<CommentData> comments, final String currentRevision,
                                                   final Map<String, List<Pair<Long,Long>>> filesRange) {
        // Keeps the comments that still apply at currentRevision. It re-diffs the comment's file
        // from the comment's own commit, shifts the comment's new line number past added or
        // deleted lines, and drops it if its file was deleted, its line changed or its final
        // position is outside the recorded ranges.
        return comments.stream().filter(comment -> {
            // A null current revision keeps every comment unfiltered.
            if (null != currentRevision) {
                try {
                    // The original line number is captured first because the checks below change
                    // the comment's new line number while they walk.
                    Long initCommentNewLineNumber = comment.getNewLineNumber();
                    SingleGitManager repository = gitRepositoryManager.getSingleGitManager(comment.getRepoId());
                    // This re-diffs per comment, one call for each comment.
                    List<SourceFile> files = repository.getDiffsForRevisionsAndFile(comment.getCommitId(),
                            currentRevision, comment.getFilename()).getDiff();

                    for (SourceFile file : files) {
                        if (comment.getFilename().equals(file.getPath())) {
                            // A comment on a file deleted by currentRevision is dropped.
                            if (file.getChangeType() == DiffEntry.ChangeType.DELETE) {
                                return false;
                            }

                            // A path with no entry in filesRange makes the containment check below
                            // throw, and the catch then drops the comment.
                            List<Pair<Long,Long>> lineNumbers = filesRange.get(file.getPath());

                            List<CodeDiff> diffs = file.getDiffs();
                            for (CodeDiff diff : diffs) {
                                // Hunks come in file order, so once both line numbers are above a
                                // hunk's start no later hunk can affect this comment.
                                if ((comment.getOldLineNumber() < diff.getbStartLine() && comment.getNewLineNumber() < diff.getbStartLine())) {
                                    break;
                                }
                                List<SoftReference<CodeLine>> lines = diff.getLines();
                                for (SoftReference<CodeLine> lineRef : lines) {
                                    // Lines whose soft reference has been cleared are skipped.
                                    CodeLine line = lineRef.get();
                                    if (null != line) {
                                        // A missing line number on either side is treated as 0.
                                        Long lineNo = null != line.getLineNo() ? line.getLineNo().longValue() : 0L;
                                        Long lineNoNew = null != line.getLineNoNew() ? line.getLineNoNew().longValue() : 0L;
                                        // A deleted line at the comment's original position means
                                        // the commented line itself was removed.
                                        if (line.getType() == CodeLine.CodeLineType.DELETE && lineNo.equals(initCommentNewLineNumber)) {
                                            return false;
                                        } else if (line.getType() == CodeLine.CodeLineType.ADD && lineNoNew <= comment.getNewLineNumber()) {
                                            comment.setNewLineNumber(comment.getNewLineNumber() != 0 ?
                                                    comment.getNewLineNumber() + 1 : comment.getNewLineNumber());
                                            continue;
                                        } else if (line.getType() == CodeLine.CodeLineType.DELETE && lineNo <  initCommentNewLineNumber) {
                                            // A deleted line above the original position pulls the
                                            // comment up by one, so the example above goes back to
                                            // 10 after one deletion higher up.
                                            comment.setNewLineNumber(comment.getNewLineNumber() != 0 ?
                                                    comment.getNewLineNumber() - 1 : comment.getNewLineNumber());
                                            continue;
                                        } else if (lineNo.equals(comment.getOldLineNumber()) &&
                                                lineNoNew.equals(comment.getNewLineNumber()) && line.getType() != CodeLine.CodeLineType.CONTEXT) {
                                            // A non-context line at exactly the comment's old and
                                            // new positions counts as a change to the commented
                                            // line.
                                            return false;
                                        }
                                    }
                                }
                            }
                            // After shifting, the old and new pair must match an entry in the
                            // file's range list, or the comment is dropped.
                            if ( !lineNumbers.contains(new ImmutablePair<>(comment.getOldLineNumber(), comment.getNewLineNumber()))) {
                                return false;
                            }
                            break;
                        }
                    }
                    // A comment with no line on either side is dropped, including when its file
                    // had no diff at all.
                    if (comment.getOldLineNumber() <= 0 && comment.getNewLineNumber() <= 0) {
                        return false;
                    }
                } catch (Exception ex) {
                    // Any failure while diffing or checking drops the comment, never the whole
                    // result.
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    public static Date getCommitDate(RevCommit revision) {
        // JGit gives commit time in seconds. Multiplying by 1000L keeps the product in long
        // arithmetic, since 2,000,000,000 seconds times 1000 would overflow an int.
        return new Date(revision.getCommitTime() * 1000L);
    }

    /**
     * True as soon as one file has at least one hunk; an empty list gives false.
     */
    private boolean wasModified (List<SourceFile> sourceFiles) {
        for (SourceFile sourceFile : sourceFiles) {
            if (!sourceFile.getDiffs().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the branches of a record built straight from a commit. When isChild holds for the
     * commit and the main branch tip, only the main branch is added. Otherwise every persisted
     * branch containing the commit is added.
     */
    private void fillBranches(RevisionInfo info, SingleGitManager singleGitManager) throws IOException {
        String master = singleGitManager.getNonEmptyMainBranch();
        RevCommit masterCommit = singleGitManager.getLogEntryByBranch(master);
        if (singleGitManager.isChild(info.getCommit().name(), masterCommit.name())) {
            info.addBranch(master);
        } else {
            // The repository pointer is closed by try-with-resources even if resolving or the
            // branch search throws.
            try(SingleGitManagerImpl.JGitRepositorySmartPtr repositoryPtr = singleGitManager.getJGitRepository()) {
                ObjectId commitObj = repositoryPtr.getRawJGitRepository().resolve(info.getCommit().name());
                // Matching branches are appended directly to the record's own branch collection.
                singleGitManager.getBranchContains(commitObj, singleGitManager.getPersistedBranches(), info.getBranches());
            }
        }
    }
}
