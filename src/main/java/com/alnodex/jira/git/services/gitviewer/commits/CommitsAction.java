/*
 * Serves the GET page that lists a repository's commits, with a page size held in limit. When the
 * request carries no limit, the request handler built by getActionRequestHandler fills it from the
 * user's stored frontend setting and asks for a redirect. It then checks the value against 0 and
 * the configured maximum and records an error if the value is out of range. A successful doExecute
 * also stores the commits tab as the user's selected viewer tab and requires the page's web
 * resource. getUriForCurrentParams appends the limit to the base URI, so it needs limit to have
 * been filled first.
 */
package com.alnodex.jira.git.services.gitviewer.commits;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.RepoPagePathAction;
import com.alnodex.jira.git.services.gitviewer.compare.RepoActionRequestHandler;
import com.alnodex.jira.git.services.gitviewer.compare.SimpleRepoActionRequestHandler;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;

import org.apache.commons.lang3.ObjectUtils;

@SupportedMethods({RequestMethod.GET})
public class CommitsAction extends RepoPagePathAction {

    private final UserFrontendSettingsManager userFrontendSettingsManager;
    private final GitPluginPermissionManager permissionManager;

    // Null until the request supplies it or validateParameters fills it from user settings.
    private Integer limit;

    public CommitsAction(final PluginLicenseManager licenseManager,
                         final MultipleGitRepositoryManager multipleGitRepositoryManager,
                         final GitJiraUsersUtil gitJiraUsersUtil,
                         final GitPluginPermissionManager permissionManager,
                         final GitRepositoryPermissionManager gitRepositoryPermissionManager,
                         final UserRepoHistoryManager userRepoHistoryManager,
                         final FavouritesRepoManager favouritesRepoManager,
                         final UserFrontendSettingsManager userFrontendSettingsManager,
                         final UserPatsManager userPatsManager,
                         final RepositoryWatchManager repositoryWatchManager,
                         final BuildProperties buildProperties,
                         final PluginAccessor pluginAccessor,
                         final GitKrakenUtils gitKrakenUtils,
                         final I18nHelper i18n,
                         final GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, permissionManager, gitRepositoryPermissionManager, userRepoHistoryManager, gitJiraUsersUtil, favouritesRepoManager, userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, gitKrakenUtils, i18n, globalSettingsManager);
        this.permissionManager = permissionManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
    }

    @Override
    @HtmlSafe
    public String getUriForCurrentParams() {
        String res = super.getUriForCurrentParams();
        // Requires limit to be non-null; by this point validation has normally filled it from the
        // request or from user settings.
        res += "&limit=" + this.limit.toString();

        return res;
    }

    @Override
    public String doExecute() throws Exception {
        String result = super.doExecute();

        // Both steps below run only on success, so a failed or redirected request changes neither
        // the stored tab nor the required resources.
        if ("success".equals(result)) {
            // Persists the commits tab id as the user's selected gitviewer tab.
            userFrontendSettingsManager.setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
                    FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMMITS.getId());
            // Requires the block-gitviewer-page-commits web resource for this page's rendering.
            ComponentAccessor.getWebResourceManager().requireResource(buildProperties.getPluginResourceKey("block-gitviewer-page-commits"));
        }

        return result;
    }

    /**
     * Create specific ActionRequestHandler for Commits page
     */
    @Override
    protected RepoActionRequestHandler getActionRequestHandler() {
        // The anonymous handler captures the repository, branch, tag and commit when it is
        // created, and it reaches the action's limit through CommitsAction.this.
        return new SimpleRepoActionRequestHandler(gitKrakenUtils, getMultipleRepoManager(),
                this.getRepoId(), this.getBranchName(), this.getTagName(), this.getCommitId()) {
            @Override
            public void validateParameters(final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                           final GitPluginPermissionManager permissionManager,
                                           final GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                           final I18nHelper i18n) {
                // The base parameter checks run first, so the limit checks below add to any errors
                // those checks have already recorded.
                super.validateParameters(multipleGitRepositoryManager, permissionManager, gitRepositoryPermissionManager, i18n);
                // A missing limit is filled from the user's stored setting and a redirect is
                // requested after validation.
                if (CommitsAction.this.limit == null) {
                    CommitsAction.this.limit = getFromUserSettings(CommitsAction.this.limit);
                    this.requireRedirectAfterValidation();
                }

                // An out-of-range value adds a localized error naming the limit parameter and both
                // bounds instead of throwing.
                if (!NumberValidationUtil.isInRange(CommitsAction.this.limit, 0, FrontendKey.GITVIEWER_PAGE_COMMITS__LIMIT_MAX_VALUE)) {
                    this.addErrorMessage(i18n.getText("git.error.range.value.param", "limit", 0, FrontendKey.GITVIEWER_PAGE_COMMITS__LIMIT_MAX_VALUE));
                }
            }
        };
    }

    private Integer getFromUserSettings(final Integer limit) {
        final String storedLimit = this.userFrontendSettingsManager
                .getFrontendSettings(permissionManager.getCurrentUser(), FrontendKey.GITVIEWER_PAGE_COMMITS__LIMIT);

        // Java evaluates Integer.parseInt before firstNonNull, so the stored string is always
        // parsed, and a null or non-numeric stored value throws NumberFormatException. Example:
        // limit null and stored "25" gives 25; limit 10 and stored "25" gives 10.
        return ObjectUtils.firstNonNull(limit, Integer.parseInt(storedLimit));
    }

    @Override
    public String getPageTitle() {
        return getI18nHelper().getText("git-plugin-viewer.commits.title");
    }

    // GETTERS/SETTERS
    // ----------------

    public Integer getLimit() {
        return limit;
    }

    // A null value leaves limit for validateParameters to fill from the stored user setting.
    public void setLimit(final Integer limit) {
        this.limit = limit;
    }
}
