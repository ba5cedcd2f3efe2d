/*
 * Serves a GET page showing a single commit. Once the base class's doExecute returns "success",
 * this doExecute loads the commit's diff, builds its revision data and its review conversations,
 * and finds the previous commit id, storing each in a field. The view then reads them through
 * getters such as getFiles, isTruncated, getCommitData, getConversation and getPrevCommitId, so
 * those getters depend on doExecute having finished successfully. The list of readable projects is
 * loaded on first use and cached for the life of the action instance.
 */
package com.alnodex.jira.git.services.gitviewer.commits;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.action.diff.DiffCommitsSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.CommentData;
import com.alnodex.jira.git.services.comments.ConversationsMap;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.RepoPageAction;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.UrlManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

@SupportedMethods({RequestMethod.GET})
public class CommitAction extends RepoPageAction implements DiffCommitsSupport {


    private final ChangesHelper changesHelper;
    private final GitPluginIndexManager indexManager;
    private final UrlManager urlManager;
    private final ReviewManager reviewManager;


    // Filled by doExecute and null until it gets past the base class check, so getFiles,
    // isTruncated and getConversation dereference them only after a successful execution.
    private RevisionData commitData;
    private DiffResult diffResult;
    private String prevCommitId;
    private ConversationsMap conversationsMap;
    // Lazily filled by getProjects on its first call and reused afterwards.
    private Collection<Project> projects;

    public CommitAction(PluginLicenseManager licenseManager,
                        MultipleGitRepositoryManager multipleGitRepositoryManager,
                        GitPluginPermissionManager permissionManager,
                        GitRepositoryPermissionManager gitRepositoryPermissionManager,
                        UserRepoHistoryManager userRepoHistoryManager,
                        ChangesHelper changesHelper,
                        GitPluginIndexManager indexManager,
                        FavouritesRepoManager favouritesRepoManager,
                        UserPatsManager userPatsManager,
                        GitJiraUsersUtil gitJiraUsersUtil,
                        RepositoryWatchManager repositoryWatchManager,
                        BuildProperties buildProperties,
                        PluginAccessor pluginAccessor,
                        UrlManager urlManager,
                        GitKrakenUtils gitKrakenUtils,
                        I18nHelper i18n,
                        ReviewManager reviewManager,
                        GlobalSettingsManager globalSettingsManager) {
        super(licenseManager,
                multipleGitRepositoryManager,
                permissionManager,
                gitRepositoryPermissionManager,
                userRepoHistoryManager,
                gitJiraUsersUtil,
                favouritesRepoManager,
                userPatsManager,
                repositoryWatchManager,
                buildProperties,
                pluginAccessor,
                gitKrakenUtils,
                i18n,
                globalSettingsManager);

        this.changesHelper = changesHelper;
        this.indexManager = indexManager;
        this.urlManager = urlManager;
        this.reviewManager = reviewManager;
    }


    @Override
    public String doExecute() throws Exception {
        String result = super.doExecute();
        // Any base result other than "success" is returned unchanged, and none of the commit data
        // below is loaded.
        if (!"success".equals(result)) {
            return result;
        }

        RevCommit commit = getSpecifiedCommit();
        // The diff is computed once here and then reused by the revision info lookup, getFiles and
        // isTruncated.
        diffResult = getSingleGitManager().getDiffsForRevision(commit.name(), 1000000L);
        // Revision info comes from the repository id, the commit name and the diff just computed,
        // with the index manager passed along; buildGitRevisionData then turns it into the
        // RevisionData the page renders.
        RevisionInfo revisionInfo = changesHelper.getRevisionInfo(getRepoId(), commit.name(), diffResult, indexManager);
        commitData = changesHelper.buildGitRevisionData(revisionInfo, getMultipleRepoManager(), urlManager);
        // Loaded before returning so that getConversation can answer lookups while the page
        // renders.
        conversationsMap = buildConversationMap(commit);


        // Get single previous commit id.
        Iterator<RevCommit> prevCommitIter = getSingleGitManager()
                .getLogEntriesByFilePath(commit, null, 1, 1).iterator();

        // If the log query yields no entry, for example when no earlier commit exists, the
        // commit's own id is used, so prevCommitId is non-null after this line.
        prevCommitId = (prevCommitIter.hasNext() ? prevCommitIter.next() : commit).getName();

        return result;
    }


    @Override
    public String getPageTitle() {
        return getI18nHelper().getText("git-plugin-viewer.single-commit.title");
    }


    @Override
    public String getCurrentCommitId() {
        // Resolved from the specified commit on each call, not from a field set in doExecute.
        return getSpecifiedCommit().getName();
    }


    public int getFileLinesCount(String filePath) {
        // Counts the file's lines at the viewed commit in this action's repository.
        return super.getFileLinesCount(getRepoId(), getCurrentCommitId(), filePath);
    }


    @Override
    public String getPrevCommitId() {
        return prevCommitId;
    }


    @Override
    public boolean isGitViewerEnabled() {
        // Delegates to the manager of the currently selected repository, so the answer can differ
        // between repositories.
        return getSingleGitManager().isGitViewerEnabled();
    }

    @Override
    public boolean isSourcesDiffViewEnabled() {
        return getSingleGitManager().isSourcesDiffViewEnabled();
    }

    @Override
    public List<CommentData> getConversation(SourceFile file, CodeLine codeLine, String commitId) {
        // Looks up the map built in doExecute from the review comments stored for this commit.
        return conversationsMap.getConversation(file, codeLine, commitId);
    }


    @Override
    public List<SourceFile> getFiles() {
        return diffResult.getDiff();
    }

    public boolean isTruncated() {
        return diffResult.isTruncated();
    }

    public String getFormattedCodeHtml(CodeLine codeLine) {
        return changesHelper.getFormattedCodeHtml(codeLine);
    }

    public String getShortFormattedCodeHtml(CodeLine codeLine) {
        // Only escapes HTML in the raw code, unlike getFormattedCodeHtml, which leaves formatting
        // to changesHelper.
        final String code = StringEscapeUtils.escapeHtml(codeLine.getCode());

        // StringUtils.isEmpty covers both null and empty, so a null code line also renders as the
        // space.
        return StringUtils.isEmpty(code) ? " " : code; //empty code is shown as a single space
    }

    public RevisionData getCommitData() {
        return commitData;
    }

    public Collection<Project> getProjects() {
        // Computed once per action instance for the current user; later calls return the same
        // collection without checking permissions again.
        if (projects == null) {
            projects = getGitPluginPermissionManager().getProjectsWithReadAccess(gitPluginPermissionManager.getCurrentUser());
        }
        return projects;
    }

    // @HtmlSafe marks the returned JSON so the Velocity renderer inserts it without HTML escaping.
    @HtmlSafe
    public String getProjectsJson() {
        return changesHelper.getProjectsJson(getProjects());
    }

    @Override
    public boolean getAllowComments() {
        // Code comments are allowed exactly when isEnabledCodeComments reports them as enabled.
        return isEnabledCodeComments();
    }

    private ConversationsMap buildConversationMap(RevCommit commit) {
        // Fetches every review comment recorded against this commit id; the builder turns them
        // into the map that getConversation queries by file, code line and commit id.
        Collection<CommentData> comments = reviewManager.findCommentsByRevision(commit.getName());
        return new ConversationsMap.Builder().build(comments);
    }
}
