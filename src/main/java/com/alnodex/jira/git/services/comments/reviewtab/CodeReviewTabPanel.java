/*
 * Jira issue tab panel for code review. gijShowPanel decides visibility: the feature must be
 * enabled, the user needs read access to the issue and to its project, and the tab must be
 * switched on globally or for the project; any error hides the tab. gijGetActions renders the tab.
 * An unlicensed plugin gets a licensing error; otherwise CodeReviewService supplies the data,
 * shown as a data-based action or, when there is no data, a no-revision action. Repositories still
 * loading and other failures each get their own error action, and every reply carries exactly one
 * action.
 */
package com.alnodex.jira.git.services.comments.reviewtab;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.issuetabpanels.DataObjectBasedIssueAction;
import com.alnodex.jira.git.services.issuetabpanels.ErrorMsgAction;
import com.alnodex.jira.git.services.issuetabpanels.ErrorRepositoriesAreLoadingAction;
import com.alnodex.jira.git.services.issuetabpanels.GitAbstractIssueTabPanel;
import com.alnodex.jira.git.services.issuetabpanels.changes.NoRevisionAction;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.JiraUtils;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hook to JIRA's tabpanels
 *
 */
public class CodeReviewTabPanel extends GitAbstractIssueTabPanel {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(CodeReviewTabPanel.class);

    /** Util to working with licensing */
    private final PluginLicenseManager licenseManager;

    /** Permission manager */
    private final GitPluginPermissionManager gitPluginPermissionManager;

    /**
     * Used only to build the no-revision action, together with the settings, token and time-zone
     * managers.
     */
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    /**
     * Resolves the requesting user. getData returns null for a null user, which the panel turns
     * into the no-revision view.
     */
    private final GitJiraUsersUtil gitJiraUsersUtil;
    /** Build properties manager */
    private final BuildProperties buildProperties;

    /** CodeReviewService provides logic */
    private final CodeReviewService codeReviewService;

    /**
     * time zone manager
     */
    private final TimeZoneManager timeZoneManager;

    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final UserPatsManager userPatsManager;

    /**
     * Constructor
     */
    public CodeReviewTabPanel(ChangeHistoryManager changeHistoryManager,
                              PluginLicenseManager licenseManager,
                              GitPluginPermissionManager gitPluginPermissionManager,
                              ThreadLocalPermissionManager threadLocalPermissionManager,
                              MultipleGitRepositoryManager multipleGitRepositoryManager,
                              GitJiraUsersUtil gitJiraUsersUtil,
                              BuildProperties buildProperties,
                              JiraUtils jiraUtils,
                              CodeReviewService codeReviewService,
                              TimeZoneManager timeZoneManager,
                              GlobalSettingsManager globalSettingsManager,
                              ProjectSettingsManager projectSettingsManager,
                              UserPatsManager userPatsManager,
                              IssueManager issueManager) {
        // The base class receives the history, issue and thread-local permission helpers. The
        // jiraUtils used in gijShowPanel is inherited from it.
        super(changeHistoryManager, issueManager, jiraUtils, threadLocalPermissionManager);
        this.licenseManager = licenseManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.buildProperties = buildProperties;
        this.codeReviewService = codeReviewService;
        this.timeZoneManager = timeZoneManager;
        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
        this.userPatsManager = userPatsManager;
    }

    @Override
    public GetActionsReply gijGetActions(GetActionsRequest request) {
        // Licensing is checked before any data is loaded. The licensing status is translated
        // through getText into the error shown.
        if (!LicensingUtils.isLicensed(licenseManager)) {
            String error = getText(LicensingUtils.getStatus(licenseManager));
            IssueAction action = new ErrorMsgAction(descriptor(), Collections.singletonList(error));
            return GetActionsReply.create(Collections.singletonList(action));
        }

        try {
            // The data is built for the user resolved by gitJiraUsersUtil, while the no-revision
            // action receives request.loggedInUser().
            CodeReviewTabData data = codeReviewService.getData(request.issue(),
                    gitJiraUsersUtil.getRemoteUserFromRequest(request));
            // Null covers both an anonymous user and an issue with no commits and no pull
            // requests.
            if (data == null) {
                return GetActionsReply.create(Collections.singletonList((IssueAction)
                        new NoRevisionAction(descriptor(), multipleGitRepositoryManager, gitPluginPermissionManager, globalSettingsManager, userPatsManager, timeZoneManager,
                                request.loggedInUser())));
            }

            return GetActionsReply.create(Collections.singletonList(
                    (IssueAction) new DataObjectBasedIssueAction<CodeReviewTabData>(descriptor(), data, buildProperties)));
        } catch (GitManagersAreNotLoadedException ex) {
            String error = getText("git.error.gitrepositories.are.not.loaded");
            IssueAction action = new ErrorRepositoriesAreLoadingAction(descriptor(), Collections.singletonList(error));
            return GetActionsReply.create(Collections.singletonList(action));
        } catch (Exception ex) {
            // Any other failure shows the exception's message as the tab content, and that message
            // may be null.
            IssueAction action = new ErrorMsgAction(descriptor(), Collections.singletonList(ex.getMessage()));
            return GetActionsReply.create(Collections.singletonList(action));
        }
    }

    @Override
    public ShowPanelReply gijShowPanel(ShowPanelRequest request) {
        try {
            if (!jiraUtils.isCodeReviewFeatureEnabled()) {
                return ShowPanelReply.create(false);
            }
            if (!gitPluginPermissionManager.hasReadAccess(request.issue(),
                    gitJiraUsersUtil.getRemoteUserFromRequest(request))) {
                return ShowPanelReply.create(false);
            }
            // An issue without a project hides the tab, since both the project read check and the
            // project settings need it.
            Project project = request.issue().getProjectObject();
            if (project == null || !gitPluginPermissionManager
                    .hasReadAccessByProject(project, gitJiraUsersUtil.getRemoteUserFromRequest(request))) {
                return ShowPanelReply.create(false);
            }
            // The global switch takes precedence: when it is on, the project settings are never
            // read. When it is off, the project's own switch decides.
            return ShowPanelReply.create(globalSettingsManager.getShowCodeReviewIssueTab() ||
                    projectSettingsManager.getSettingsOfProject(project.getId()).getShowCodeReviewIssueTab());
        } catch (Throwable t) {
            // Throwable, not only Exception, is caught, so any error just hides the tab. It is
            // logged only at debug level, with the issue key.
            log.debug("Error in showPanel() for : {}", request.issue().getKey(), t);
            return ShowPanelReply.create(false);
        }
    }

}
