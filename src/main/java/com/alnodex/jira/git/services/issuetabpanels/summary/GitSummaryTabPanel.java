/*
 * Decides whether the git roll-up summary tab appears on an issue and builds the one action it
 * renders. To be shown, the tab needs read access for the remote user taken from the request. It
 * also needs the roll-up flag to be on in the global settings or in the issue's project settings.
 * Building the action checks the plugin licence, loads the indexed revisions for the issue keys,
 * and then either shows a no-revision action or hands the revisions to GitSummaryTabService.
 * Failures become an error action while repositories are still loading, and an empty action list
 * otherwise.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.issuetabpanels.ErrorMsgAction;
import com.alnodex.jira.git.services.issuetabpanels.ErrorRepositoriesAreLoadingAction;
import com.alnodex.jira.git.services.issuetabpanels.GitAbstractIssueTabPanel;
import com.alnodex.jira.git.services.issuetabpanels.changes.NoRevisionAction;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.JiraUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issue tab panel showing the roll-up summary of git revisions linked to the current issue.
 */
public class GitSummaryTabPanel extends GitAbstractIssueTabPanel {

    private static final Logger log = LoggerFactory.getLogger(GitSummaryTabPanel.class);

    protected final MultipleGitRepositoryManager multipleGitRepositoryManager;

    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitPluginIndexManager indexManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final PluginLicenseManager licenseManager;
    private final TimeZoneManager timeZoneManager;
    private final JiraWebResourceManager webResourceManager;
    private final BuildProperties buildProperties;
    private final UserPatsManager userPatsManager;
    private final GitSummaryTabService gitSummaryTabService;

    /**
     * The history manager, issue manager, Jira utils and thread-local permission manager go only
     * to the superclass and are not kept here. The other dependencies are stored for showing the
     * panel and building its action.
     */
    public GitSummaryTabPanel(
        MultipleGitRepositoryManager multipleGitRepositoryManager,
        GitPluginPermissionManager gitPluginPermissionManager,
        ThreadLocalPermissionManager threadLocalPermissionManager,
        GlobalSettingsManager globalSettingsManager,
        ProjectSettingsManager projectSettingsManager,
        GitPluginIndexManager revisionIndexManager,
        GitJiraUsersUtil gitJiraUsersUtil,
        PluginLicenseManager licenseManager,
        TimeZoneManager timeZoneManager,
        ChangeHistoryManager historyManager,
        JiraWebResourceManager webResourceManager,
        BuildProperties buildProperties,
        JiraUtils jiraUtils,
        IssueManager issueManager,
        UserPatsManager userPatsManager,
        GitSummaryTabService gitSummaryTabService
    ) {
        super(historyManager, issueManager, jiraUtils, threadLocalPermissionManager);

        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.indexManager = revisionIndexManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.licenseManager = licenseManager;
        this.timeZoneManager = timeZoneManager;
        this.webResourceManager = webResourceManager;
        this.buildProperties = buildProperties;
        this.userPatsManager = userPatsManager;
        this.gitSummaryTabService = gitSummaryTabService;
    }

    @Override
    public ShowPanelReply gijShowPanel(ShowPanelRequest request) {
        try {
            // The front-end resource is requested before the permission check, so every call that
            // gets this far requests it, whether or not the tab is then shown.
            this.webResourceManager.requireResource(buildProperties.getPluginResourceKey("out-bundled-issue"));
            // Without read access for this user the tab is hidden, whatever the roll-up settings
            // below say.
            boolean required = this.gitPluginPermissionManager.hasReadAccess(
                request.issue(),
                this.gitJiraUsersUtil.getRemoteUserFromRequest(request)
            );

            if (!required) {
                return ShowPanelReply.create(false);
            }
            // The global flag wins: project settings are read only when the global roll-up flag is
            // false. Turning the flag on globally therefore shows the tab in any project where the
            // user has read access.
            return ShowPanelReply.create(globalSettingsManager.getShowRollUpIssueTab() ||
                    projectSettingsManager.getSettingsOfProject(request.issue().getProjectObject().getId()).getShowRollUpIssueTab());
        } catch (Throwable t) {
            log.debug("Error in showPanel() for : {}", request.issue().getKey(), t);
            return ShowPanelReply.create(false);
        }
    }

    @Override
    protected String getText(String key) {
        // Resolves message keys through the i18n bean of this tab's module descriptor. It is used
        // for the licence message and the loading message.
        return this.descriptor().getI18nBean().getText(key);
    }

    @Override
    public GetActionsReply gijGetActions(GetActionsRequest request) {
        try {
            // On success the reply holds a single action from buildAction: a licence error, a
            // no-revision action or a summary action.
            IssueAction action = buildAction(request.issue(), request.loggedInUser());
            return GetActionsReply.create(Collections.singletonList(action));
        } catch (GitManagersAreNotLoadedException ex) {
            // build error message
            String error = getText("git.error.gitrepositories.are.not.loaded");
            // When repositories are still loading, the user sees a message action instead of the
            // failure only being logged.
            IssueAction action = new ErrorRepositoriesAreLoadingAction(descriptor(), Collections.singletonList(error));
            return GetActionsReply.create(Collections.singletonList(action));
        } catch (Throwable t) {
            // Any other failure is logged with the issue key, and the tab then renders with no
            // actions at all.
            log.error("Error retrieving actions for : {}", request.issue().getKey(), t);
        }

        return GetActionsReply.create(Collections.<IssueAction>emptyList());
    }

    private IssueAction buildAction(Issue issue, ApplicationUser user) throws IndexException, IOException {

        // The licence is checked before the index is queried, so an unlicensed install never loads
        // revisions. The message key shown comes from the licence status.
        if (!LicensingUtils.isLicensed(licenseManager)) {
            // build error message
            String error = getText(LicensingUtils.getStatus(licenseManager));
            return new ErrorMsgAction(descriptor(), Collections.singletonList(error));
        }

        // get revisions
        List<RevisionInfoNoCommit> logEntries = indexManager.getRevisionInfoWithoutCommitByIssues(
            getIssueKeys(issue),
            user
        ).revisionInfoList;

        // Revisions are fetched for the keys that getIssueKeys returns for this issue, passing the
        // user to the index query. If there are none, the no-revision action replaces the summary.
        if (logEntries.isEmpty()) {
            return new NoRevisionAction(
                descriptor(),
                multipleGitRepositoryManager,
                gitPluginPermissionManager,
                globalSettingsManager,
                userPatsManager,
                timeZoneManager,
                user
            );
        }

        // With at least one revision, choosing the repository and branches is left to the summary
        // service.
        return gitSummaryTabService.createSummaryAction(issue, user, logEntries, descriptor());
    }
}
