/*
 * Supplies the commit tab on a Jira issue. gijShowPanel decides whether the tab appears, from the
 * user's read access and the global or per-project setting. gijGetActions looks up indexed commits
 * for the issue's keys, turns them into actions through ChangesHelper and sorts them by
 * repository. When the licence is invalid, no commits match, repositories are still loading or
 * anything else fails, it returns a single message action or an empty list instead.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.ErrorMsgAction;
import com.alnodex.jira.git.services.issuetabpanels.ErrorRepositoriesAreLoadingAction;
import com.alnodex.jira.git.services.issuetabpanels.GitAbstractIssueTabPanel;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.JiraUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRevisionsTabPanel extends GitAbstractIssueTabPanel {

    private static final Logger log = LoggerFactory.getLogger(GitRevisionsTabPanel.class);
    /**
     * Passed to NoRevisionAction, which lists the repositories and shows their error state when no
     * commits exist.
     */
    protected final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginIndexManager gitPluginIndexManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final PluginLicenseManager licenseManager;
    /**
     * Injected separately from gitPluginIndexManager. This one runs the log lookup by issue keys,
     * while the other is handed to ChangesHelper.
     */
    private final GitPluginIndexManager indexManager;
    private final ChangesHelper changesHelper;
    private final TimeZoneManager timeZoneManager;
    private final UserPatsManager userPatsManager;

    public GitRevisionsTabPanel(final PluginLicenseManager licenseManager,
                                final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                final GitPluginIndexManager gitPluginIndexManager,
                                final GlobalSettingsManager globalSettingsManager,
                                final ProjectSettingsManager projectSettingsManager,
                                final GitPluginPermissionManager gitPluginPermissionManager,
                                final ThreadLocalPermissionManager threadLocalPermissionManager,
                                final GitJiraUsersUtil gitJiraUsersUtil,
                                final GitPluginIndexManager revisionIndexManager,
                                final ChangesHelper changesHelper,
                                final ChangeHistoryManager historyManager,
                                final JiraUtils jiraUtils,
                                final TimeZoneManager timeZoneManager,
                                final UserPatsManager userPatsManager,
                                final IssueManager issueManager) {
        super(historyManager, issueManager, jiraUtils, threadLocalPermissionManager);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gitPluginIndexManager = gitPluginIndexManager;
        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
        this.licenseManager = licenseManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.indexManager = revisionIndexManager;
        this.changesHelper = changesHelper;
        this.timeZoneManager = timeZoneManager;
        this.userPatsManager = userPatsManager;
    }

    @Override
    public GetActionsReply gijGetActions(final GetActionsRequest request) {
        try {
            final Collection<String> issueKeys = getIssueKeys(request.issue());
            final ApplicationUser currentUser = request.loggedInUser();
            // The last argument is passed as true. The lookup runs before the licence check, so a
            // failure here goes straight to the catch blocks below.
            final List<RevisionInfo> logEntries = indexManager.getLogEntriesByIssues(issueKeys, currentUser, true);

            // An unlicensed plugin gets one ErrorMsgAction, whose text is the i18n message for the
            // licence status key.
            if (!LicensingUtils.isLicensed(licenseManager)) {
                final String error = getText(LicensingUtils.getStatus(licenseManager));
                final IssueAction action = new ErrorMsgAction(descriptor(), Collections.singletonList(error));
                return GetActionsReply.create(Collections.singletonList(action));
            }

            // The repositories the user can access, copied into a HashSet so repeated entries
            // collapse.
            final Set<SingleGitManager> mappingRepositories = new HashSet<>(gitPluginPermissionManager.getAccessedRepositoriesForUserNoPermCheck(currentUser));
            final List<IssueAction> actions = changesHelper.buildGitRevisionActions(gitPluginIndexManager,
                descriptor(),
                logEntries,
                request.issue(),
                mappingRepositories);
            // When nothing matches, the tab shows one NoRevisionAction, which renders the empty
            // view for the current user.
            if (actions.isEmpty()) {
                final IssueAction action = new NoRevisionAction(descriptor(),
                    multipleGitRepositoryManager,
                    gitPluginPermissionManager,
                    globalSettingsManager,
                    userPatsManager,
                    timeZoneManager,
                    currentUser);
                return GetActionsReply.create(Collections.singletonList(action));
            }

            // Repositories with equal numeric ids compare as 0. Different ids compare by display
            // name, and by the id difference only when the names match. For ids 3 and 7 named b
            // and a, the id difference is -4 but the names give a positive value, so repo 7 sorts
            // first. Actions that are not GitRevisionAction compare as 0. List.sort is stable, so
            // entries of one repository keep the order ChangesHelper produced.
            actions.sort((issueAction, issueAction2) -> {
                int result = 0;
                try {
                    final RepositoryData repo1 = ((GitRevisionAction) issueAction).getCommit().getRepository();
                    final RepositoryData repo2 = ((GitRevisionAction) issueAction2).getCommit().getRepository();
                    // Sort repoId as int
                    result = repo1.getRepoIdInt() - repo2.getRepoIdInt();
                    // Equal ids stay equal; otherwise order by display name, falling back to the id order
                    result = (result == 0 ? 0 : repo1.getDisplayName().compareTo(repo2.getDisplayName())) == 0 ? result : repo1.getDisplayName().compareTo(repo2.getDisplayName());
                } catch (ClassCastException e) {
                    // Do nothing
                }
                return result;
            });
            // Unless the reverse-sort setting is exactly TRUE, null included, the sorted list is
            // reversed, so by default the repository order is descending.
            if (!Boolean.TRUE.equals(globalSettingsManager.getReverseSortCommitTab())) {
                Collections.reverse(actions);
            }
            return GetActionsReply.create(actions);
        } catch (final GitManagersAreNotLoadedException ex) {
            // Repositories that are not yet loaded get their own action carrying the loading
            // message, apart from the general failure path below.
            final String error = getText("git.error.gitrepositories.are.not.loaded");
            final IssueAction action = new ErrorRepositoriesAreLoadingAction(descriptor(), Collections.singletonList(error));
            return GetActionsReply.create(Collections.singletonList(action));
        } catch (final Throwable t) {
            // Any other failure, Errors included, is logged with the issue key, and the tab then
            // gets no entries instead of an exception.
            log.error("Error retrieving actions for : {}", request.issue().getKey(), t);
            return GetActionsReply.create(Collections.emptyList());
        }
    }

    @Override
    protected String getText(String key) {
        // Messages are resolved through the module descriptor's i18n bean.
        return descriptor().getI18nBean().getText(key);
    }

    @Override
    public ShowPanelReply gijShowPanel(final ShowPanelRequest request) {
        try {
            // Read access is checked first, for the user taken from the request. Without it the
            // tab is hidden whatever the settings say.
            if (!gitPluginPermissionManager.hasReadAccess(request.issue(), gitJiraUsersUtil.getRemoteUserFromRequest(request))) {
                return ShowPanelReply.create(false);
            }

            // The global flag short-circuits, so the per-project settings are loaded only when it
            // is off. Either flag being on shows the tab.
            return ShowPanelReply.create(globalSettingsManager.getShowCommitsIssueTab() ||
                                         projectSettingsManager.getSettingsOfProject(request.issue().getProjectObject().getId()).getShowCommitsIssueTab());
        } catch (final Throwable t) {
            // A failure hides the tab and is logged only at debug level.
            log.debug("Error in showPanel() for : {}", request.issue().getKey(), t);
            return ShowPanelReply.create(false);
        }
    }
}
