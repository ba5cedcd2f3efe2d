/*
 * The issue-tab entry shown when an issue has no commits to list. getHtml renders the descriptor's
 * empty-view resource. Its context holds the action, a Velocity DateTool, and the logged-in user's
 * time zone and locale. Through the action, the template can call the public methods for the
 * repository list, the admin error state, the last reindex date, secure mode, and whether the user
 * has any stored personal access token. The entry is stamped with the current time and kept out of
 * the All tab.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.I18nBean;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.velocity.tools.generic.DateTool;

public class NoRevisionAction extends AbstractIssueAction {

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final UserPatsManager userPatsManager;
    private final TimeZoneManager timeZoneManager;
    /**
     * The user whose stored tokens hasAnyUserPat checks. The locale in the context comes instead
     * from the permission manager's current user.
     */
    private final ApplicationUser user;

    public NoRevisionAction(final IssueTabPanelModuleDescriptor descriptor,
                            final MultipleGitRepositoryManager multipleGitRepositoryManager,
                            final GitPluginPermissionManager gitPluginPermissionManager,
                            final GlobalSettingsManager globalSettingsManager,
                            final UserPatsManager userPatsManager,
                            final TimeZoneManager timeZoneManager,
                            final ApplicationUser user) {
        super(descriptor);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.userPatsManager = userPatsManager;
        this.timeZoneManager = timeZoneManager;
        this.user = user;
    }

    @SuppressWarnings("unused")
    public Collection<SingleGitManager> getRepositories() {
        return multipleGitRepositoryManager.getSingleGitManagerList();
    }

    @Override
    public String getHtml() {
        Map<String,Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml("empty-view", params);
    }

    @Override
    public Date getTimePerformed() {
        return new Date();
    }

    @Override
    public boolean isDisplayActionAllTab() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean showAdminError() {
        // Needs both admin access and errors reported by the repository manager, so it is false
        // for anyone without admin access.
        return gitPluginPermissionManager.hasAdminAccess() && multipleGitRepositoryManager.hasErrors();
    }

    @SuppressWarnings("unused")
    public Date getMaxReindexDate() {
        return multipleGitRepositoryManager.getMaxReindexDate();
    }

    @SuppressWarnings("unused")
    public boolean isSecureMode() {
        // A null setting counts as off.
        return Boolean.TRUE.equals(globalSettingsManager.getSecureMode());
    }

    @SuppressWarnings("unused")
    public boolean hasAnyUserPat() {
        // True when any stored value for the user is non-empty. An empty map, or a map of only
        // empty values, gives false.
        return userPatsManager.getPats(user).values().stream().anyMatch(p -> !p.isEmpty());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void populateVelocityParams(final Map map) {
        map.put("action", this);
        map.put("date", new DateTool());
        // The time zone and locale go into the context so the template can format dates with the
        // DateTool for this user.
        TimeZone zone = timeZoneManager.getLoggedInUserTimeZone();
        Locale locale = I18nBean.getLocaleFromUser(gitPluginPermissionManager.getCurrentUser());
        map.put("zone", zone);
        map.put("locale", locale);
    }
}
