/*
 * Renders the commit-list tab of the compare view. When the inherited execution succeeds, it
 * stores this tab as the user's selected viewer tab, gathers the revisions for the base and
 * specified commits through the inherited getRevisions, and turns them into issue-tab actions for
 * the single repository being viewed. The revision list then drives getIssuesCount and the action
 * list drives getCommitCount, so both of these depend on doExecute having returned SUCCESS.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Compare action handling the list of commits.
 */
@SupportedMethods(RequestMethod.GET)
public class CompareCommitsGitAction extends AbstractCompareGitAction {

    private static final String ALIAS = GitViewerTab.COMPARE_COMMITS.getAlias();

    /**
     * Passed to buildGitRevisionActions when the commit actions are built.
     */
    private final GitPluginIndexManager gitPluginIndexManager;

    /**
     * Both stay null until doExecute succeeds; getCommitCount and getIssuesCount read them without
     * a null check.
     */
    private List<IssueAction> commits;
    private List<RevisionInfo> revisions;

    public CompareCommitsGitAction(PluginLicenseManager licenseManager,
                                   MultipleGitRepositoryManager multipleGitRepositoryManager,
                                   GitPluginIndexManager gitPluginIndexManager,
                                   RevisionsIndexManager revisionsIndexManager,
                                   GitPluginPermissionManager gitPluginPermissionManager,
                                   GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                   TimeZoneManager timeZoneManager,
                                   ChangesHelper changesHelper,
                                   GitJiraUsersUtil gitJiraUsersUtil,
                                   UserFrontendSettingsManager userFrontendSettingsManager,
                                   UserPatsManager userPatsManager,
                                   UserRepoHistoryManager userRepoHistoryManager,
                                   ReviewManager reviewManager,
                                   FavouritesRepoManager favouritesRepoManager,
                                   RepositoryWatchManager repositoryWatchManager,
                                   BuildProperties buildProperties,
                                   PluginAccessor pluginAccessor,
                                   IssueService issueService,
                                   SearchService searchService,
                                   GitKrakenUtils gitKrakenUtils,
                                   I18nHelper i18n,
                                   GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginIndexManager, gitPluginPermissionManager, gitRepositoryPermissionManager, timeZoneManager, changesHelper, gitJiraUsersUtil, userFrontendSettingsManager, userRepoHistoryManager, reviewManager, favouritesRepoManager, userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, issueService, searchService, gitKrakenUtils, i18n, globalSettingsManager, revisionsIndexManager);

        this.gitPluginIndexManager = gitPluginIndexManager;
    }

    @Override
    public String doExecute() throws Exception {
        // Commit loading happens only on SUCCESS; any other parent result is returned unchanged,
        // with no revisions or actions built.
        String result = super.doExecute();
        if (SUCCESS.equals(result)) {
            ApplicationUser currentUser = getGitPluginPermissionManager().getCurrentUser();

            // Records the compare-commits tab as the user's selected tab so the viewer can show it
            // again.
            getUserFrontendSettingsManager()
                    .setFrontendSettings(currentUser, FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMPARE_COMMITS.getId());

            // The base commit and specified commit come from validation in the parent, and the
            // current user is passed along with them.
            revisions = getRevisions(getBaseCommit(), getSpecifiedCommit(), currentUser);
            // The repository is looked up again by id and passed as a one-element set, so the
            // actions are built only against this repository.
            SingleGitManager repository = multipleRepoManager.getSingleGitManager(getRepoId());
            commits = changesHelper.buildGitRevisionActions(gitPluginIndexManager, null, revisions, null, Collections.singleton(repository));
        }

        return result;
    }

    @Override
    public int getIssuesCount() throws IndexException, IOException {
        // Counts the issues linked to the loaded revisions that the current user can see,
        // narrowing the long result to int.
        return (int) issueInfoProvider.countIssues(gitPluginPermissionManager.getCurrentUser(), revisions);
    }

    List<RevisionInfo> getRevisions() {
        return revisions;
    }

    public List<IssueAction> getCommits() {
        return commits;
    }

    @Override
    public int getCommitCount() {
        // Counts the built actions rather than the revisions.
        return commits.size();
    }

    @Override
    protected String getCompareMode() {
        return ALIAS;
    }

    @Override
    public String getContentClass() {
        // Content class string for the commit tab; the diff tab returns its own value.
        return "gp-compare-content-commits";
    }
}
