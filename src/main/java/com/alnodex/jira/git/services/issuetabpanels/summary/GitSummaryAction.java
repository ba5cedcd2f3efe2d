/*
 * Renders the issue tab that compares a base branch with a compare branch of one repository for
 * the issue. The constructor picks the compare mode from the user's last selected viewer tab and
 * writes that choice back. getHtml creates a CompareActionRequestHandler when a repo id is given,
 * validates it, runs it and gathers any errors. It then sets a warning when no compare branch
 * matched, fills the Velocity context with this object as "action" and renders the template. The
 * template calls the getters during rendering, and most of them delegate to the handler, so they
 * depend on getHtml having created it.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.PullRequestInfoData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.BrowseLocationData;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.compare.BrowseCompareLocationData;
import com.alnodex.jira.git.services.gitviewer.compare.CompareActionRequestHandler;
import com.alnodex.jira.git.services.gitviewer.compare.CompareMode;
import com.alnodex.jira.git.services.gitviewer.compare.RedirectAware;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.RepoInfo;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.projecttabpanels.GitProjectViewContextProvider;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.BranchHelper;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.MockVelocityContextRequest;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.tools.generic.DateTool;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitSummaryAction extends AbstractIssueAction implements RedirectAware {

    /**
     * This is the Velocity template that getHtml renders with the params map.
     */
    private static final String SUMMARY_ITEM_TEMPLATE = "templates/plugins/git/codereview/page-compare-tab.vm";

    private static final Logger log = LoggerFactory.getLogger(GitSummaryAction.class.getName());
    private final String baseUrl;
    private final boolean hasCompareBranchMatch;
    private final Issue issue;
    private final Integer repoId;
    private final String baseBranch;
    private final String compareBranch;
    private final String compareMode;
    private final GitPluginPermissionManager permissionManager;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final BuildProperties buildProperties;
    private final UserRepoHistoryManager userRepoHistoryManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final FavouritesRepoManager favouritesRepoManager;
    private final UserPatsManager userPatsManager;
    private final RepositoryWatchManager repositoryWatchManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final IssueService issueService;
    private final ReviewManager reviewManager;
    private final GitKrakenUtils gitKrakenUtils;
    private final I18nHelper i18nHelper;
    private final TemplateRenderer templateRenderer;
    private final SoyTemplateRenderer soyRenderer;
    private final DateTimeFormatter dateTimeFormatter;

    /**
     * These are the only stored tab ids accepted as a starting compare mode. Any other stored
     * value falls back to the summary tab.
     */
    private static final List<String> VALID_MODES = Arrays.asList(
            GitViewerTab.COMPARE_DIFF.getId(),
            GitViewerTab.COMPARE_SUMMARY.getId(),
            GitViewerTab.COMPARE_ISSUES.getId()
    );
    /**
     * Assigned only inside getHtml when repoId is not null; it is null before that. Every getter
     * that delegates to it needs getHtml to have set it.
     */
    private CompareActionRequestHandler repoActionRequestHandler;
    private final List<Repository> repositoriesInfo;
    /**
     * Set only by getHtml when hasCompareBranchMatch is false. hasWarnings and getWarningsJson
     * read it.
     */
    private Map<String, String> warning;

    public GitSummaryAction(IssueTabPanelModuleDescriptor descriptor, Issue issue, ApplicationUser user,
                            BuildProperties buildProperties, MultipleGitRepositoryManager multipleGitRepositoryManager,
                            GitPluginPermissionManager permissionManager, GitRepositoryPermissionManager gitRepositoryPermissionManager,
                            UserRepoHistoryManager userRepoHistoryManager, GitJiraUsersUtil gitJiraUsersUtil, FavouritesRepoManager favouritesRepoManager,
                            UserPatsManager userPatsManager, RepositoryWatchManager repositoryWatchManager, GitKrakenUtils gitKrakenUtils,
                            I18nHelper i18nHelper, IssueService issueService, ReviewManager reviewManager, UserFrontendSettingsManager userFrontendSettingsManager,
                            ApplicationProperties applicationProperties, TemplateRenderer templateRenderer, SoyTemplateRenderer soyRenderer,
                            DateTimeFormatter dateTimeFormatter, Integer repoId, String compareBranch, String baseBranch, List<Repository> repositoriesInfo, boolean hasCompareBranchMatch) {
        super(descriptor);
        this.issue = issue;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.userRepoHistoryManager = userRepoHistoryManager;
        this.favouritesRepoManager = favouritesRepoManager;
        this.userPatsManager = userPatsManager;
        this.repositoryWatchManager = repositoryWatchManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.permissionManager = permissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.gitKrakenUtils = gitKrakenUtils;
        this.i18nHelper = i18nHelper;
        this.issueService = issueService;
        this.reviewManager = reviewManager;
        this.baseUrl = applicationProperties.getBaseUrl();
        this.buildProperties = buildProperties;
        this.templateRenderer = templateRenderer;
        this.soyRenderer = soyRenderer;
        this.dateTimeFormatter = dateTimeFormatter;
        this.repoId = repoId;
        this.compareBranch = compareBranch;
        this.baseBranch = baseBranch;
        this.repositoriesInfo = repositoriesInfo;
        this.hasCompareBranchMatch = hasCompareBranchMatch;

        String lastVisitedMode = userFrontendSettingsManager.getFrontendSettings(user, FrontendKey.GITVIEWER_PAGE_SELECTED_TAB);
        // For example, a stored value of null, or an id outside VALID_MODES such as a non-compare
        // tab, is replaced by the COMPARE_SUMMARY id.
        if (lastVisitedMode == null || !VALID_MODES.contains(lastVisitedMode)) {
            lastVisitedMode = GitViewerTab.COMPARE_SUMMARY.getId();
        }
        // The field keeps the tab's alias, not its id. The alias is what createBrowseLocationData
        // passes on.
        this.compareMode = GitViewerTab.getById(lastVisitedMode).getAlias();
        // The value is saved even when unchanged, so an invalid stored setting is overwritten by
        // the default.
        userFrontendSettingsManager.setFrontendSettings(user, FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, lastVisitedMode);
    }

    @Override
    public String getHtml() {
        Map<String, Object> params = new HashMap<String, Object>();

        // With no repo id, only the access-denied advice is shown. No handler is created, but the
        // template is still rendered.
        if (repoId == null) {
            params.put("errors", Collections.singletonList(i18nHelper.getText("git.error.access.denied.advice")));

        } else {
            // A new handler is made on each getHtml call from the issue key, repo id, base branch
            // and compare branch; the remaining optional arguments are passed as null.
            repoActionRequestHandler = new CompareActionRequestHandler(
                    gitKrakenUtils,
                    multipleGitRepositoryManager,
                    null,
                    baseBranch,
                    null,
                    issue.getKey(),
                    repoId,
                    compareBranch,
                    null,
                    null,
                    issueService,
                    reviewManager,
                    baseUrl);

            repoActionRequestHandler.validateParameters(
                    multipleGitRepositoryManager,
                    permissionManager,
                    gitRepositoryPermissionManager,
                    i18nHelper);

            // The handler runs only after validation passes. Passing this as the RedirectAware
            // lets the handler call processRedirect on this object.
            if (repoActionRequestHandler.getValidationErrors().isEmpty()) {
                try {
                    repoActionRequestHandler.doExecute(permissionManager, userRepoHistoryManager, this);


                } catch (Exception e) {
                    // A failure while running is logged and shown as one error line, so the tab
                    // still renders instead of failing.
                    log.error("Error processing parameters for issue tab: {}", e.getMessage(), e);
                    params.put("errors", Collections.singletonList("Error processing parameters for issue tab: " + e.getMessage()));
                }
            } else {
                // The list is put into params before it is filled. The map holds the same
                // reference, so the added errors still reach the template.
                List<String> errors = new ArrayList<String>();
                params.put("errors", errors);
                errors.addAll(repoActionRequestHandler.getValidationErrors());
            }
        }

        if(!hasCompareBranchMatch){
            // The map has three keys, title, text and type, which getWarningsJson turns into JSON
            // for the page.
            warning = ImmutableMap.of("title", i18nHelper.getText("git-plugin-viewer.compare.no.branch.match.warning"), "text", i18nHelper.getText("git-plugin-viewer.compare.no.branch.match.advice", issue.getKey()), "type", "warning");
        }

        populateVelocityParams(params);

        Writer writer = new StringWriter();
        try {
            templateRenderer.render(SUMMARY_ITEM_TEMPLATE, params, writer);
        } catch (Throwable e) {
            log.error("Error rendering commit info: {}", e.getMessage(), e);
            return e.getMessage();
        }

        return writer.toString().trim();
    }

    public Date getTimePerformed() {
        // This returns the time of the call, not any time from the repository.
        return new Date();
    }

    @Override
    public boolean isDisplayActionAllTab() {
        // Returning false keeps this action off the issue's All tab.
        return false;
    }

    /* Fills the velocity context, using a mocked request built from the base URL
     */
    @SuppressWarnings("unchecked")
    protected void populateVelocityParams(final Map params) {
        params.put("projectId", issue.getProjectObject().getId());
        params.put("date", new DateTool());
        params.put("soyRenderer", soyRenderer);
        params.put("i18n", i18nHelper);
        params.put("dateFormatter", dateTimeFormatter);
        params.put("pluginKey", buildProperties.getPluginKey());
        params.put("dateTimeStyle", new GitProjectViewContextProvider.MockDateTimeStyle());

        params.put("req", new MockVelocityContextRequest(baseUrl));

        // Putting this object in the context lets the template call the getters below during
        // rendering.
        params.put("action", this);
    }

    public String getPluginResourceKey(String key) {
        return this.buildProperties.getPluginResourceKey(key);
    }

    @Override
    public void processRedirect() throws IOException {
    }

    public String getRepoName() {
        // This works only after getHtml has created the handler.
        return repoActionRequestHandler.getSingleGitManager().getDisplayName();
    }

    /**
     * HtmlSafe tells the Velocity renderer to insert the returned string without HTML escaping.
     */
    @HtmlSafe
    public String getBrowseLocationDataJson() {
        return repoActionRequestHandler.getBrowseLocationDataJson(createBrowseLocationData());
    }

    public List<Repository> getRepositoriesInfo() {
        return repositoriesInfo;
    }

    public boolean hasWarnings() {
        return (warning != null);
    }

    @HtmlSafe
    public String getWarningsJson() {
        try {
            // Returns null when no warning was set. Serialization failures are logged and also
            // give null, the same pattern the other JSON getters follow.
            if(warning == null) return null;
            return new ObjectMapperWithEscapes().writeValueAsString(warning);
        } catch (Exception e) {
            log.error("Can't serialize warnings to Json. ", e);
            return null;
        }
    }

    @HtmlSafe
    public String getRepositoriesInfoJson() {
        try {
            // The repositories list given to the constructor is serialized as it is.
            return new ObjectMapperWithEscapes().writeValueAsString(getRepositoriesInfo());
        } catch (Exception e) {
            log.error("Can't serialize repositoriesInfo to Json. ", e);
            return null;
        }
    }

    @HtmlSafe
    public String getRepoInfoJson() {
        // The same five managers are passed on each call, and getRepoInfo below asks the handler
        // in the same way.
        return repoActionRequestHandler.getRepoInfoJson(gitJiraUsersUtil, favouritesRepoManager, permissionManager, repositoryWatchManager, userPatsManager);
    }

    public RepoInfo getRepoInfo() {
        return repoActionRequestHandler.getRepoInfo(gitJiraUsersUtil, favouritesRepoManager, permissionManager, repositoryWatchManager, userPatsManager);
    }

    public Collection<BranchHelper.BranchPair> getBranches() {
        return repoActionRequestHandler.getBranches();
    }

    public Collection<BranchHelper.BranchPair> getTags() {
        return repoActionRequestHandler.getTags();
    }

    @HtmlSafe
    public String getBranchesJson() {
        return repoActionRequestHandler.getBranchesJson();
    }

    @HtmlSafe
    public String getTagsJson() {
        return repoActionRequestHandler.getTagsJson();
    }

    @HtmlSafe
    public String getUriForCurrentParams() {
        return createBrowseLocationData().getUri();
    }

    public PullRequestInfoData getPullRequestInfoData() {
        return repoActionRequestHandler.getPullRequestInfoData();
    }

    @HtmlSafe
    public String getPullRequestInfoJson() {
        return getObjectJson(getPullRequestInfoData());
    }

    /**
     * The order is summary, diff, issues. Each mode uses the tab alias, the same kind of value
     * held in compareMode.
     */
    public List<CompareMode> getCompareModes() {
        return Arrays.asList(
                new CompareMode(GitViewerTab.COMPARE_SUMMARY.getAlias(), i18nHelper.getText("git-plugin-viewer.compare.hnav.summary"), null),
                new CompareMode(GitViewerTab.COMPARE_DIFF.getAlias(), i18nHelper.getText("git-plugin-viewer.compare.hnav.diff"), null),
                new CompareMode(GitViewerTab.COMPARE_ISSUES.getAlias(), i18nHelper.getText("git-plugin-viewer.compare.hnav.issues"), null)

        );
    }

    @HtmlSafe
    public String getCompareModesJson() {
        // Returns null when serialization fails, after logging the error.
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(getCompareModes());
        } catch (Exception e) {
            log.error("Can't serialize compareModes to Json. ", e);
            return null;
        }
    }

    protected BrowseLocationData createBrowseLocationData() {
        // getRepoInfo is queried again on every call. Its last commit is the commit passed to the
        // browse params, while the base commit comes from the handler. getBrowseLocationDataJson
        // and getUriForCurrentParams each rebuild this object.
        String commitName = getRepoInfo().getLastCommit().name();
        return new BrowseCompareLocationData(
                repoActionRequestHandler.createBrowseParams(null, null, null, null, commitName),
                repoActionRequestHandler.getBaseBranchName(),
                repoActionRequestHandler.getBaseTagName(),
                repoActionRequestHandler.getBaseCommit().name(),
                repoActionRequestHandler.getPullRequestId(),
                repoActionRequestHandler.getIssueKey(),
                compareMode);
    }

    protected String getObjectJson(Object object) {
        // Shared by getPullRequestInfoJson. It returns null after logging when the object cannot
        // be serialized.
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(
                    object
            );
        } catch (Exception e) {
            log.error("Can't serialize data to Json. ", e);
            return null;
        }
    }
}
