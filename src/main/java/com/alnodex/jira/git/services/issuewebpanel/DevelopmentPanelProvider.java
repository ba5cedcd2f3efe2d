/*
 * Builds the data behind the development panel. The entry method collects issue, licence,
 * branch-naming and tab-visibility values into a map, serialises that map to a JSON string, and
 * returns the string together with a running panel number. Compare-link visibility is worked out
 * separately from repository flags and the current user's repository permissions. The shared
 * panelNum counter is the only mutable state. When git managers are not yet loaded, the caller
 * still gets a map, but its JSON only signals that repositories are loading.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.ao.model.ProjectSettings;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.reviewtab.CodeReviewService;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManagerImpl;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevelopmentPanelProvider {

    private static final Logger log = LoggerFactory.getLogger(DevelopmentPanelProvider.class);

    private final WebResourceUrlProvider webResourceUrlProvider;
    private final BuildProperties buildProperties;
    private final CodeReviewService codeReviewService;
    private final GitPluginPermissionManager permissionManager;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final PluginLicenseManager licenseManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final UserPatsManager userPatsManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final JiraUtils jiraUtils;

    /**
     * Counter shared by all calls on this instance. incrementAndGet keeps the numbers distinct
     * across concurrent requests and gives 1 to the first panel built.
     */
    private final AtomicInteger panelNum = new AtomicInteger(0);

    public DevelopmentPanelProvider(WebResourceUrlProvider webResourceUrlProvider,
                                    BuildProperties buildProperties,
                                    CodeReviewService codeReviewService,
                                    GitPluginPermissionManager permissionManager,
                                    GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                    PluginLicenseManager licenseManager,
                                    GlobalSettingsManager globalSettingsManager,
                                    ProjectSettingsManager projectSettingsManager,
                                    UserPatsManager userPatsManager,
                                    MultipleGitRepositoryManager multipleGitRepositoryManager,
                                    JiraUtils jiraUtils) {
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.buildProperties = buildProperties;
        this.codeReviewService = codeReviewService;
        this.permissionManager = permissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.licenseManager = licenseManager;
        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
        this.userPatsManager = userPatsManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.jiraUtils = jiraUtils;
    }

    /**
     * Issue-specific entries are added only when contextParams holds an "issue". Without one,
     * issueProjectId and projectSettings stay null and only global values are reported. Checked
     * exceptions other than GitManagersAreNotLoadedException are wrapped in a RuntimeException,
     * and runtime exceptions propagate unchanged.
     */
    public Map<String, Object> getContextMap(final ApplicationUser user, Map<String, Object> contextParams) {
        try {
            Long issueProjectId = null;
            ProjectSettings projectSettings = null;

            Map<String, Object> info = new HashMap<String, Object>();
            Issue issue = (Issue) contextParams.get("issue");
            if (issue != null) {
                info.put("issueKey", issue.getKey());
                // Pull request data is fetched only when the code review feature is on, so
                // otherwise the key is absent rather than empty.
                if (jiraUtils.isCodeReviewFeatureEnabled()) {
                    info.put("pullRequestsInfo", codeReviewService.getData(issue, user));
                }
                if (issue.getIssueType() != null) {
                    info.put("issueTypeName", issue.getIssueType().getName());
                }

                // Project settings are looked up only for an issue that has a project id, and they
                // feed the per-project tab overrides below.
                issueProjectId = issue.getProjectId();
                if (issueProjectId != null) {
                    projectSettings = projectSettingsManager.getSettingsOfProject(issueProjectId);
                }
            }

            info.put("baseUrl", webResourceUrlProvider.getBaseUrl());
            info.put("pluginKey", buildProperties.getPluginKey());
            info.put("isLicensed", LicensingUtils.isLicensed(licenseManager));
            info.put("branchNameTemplate", globalSettingsManager.getBranchNameTemplate());
            info.put("branchNameMaxLength", globalSettingsManager.getBranchNameMaxLength());
            info.put("branchNameSpaceSeparator", globalSettingsManager.getBranchNameSpaceSeparator());
            info.put("showCompareLink", getShowCompareLink(issueProjectId));
            // A tab link is shown when the global setting is TRUE or the project's own setting is
            // TRUE, and null counts as false. A project can therefore switch a tab on but cannot
            // switch off one that is enabled globally.
            info.put("showRollUpTabLink", Boolean.TRUE.equals(globalSettingsManager.getShowRollUpIssueTab()) || (projectSettings != null && Boolean.TRUE.equals(projectSettings.getShowRollUpIssueTab())));
            info.put("showCommitsIssueTabLink", Boolean.TRUE.equals(globalSettingsManager.getShowCommitsIssueTab()) || (projectSettings != null && Boolean.TRUE.equals(projectSettings.getShowCommitsIssueTab())));
            info.put("isSecureMode", Boolean.TRUE.equals(globalSettingsManager.getSecureMode()));
            // True when at least one personal access token stored for the user is non-empty. An
            // empty map, or a map holding only empty values, gives false.
            info.put("hasAnyUserPat", userPatsManager.getPats(user).values().stream().anyMatch(p -> !p.isEmpty()));

            Map<String, Object> contextMap = new HashMap<String, Object>();
            contextMap.put("infoJson", getInfoJson(info));
            // The counter advances on both the normal path and the loading path, so every returned
            // map carries a fresh number.
            contextMap.put("panelNum", panelNum.incrementAndGet());
            return contextMap;
        } catch (GitManagersAreNotLoadedException ex) {
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("areRepositoriesLoading", true);

            Map<String, Object> contextMap = new HashMap<String, Object>();
            contextMap.put("infoJson", getInfoJson(info));
            contextMap.put("panelNum", panelNum.incrementAndGet());
            return contextMap;
        } catch (Exception ex) {
            throw (ex instanceof RuntimeException) ? (RuntimeException) ex : new RuntimeException(ex);
        }
    }

    /**
     * A new ObjectMapperWithEscapes is built on each call. Serialisation errors are logged and
     * yield null, and that null is then stored as infoJson.
     */
    private String getInfoJson(Map<String, Object> info) {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(info);
        } catch (Exception e) {
            log.error("Can't serialize webPanel data to Json. ", e);
            return null;
        }
    }

    /**
     * A repository qualifies for the compare link only when its source-diff view flag and its git
     * viewer flag are both exactly TRUE; null counts as disabled.
     */
    private static final Predicate<GitManager> SHOW_COMPARE_LINK_PREDICATE =
            (repo) -> Boolean.TRUE.equals(repo.isSourcesDiffViewEnabled())
                      && Boolean.TRUE.equals(repo.isGitViewerEnabled());

    /**
     * Returns false at once unless both the global repository browser setting and the source diff
     * setting are on. Otherwise it looks for a global repository that is visible on the commits
     * tab, qualifies, and is accessible to the current user, reusing one permission-check state
     * for the whole scan. Only if none is found does it fall back to the repositories the
     * permission manager lists for the issue's project.
     */
    private boolean getShowCompareLink(Long issueProjectId) {
        boolean processRepos = Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser()
                && Boolean.TRUE.equals(globalSettingsManager.getEnabledSourceCodeDiff()));
        if (!processRepos) {
            return false;
        }

        // The user here comes from the permission manager, not from the user passed to
        // getContextMap.
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();

        boolean showCompareLink = multipleGitRepositoryManager.getGlobalSingleGitManagerList().stream()
                .filter(MultipleGitRepositoryManagerImpl.REPOS_WHICH_COMMITS_ARE_VISIBLE_ON_COMMIT_TAB_PREDICATE)
                .filter(SHOW_COMPARE_LINK_PREDICATE)
                .anyMatch(r -> gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state, r, currentUser));
        if (!showCompareLink) {
            showCompareLink = permissionManager.getRepositoriesForProject(issueProjectId, currentUser, false).stream()
                    .anyMatch(SHOW_COMPARE_LINK_PREDICATE);
        }
        return showCompareLink;
    }
}
