/*
 * Backs a GET-only Jira web action that lists git repositories, exposing getters that the page's
 * template calls to render the list and its settings. getRepositoriesDataJson builds the main
 * payload. It loads indexing-queue statuses once and turns each repository without a tracked
 * folder id into a GitManagerView carrying status lozenge, title and text. It marks GitHub App
 * repositories lacking an installation id as detached, then appends placeholder rows for partially
 * installed GitHub Apps before serializing to JSON. The other getters read global settings,
 * per-user frontend settings, SSH keys and projects through the injected services, and none of
 * them change this object's fields.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerStatusCalculator;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolder;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Only GET requests are dispatched to this action.
 */
@SupportedMethods(RequestMethod.GET)
public class ViewGitRepositoriesAction extends GitActionSupport {

    /**
     * Literal JSON text returned when getRepositories() yields null, so the page receives a JSON
     * null rather than an empty array.
     */
    public static final String JSON_NULL = "null";

    private final RevisionIndexer revisionIndexer;
    private final ProjectService projectService;
    private final GithubAppDao githubAppDao;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final UserFrontendSettingsManager userFrontendSettingsManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final ReindexQueueDao reindexQueueDao;
    private final GlobalSettingsManager globalSettingsManager;
    private final JiraUtils jiraUtils;
    private final KeyManager keyManager;
    private final IntegrationPropertiesHolder integrationPropertiesHolder;

    public ViewGitRepositoriesAction(PluginLicenseManager licenseManager,
                                     MultipleGitRepositoryManager manager,
                                     GitPluginPermissionManager gitPluginPermissionManager,
                                     GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                     RevisionIndexer revisionIndexer,
                                     ProjectService projectService,
                                     GithubAppDao githubAppDao,
                                     WebResourceUrlProvider webResourceUrlProvider,
                                     UserFrontendSettingsManager userFrontendSettingsManager,
                                     GitJiraUsersUtil gitJiraUsersUtil,
                                     ReindexQueueDao reindexQueueDao,
                                     GlobalSettingsManager globalSettingsManager,
                                     JiraUtils jiraUtils,
                                     KeyManager keyManager,
                                     BuildProperties buildProperties,
                                     PluginAccessor pluginAccessor,
                                     IntegrationPropertiesHolder integrationPropertiesHolder) {
      // The base class takes the license, repository, permission, build and plugin services;
      // buildProperties and gitPluginPermissionManager used below come from it.
      super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, buildProperties, pluginAccessor);
      this.revisionIndexer = revisionIndexer;
      this.projectService = projectService;
      this.githubAppDao = githubAppDao;
      this.webResourceUrlProvider = webResourceUrlProvider;
      this.userFrontendSettingsManager = userFrontendSettingsManager;
      this.gitJiraUsersUtil = gitJiraUsersUtil;
      this.reindexQueueDao = reindexQueueDao;
      this.globalSettingsManager = globalSettingsManager;
      this.jiraUtils = jiraUtils;
      this.keyManager = keyManager;
      this.integrationPropertiesHolder = integrationPropertiesHolder;
    }

    /**
     * Lists the projects ProjectService returns for the current user.
     */
    public Collection<Project> getProjects() {
      return projectService.getAllProjects(gitPluginPermissionManager.getCurrentUser()).getReturnedValue();
    }

    /**
     * Lookup key of the status type; getRepositoriesDataJson passes it to getText to get the
     * localized label.
     */
    public String getStatusKey(RepositoryStatus status) {
      return status.getType().getKey();
    }

    public String getStatusClass(RepositoryStatus status) {
      return status.getType().getCls();
    }

    /**
     * The status builds its own hover title, using the user's date formatter, the revision indexer
     * and the i18n helper to render localized dates.
     */
    public String getStatusTitle(RepositoryStatus status) {
      DateTimeFormatter formatter = getDateTimeFormatter();
      return status.buildStatusTitle(formatter, revisionIndexer, getI18nHelper());
    }

    /**
     * Absolute static URL of the plugin's wr-configuration web resource, with an empty relative
     * path.
     */
    public String getResourceUrl() {
      return webResourceUrlProvider.getStaticPluginResourceUrl(buildProperties.getPluginResourceKey("wr-configuration"), "", UrlMode.ABSOLUTE);
    }

    public boolean isCurrentUserAdmin() {
      return getGitPluginPermissionManager().hasAdminAccess();
    }

    /**
     * Returns the current user's stored settings string under the repo-list frontend key.
     */
    public String getRepoListUserFrontendSettings() {
      return userFrontendSettingsManager.getFrontendSettings(getGitPluginPermissionManager().getCurrentUser(), FrontendKey.CONFIGURATION_REPO_LIST);
    }

    /**
     * Marked HtmlSafe so Velocity inserts the returned JSON without HTML-escaping it.
     */
    @HtmlSafe
    public String getRepositoriesDataJson() {
      ObjectMapper objectMapper = new ObjectMapperWithEscapes();
      objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      List<GitManagerView> views = new ArrayList<GitManagerView>();
      log.debug("Getting repo status for all repositories");
      // Fetched once before the loop so every repository's status lookup reuses the same map
      // instead of querying per repository.
      Map<Integer, ReindexingQueueItem> allRepoStatuses = reindexQueueDao.getAllIndexingStatuses(1);
      Collection<GitManager> managers = getRepositories();
      // A null repository collection short-circuits to the JSON_NULL literal, so no GitHub App
      // rows are added either.
      if (managers == null)
        return JSON_NULL;
      for (GitManager manager : managers) {
        // Repositories with a tracked folder id are skipped, so only those without one get a row.
        if (null == manager.getTrackedFolderId()) {
          log.debug(LogUtils.getStdRepoLogString("Getting repo status for", manager));
          // The computed status supplies the error message, CSS class, title and localized key
          // text passed into the view below.
          RepositoryStatus status = GitManagerStatusCalculator.getRepoStatus(manager, getI18nHelper(), allRepoStatuses);
          String integrationTypeLozenge = calculateIntegrationTypeLozenge(manager);
          GitManagerView view = GitManagerView.Util.fillFrom(manager,
                  gitJiraUsersUtil, integrationTypeLozenge, status.getErrorMessage(), manager.getLastIndexedDate(), status,
                  getStatusClass(status), getStatusTitle(status), getText(getStatusKey(status)),
                  getMultipleRepoManager().getIntegrationType(manager));
          // A GitHub App integration without an installation id has its status overridden to
          // detached, unless its view is disabled.
          if (IntegrationType.isGitHubApp(manager.getIntegrationType()) && null == manager.getGithubAppInstallationId()) {
            markAsDetached(view);
          }
          views.add(view);
        }
      }
      // Placeholder rows for partially installed apps go after all repository rows, so they appear
      // at the end of the list.
      fillWithGithubApps(views);
      log.debug("All repositories processed");
      try {
        return objectMapper.writeValueAsString(views);
      } catch (Exception e) {
        log.error("Can't serialize repositories to Json. ", e);
        // A serialization failure returns Java null, unlike the JSON_NULL string returned for a
        // null repository collection.
        return null;
      }
    }

    /**
     * Adds one disabled awaiting row per partially installed GitHub App returned by the DAO.
     */
    private void fillWithGithubApps(List<GitManagerView> views) {
      for (GithubAppProperties app : githubAppDao.getPartiallyInstalledGithubApps()) {
        views.add(fakeIntegrationBy(app));
      }
    }

    /**
     * Maps each SSH key id to its name; if two keys shared an id, the later one would win.
     */
    public Map<Integer, String> getKeys() {
        Collection<SshKeyView> sshList = keyManager.getSshList();
        Map<Integer, String> result = new HashMap<>();
        for (SshKeyView key : sshList) {
            result.put(key.getID(), key.getKeyName());
        }
        return result;
    }

    /**
     * Precedence: an explicit integration type wins, then a hosted flag of TRUE, otherwise the
     * external label; a null isHosted() falls through to external because Boolean.TRUE.equals
     * treats null as false.
     */
    public String calculateIntegrationTypeLozenge(GitManager manager) {
        if (manager.getIntegrationType() != null) {
            return integrationPropertiesHolder.getLozenge(manager.getIntegrationType());
        }
        if (Boolean.TRUE.equals(manager.isHosted())) {
            return getText("git.repository.hosted.here");
        }
        return getText("git.repository.external");
    }

    /**
     * Unlike getProjects, this count takes no user argument.
     */
    public boolean isProjectPresent() {
        return projectService.getProjectCount() > 0L;
    }

    /**
     * True outright outside Data Center or when all nodes may index. Otherwise the dedicated-node
     * set is checked against this node's id, then against every live node. Example: dedicated
     * {n2}, this node n1, live nodes n1 and n2 gives true through the stream match; an empty
     * dedicated set gives false.
     */
    public boolean hasIndexingNodesConfigured() {
        if (!jiraUtils.isDataCenter() || Boolean.TRUE.equals(globalSettingsManager.getIndexingAllowAllNodes())) {
            return true;
        }
        Set<String> dedicatedNodes = globalSettingsManager.getIndexingDedicatedNodes();

        return dedicatedNodes.contains(jiraUtils.getNodeIdForDatabase())
            || jiraUtils.findLiveNodes().stream().anyMatch(node -> dedicatedNodes.contains(node.getNodeId()));
    }

    /**
     * Never returns null even though the type is boxed, because both settings are tested with
     * Boolean.TRUE.equals.
     */
    public Boolean isRequireUserPatMandatory() {
      // Mandatory PATs are required explicitly or when secure mode is enabled
      return Boolean.TRUE.equals(globalSettingsManager.getRequireUserPat())
          || Boolean.TRUE.equals(globalSettingsManager.getSecureMode());
    }

    /**
     * A null secure-mode setting is reported as false.
     */
    public Boolean isSecureMode() {
        return Boolean.TRUE.equals(globalSettingsManager.getSecureMode());
    }

    /**
     * Disabled views keep their status; others are relabelled with the moved lozenge and the
     * detached title and text, overwriting the values taken from the computed RepositoryStatus.
     */
    private void markAsDetached(GitManagerView view) {
        if (Boolean.TRUE.equals(view.getIsDisabled())) {
            return;
        }
        view.setStatusClass("aui-lozenge-moved");
        view.setStatusTitle(getText("git.repository.status.detached.title"));
        view.setStatusKeyText(getText("git.repository.status.detached"));
    }

    /**
     * Builds a row not backed by any GitManager. Only the status, app id, HTML URL, organization
     * as group, app name as display name and integration type are set, and the row is flagged
     * disabled.
     */
    private GitManagerView fakeIntegrationBy(GithubAppProperties app) {
        GitManagerView view = new GitManagerView();
        view.setStatusClass("aui-lozenge-current");
        view.setStatusTitle(getText("git.repository.status.awaiting.title"));
        view.setStatusKeyText(getText("git.repository.status.awaiting"));
        view.setIsDisabled(true);
        view.setAppId(app.getAppId());
        view.setGithubAppHtmlUrl(app.getAppHtmlUrl());
        view.setGroup(app.getOrganizationName());
        view.setDisplayName(app.getAppName());
        view.setIntegrationTypeLozenge(integrationPropertiesHolder.getLozenge(app.getType()));
        view.setIntegrationType(app.getType());
        return view;
    }
}
