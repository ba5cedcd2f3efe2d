/*
 * Base web action for repository pages; request parameters repoId, branchName, tagName and
 * commitId are bound through setters, and most work is delegated to a RepoActionRequestHandler.
 * The constructor installs a placeholder handler. doValidation replaces it with one built from the
 * bound parameters via the overridable getActionRequestHandler, validates, and copies the
 * handler's errors onto the action. doExecute then runs that handler and returns "none" if it
 * redirected, else "success". The page getters read whichever handler is current, so they see
 * request data only after doValidation has run. processRedirect sends the browser back to the same
 * servlet with the current location query, or to the all-repositories page when no repo id was
 * given.
 */
package com.alnodex.jira.git.services.gitviewer;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.compare.CompareActionRequestHandler;
import com.alnodex.jira.git.services.gitviewer.compare.RedirectAware;
import com.alnodex.jira.git.services.gitviewer.compare.RepoActionRequestHandler;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.RepoInfo;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.BranchHelper;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;

import webwork.action.ServletActionContext;

public abstract class RepoPageAction extends GitActionSupport implements RedirectAware {

    /**
     * Integer so an absent repoId stays null; processRedirect treats null as a request for the
     * all-repositories page.
     */
    private Integer repoId;
    private String branchName;
    private String tagName;
    private String commitId;

    private final UserRepoHistoryManager userRepoHistoryManager;
    protected final GitJiraUsersUtil gitJiraUsersUtil;
    private final FavouritesRepoManager favouritesRepoManager;
    private final UserPatsManager userPatsManager;
    private final RepositoryWatchManager repositoryWatchManager;
    protected final GitKrakenUtils gitKrakenUtils;
    private final I18nHelper i18n;
    private final GlobalSettingsManager globalSettingsManager;
    /**
     * Replaced on every validation; protected so subclasses can reach the current handler.
     */
    protected RepoActionRequestHandler repoActionRequestHandler;

    public RepoPageAction( PluginLicenseManager licenseManager, MultipleGitRepositoryManager multipleGitRepositoryManager, GitPluginPermissionManager permissionManager, GitRepositoryPermissionManager gitRepositoryPermissionManager,
                           UserRepoHistoryManager userRepoHistoryManager, GitJiraUsersUtil gitJiraUsersUtil, FavouritesRepoManager favouritesRepoManager,
                           UserPatsManager userPatsManager, RepositoryWatchManager repositoryWatchManager,
                           BuildProperties buildProperties, PluginAccessor pluginAccessor, GitKrakenUtils gitKrakenUtils, I18nHelper i18n, GlobalSettingsManager globalSettingsManager ) {
        super( licenseManager, multipleGitRepositoryManager, permissionManager, gitRepositoryPermissionManager, buildProperties, pluginAccessor );
        this.userRepoHistoryManager = userRepoHistoryManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.favouritesRepoManager = favouritesRepoManager;
        this.userPatsManager = userPatsManager;
        this.repositoryWatchManager = repositoryWatchManager;
        this.gitKrakenUtils = gitKrakenUtils;
        this.i18n = i18n;
        this.globalSettingsManager = globalSettingsManager;
        // Placeholder with every location argument null, keeping the field non-null from
        // construction until doValidation swaps it.
        this.repoActionRequestHandler = new CompareActionRequestHandler(gitKrakenUtils, getMultipleRepoManager(),null,null,null,null,null,null,null,null,null,null,null);
    }

    public abstract String getPageTitle();

    /**
     * Returns the text undefined unless a subclass overrides it to supply page data.
     */
    public String getDataJson() {
        return "undefined";
    }

    /**
     * The handler is built after super's checks and reads the parameters as bound at this moment,
     * so setters must already have run. Its errors become action error messages, which subclasses
     * test through getHasErrorMessages.
     */
    @Override
    protected void doValidation() {
        super.doValidation();
        this.repoActionRequestHandler = getActionRequestHandler();
        repoActionRequestHandler.validateParameters(multipleRepoManager,gitPluginPermissionManager,gitRepositoryPermissionManager,i18n);
        if (!repoActionRequestHandler.getValidationErrors().isEmpty()) {
            for (String errorMessage : repoActionRequestHandler.getValidationErrors()) {
                addErrorMessage(errorMessage);
            }
        }
    }

    /**
     * Hook for subclasses that need a different handler; the base version passes the four bound
     * parameters.
     */
    protected RepoActionRequestHandler getActionRequestHandler() {
        return new RepoActionRequestHandler(gitKrakenUtils,getMultipleRepoManager(),repoId,branchName,tagName,commitId);
    }

    @Override
    public String doExecute() throws Exception {
        // Passes this action as the RedirectAware callback. "none" tells the framework to render
        // no view, because the response has already been redirected.
        repoActionRequestHandler.doExecute(gitPluginPermissionManager,userRepoHistoryManager,this);
        if(repoActionRequestHandler.isRedirect()){
            return "none";
        }
        return "success";
    }

    public boolean isEnabledCodeComments() {
        return globalSettingsManager.getEnabledCodeComments();
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getRepoGroup() {
        return repoActionRequestHandler.getSingleGitManager().getGroup();
    }

    public String getRepoName() {
        return repoActionRequestHandler.getSingleGitManager().getDisplayName();
    }

    @HtmlSafe
    public String getBrowseLocationDataJson() {
        return repoActionRequestHandler.getBrowseLocationDataJson(createBrowseLocationData());
    }

    /**
     * The commit name comes from the repository's last commit; branch and tag come from the
     * request.
     */
    @HtmlSafe
    public String getGitKrakenIntegrationDataJson() {
        final String commitName = getRepoInfo().getLastCommit().name();
        final GitKrakenintegrationData data = repoActionRequestHandler.createGitKrakenIntegrationData(branchName, tagName, commitName);
        return repoActionRequestHandler.getGitKrakenIntegrationDataJson(data);
    }

    /**
     * Passes null for the first four arguments and only the last commit's name. Subclasses
     * override this to add their own location parts.
     */
    protected BrowseLocationData createBrowseLocationData() {
        final String commitName = getRepoInfo().getLastCommit().name();
        return repoActionRequestHandler.createBrowseParams(null,null,null,null,commitName);
    }

    @HtmlSafe
    public String getRepoInfoJson(){
        return repoActionRequestHandler.getRepoInfoJson(gitJiraUsersUtil,favouritesRepoManager, gitPluginPermissionManager, repositoryWatchManager, userPatsManager);
    }

    public RepoInfo getRepoInfo() {
        return repoActionRequestHandler.getRepoInfo(gitJiraUsersUtil,favouritesRepoManager,gitPluginPermissionManager,repositoryWatchManager,userPatsManager);
    }

    public Collection<BranchHelper.BranchPair> getBranches(){
        return repoActionRequestHandler.getBranches();
    }

    public Collection<BranchHelper.BranchPair> getTags(){
        return repoActionRequestHandler.getTags();
    }

    @HtmlSafe
    public String getBranchesJson(){
        return repoActionRequestHandler.getBranchesJson();
    }

    @HtmlSafe
    public String getTagsJson(){
        return repoActionRequestHandler.getTagsJson();
    }

    /**
     * Built through createBrowseLocationData, so any subclass override, such as the path, also
     * appears in the query.
     */
    @HtmlSafe
    public String getUriForCurrentParams(){
        return createBrowseLocationData().getUri();
    }

    protected RevCommit getSpecifiedCommit(){
        return repoActionRequestHandler.getSpecifiedCommit();
    }

    protected SingleGitManager getSingleGitManager() {
        return repoActionRequestHandler.getSingleGitManager();
    }

    @Nullable
    protected RevCommit extractLastCommit(){
        return  repoActionRequestHandler.extractLastCommit();
    }

    /**
     * Example: context path "/jira" gives a redirect to
     * "/jira/secure/GIJRepositoryBrowser-AllRepositories.jspa"; with no context path the bare
     * servlet path is used.
     */
    private void processDefaultRedirect() throws IOException {
        String servletPath = "/secure/GIJRepositoryBrowser-AllRepositories.jspa";
        final String contextPath = ServletActionContext.getRequest().getContextPath();
        if (contextPath != null) {
            servletPath = contextPath + servletPath;
        }
        ServletActionContext.getResponse().sendRedirect(servletPath);
    }

    /**
     * Example: context "/jira", servlet path "/secure/GIJBrowseGit.jspa" and query "?repoId=7&..."
     * redirect to "/jira/secure/GIJBrowseGit.jspa?repoId=7&...". Building the query reads
     * repository info through the handler.
     */
    @Override
    public void processRedirect() throws IOException {
        if (repoId == null) {
            processDefaultRedirect();
            return;
        }
        String servletPath = ServletActionContext.getRequest().getServletPath();

        final String contextPath = ServletActionContext.getRequest().getContextPath();
        final String nextUri = getUriForCurrentParams();

        if (contextPath != null) {
            servletPath = contextPath + servletPath;
        }
        ServletActionContext.getResponse().sendRedirect(servletPath + nextUri);
    }

    /**
     * Sets the manager on the current handler only. If this is called before doValidation, the new
     * handler created there will not carry it.
     */
    @VisibleForTesting
    public void setSingleGitManager(final SingleGitManager singleGitManager) {
        this.repoActionRequestHandler.setSingleGitManager(singleGitManager);
    }
}
