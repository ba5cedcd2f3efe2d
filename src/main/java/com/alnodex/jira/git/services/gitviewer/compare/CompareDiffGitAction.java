/*
 * Renders the file-diff tab of the compare view and supplies the DiffCommitsSupport data that the
 * diff view reads. When the inherited execution succeeds, it stores this tab as the user's
 * selected tab, finds the merge base of the specified and base commits, diffs from that merge base
 * to the specified commit, and caps the file list at 300 files. Review comments are loaded only
 * when a pull request is attached; otherwise an empty conversation map is used. getFiles,
 * getConversation and isEmptyDiff read the state that doExecute fills, so they depend on it having
 * run past the merge-base step.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.action.diff.DiffCommitsSupport;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.CommentData;
import com.alnodex.jira.git.services.comments.ConversationsMap;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

@SupportedMethods(RequestMethod.GET)
public class CompareDiffGitAction extends AbstractCompareGitAction implements DiffCommitsSupport {

    /**
     * default max files to render
     */
    private static final int MAX_FILES_TO_RENDER = 300;

    private static final String ALIAS = GitViewerTab.COMPARE_DIFF.getAlias();

    /**
     * Files changed from the merge base to the specified commit, at most MAX_FILES_TO_RENDER of
     * them; set only when doExecute finds a merge base.
     */
    private List<SourceFile> sourceFiles;
    /**
     * Built after the file list and read by getConversation.
     */
    private ConversationsMap conversationsMap;

    /**
     * Set when the file list was cut: for example, 350 changed files keep the first 300 and set
     * this flag.
     */
    private boolean truncated;

    @SuppressWarnings("ParameterNumber")
    public CompareDiffGitAction(PluginLicenseManager licenseManager,
                                MultipleGitRepositoryManager multipleGitRepositoryManager,
                                GitPluginIndexManager gitPluginIndexManager,
                                GitPluginPermissionManager gitPluginPermissionManager,
                                GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                TimeZoneManager timeZoneManager,
                                ChangesHelper changesHelper,
                                GitJiraUsersUtil gitJiraUsersUtil,
                                UserFrontendSettingsManager userFrontendSettingsManager,
                                UserRepoHistoryManager userRepoHistoryManager,
                                ReviewManager reviewManager,
                                FavouritesRepoManager favouritesRepoManager,
                                UserPatsManager userPatsManager,
                                RepositoryWatchManager repositoryWatchManager,
                                BuildProperties buildProperties,
                                PluginAccessor pluginAccessor,
                                IssueService issueService,
                                SearchService searchService,
                                GitKrakenUtils gitKrakenUtils,
                                I18nHelper i18n,
                                GlobalSettingsManager globalSettingsManager,
                                RevisionsIndexManager revisionsIndexManager) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginIndexManager, gitPluginPermissionManager, gitRepositoryPermissionManager, timeZoneManager, changesHelper, gitJiraUsersUtil, userFrontendSettingsManager, userRepoHistoryManager, reviewManager, favouritesRepoManager, userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, issueService, searchService, gitKrakenUtils, i18n, globalSettingsManager, revisionsIndexManager);
    }

    @Override
    @SuppressWarnings("unchecked")
    public String doExecute() throws Exception {
        String result = super.doExecute();
        if (SUCCESS.equals(result)) {
            SingleGitManager singleGitManager = getSingleGitManager();
            getUserFrontendSettingsManager()
                    .setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(), FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMPARE_DIFF.getId());
            // Diffs against the common ancestor rather than the base commit itself, so changes
            // made only on the base side do not appear.
            RevCommit mergeBase = singleGitManager.getMergeBase(getSpecifiedCommit().getName(), getBaseCommit().getName());
            // With no common ancestor there is nothing to diff; the flag is set and SUCCESS is
            // still returned, leaving sourceFiles and conversationsMap unset.
            if (null == mergeBase) {
                setHasMergeBase(false);
                return result;
            }
            sourceFiles = singleGitManager.getDiffsForRevisions(mergeBase.getName(), getSpecifiedCommit().getName()).getDiff();
            // subList keeps the first MAX_FILES_TO_RENDER entries in the order the diff returned
            // them.
            if (sourceFiles.size() > MAX_FILES_TO_RENDER) {
                sourceFiles = sourceFiles.subList(0, MAX_FILES_TO_RENDER);
                truncated = true;
            }
            // Built only after the diff succeeds, so no comments are fetched when there is no
            // merge base.
            conversationsMap = buildConversationMap();
        }
        return result;
    }

    @Override
    public List<SourceFile> getFiles() {
        return sourceFiles;
    }

    @Override
    public List<CommentData> getConversation(SourceFile file, CodeLine line, String commitId) {
        // Looks up the comments for one file line at one commit in the map that doExecute built.
        return conversationsMap.getConversation(file, line, commitId);
    }

    protected ConversationsMap buildConversationMap() {
        // Comments come from the attached pull request; without one, an empty map still lets
        // getConversation answer.
        if (getPullRequestData() != null) {
            Collection<CommentData> comments = reviewManager.findCommentsByPullRequest(getPullRequestData());
            return new ConversationsMap.Builder().build(comments);
        }
        return new ConversationsMap.BuilderEmpty().build();
    }

    @Override
    public int getCommitCount() {
        // Counts the commits from getDiffCommits between the base and specified commits by
        // iterating them; the count is not cached, so each call iterates afresh.
        return Iterables.size(getSingleGitManager().getDiffCommits(getBaseCommit(), getSpecifiedCommit()));
    }

    public String getFormattedCodeHtml(CodeLine codeLine) {
        return changesHelper.getFormattedCodeHtml(codeLine);
    }

    @Override
    public String getContentClass() {
        return "gp-compare-content-diff";
    }

    @Override
    public String getCurrentCommitId() {
        // The specified commit is the current side of the diff, and getPrevCommitId returns the
        // base commit as the previous side.
        return getSpecifiedCommit().getName();
    }

    @Override
    public String getPrevCommitId() {
        return getBaseCommit().getName();
    }

    @Override
    public boolean isGitViewerEnabled() {
        return getSingleGitManager().isGitViewerEnabled();
    }

    @Override
    public boolean getAllowComments() {
        // && binds tighter than ||, so comments are allowed either on an open pull request or
        // whenever code comments are enabled, even with no pull request.
        return getPullRequestData() != null
                && getPullRequestData().getState() == PullRequestEntryV2.State.OPEN
                || isEnabledCodeComments();
    }

    public boolean isTruncated() {
        return truncated;
    }

    @Override
    public boolean isEmptyDiff() {
        // Empty when the parent reports so or when the diff produced no files.
        return super.isEmptyDiff() || sourceFiles.isEmpty();
    }

    @Override
    protected String getCompareMode() {
        return ALIAS;
    }

}
