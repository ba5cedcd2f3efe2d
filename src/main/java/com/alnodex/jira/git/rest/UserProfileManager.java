/*
 * Reads and writes a user's profile settings through UserSettingsManager: the commit e-mail
 * opt-in, the issue-tab commit limit, and two integration app values. Each no-argument getter
 * resolves the logged-in user from JiraAuthenticationContext and passes it to a user-specific
 * overload. The getters cast the stored Object to Boolean or Integer, so each key must hold a
 * value of that type. The commit limit is the only value that is validated, and it is checked
 * against a global maximum.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.users.settings.SettingsKey;
import com.alnodex.jira.git.services.users.settings.UserSettingsManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class UserProfileManager {

    public static final int DEFAULT_REPOSITORY_COMMITS_LIMIT = 10;

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserSettingsManager userSettingsManager;
    private final GlobalSettingsManager globalSettingsManager;

    public UserProfileManager(JiraAuthenticationContext jiraAuthenticationContext,
                              UserSettingsManager userSettingsManager,
                              GlobalSettingsManager globalSettingsManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userSettingsManager = userSettingsManager;
        this.globalSettingsManager = globalSettingsManager;
    }

    public boolean getSendCommitEmails() {
        // The logged-in user can be null for an anonymous request; it is handed as-is to the
        // nullable overload.
        return getSendCommitEmails(jiraAuthenticationContext.getLoggedInUser());
    }

    public void setSendCommitEmails(@Nonnull ApplicationUser user, boolean sendCommitEmails) {
        userSettingsManager.setSettings(user, SettingsKey.USER_PROFILE__SEND_COMMIT_EMAILS, sendCommitEmails);
    }

    public boolean getSendCommitEmails(@Nullable ApplicationUser user) {
        // isTrue maps both null and false to false, so a user with no stored value counts as opted
        // out.
        return BooleanUtils.isTrue((Boolean) userSettingsManager.getSettings(user, SettingsKey.USER_PROFILE__SEND_COMMIT_EMAILS));
    }

    public int getIssueTabRepoCommitsLimit() {
        return getIssueTabRepoCommitsLimit(jiraAuthenticationContext.getLoggedInUser());
    }

    public int getIssueTabRepoCommitsLimit(@Nullable ApplicationUser user) {
        // The cast result is unboxed to int, so a null stored value would throw
        // NullPointerException here.
        return (Integer) userSettingsManager.getSettings(user, SettingsKey.USER_PROFILE__ISSUE_TAB_REPO_COMMITS_LIMIT);
    }

    public void setIssueTabRepoCommitsLimit(@Nonnull ApplicationUser user, int limit) {
        // The allowed range is 1 to the maximum, inclusive, and the maximum is read from global
        // settings on every call. With a maximum of 50, limits 1 and 50 are stored, while 0 and 51
        // throw WrongParameterValueException and nothing is written.
        int maxCommitsCount = globalSettingsManager.getMaxShowedGitCommitsPerPage();
        if (limit < 1 || limit > maxCommitsCount) {
            throw new WrongParameterValueException("git.error.range.value.param", "limit", 1, maxCommitsCount);
        }
        userSettingsManager.setSettings(user, SettingsKey.USER_PROFILE__ISSUE_TAB_REPO_COMMITS_LIMIT, limit);
    }

    public int getEnabledGitKrakenApp() {
        return getEnabledGitKrakenApp(jiraAuthenticationContext.getLoggedInUser());
    }

    public void setEnabledGitKrakenApp(@Nonnull ApplicationUser user, int enabledGitKrakenApp) {
        userSettingsManager.setSettings(user, SettingsKey.USER_PROFILE__ENABLED_GIT_KRAKEN_APP, enabledGitKrakenApp);
    }

    /**
     * Only the logged-in-user form of this getter is public. As with the commit limit, the Integer
     * cast is unboxed, so the stored value must be a non-null Integer.
     */
    private int getEnabledGitKrakenApp(@Nullable ApplicationUser user) {
        return (Integer) userSettingsManager.getSettings(user, SettingsKey.USER_PROFILE__ENABLED_GIT_KRAKEN_APP);
    }

    public int getEnabledGitLensApp() {
        return getEnabledGitLensApp(jiraAuthenticationContext.getLoggedInUser());
    }

    public void setEnabledGitLensApp(@Nonnull ApplicationUser user, int enabledGitLensApp) {
        userSettingsManager.setSettings(user, SettingsKey.USER_PROFILE__ENABLED_GIT_LENS_APP, enabledGitLensApp);
    }

    /**
     * This is the private per-user read for the GitLens key, with the same Integer unboxing rule
     * as the GitKraken getter.
     */
    private int getEnabledGitLensApp(@Nullable ApplicationUser user) {
        return (Integer) userSettingsManager.getSettings(user, SettingsKey.USER_PROFILE__ENABLED_GIT_LENS_APP);
    }
}
