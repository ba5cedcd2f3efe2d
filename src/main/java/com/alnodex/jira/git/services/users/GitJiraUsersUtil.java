package com.alnodex.jira.git.services.users;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * These methods could help searching for Jira users based on Git revisions and get user login/avatar info
 */
public interface GitJiraUsersUtil {

    /**
     * Never returns null. An author without a matching Jira user yields an AuthorInfo with
     * isAJiraUser false.
     */
    AuthorInfo getAuthorDataByRevision(RevCommit revision);

    /**
     * Returns AuthorInfo for a user with given username in Jira.
     * If user with given username does not exist, an AuthorInfo with "isAJiraUser" = false
     * and the given name as displayName is returned.
     * @param name username of the user.
     * @return the user information.
     */
    AuthorInfo getAuthorInfoByJiraName(String name);

    /**
     * Matches on the author email only and returns null when no user has that email.
     */
    ApplicationUser findJiraUserByRevision(RevCommit revision);

    /**
     * Returns the first user found by the specified email,
     * or null if there was no result available.
     */
    @Nullable
    ApplicationUser getUserByEmail(String email);

    ApplicationUser getUserByUsername(String username);
    ApplicationUser extractAssignee(Issue issue);

    /**
     * Calculates URL for a user on its profile page.
     * @param user the mentioned user.
     * @return the requested url.
     */
    String getUserProfileUrl(ApplicationUser user);

    /**
     * Calculates URL for a user avatar as seen by the current user.
     * @param user the mentioned user.
     * @return the requested URL.
     */
    String getUserAvatarUrl(ApplicationUser user);
    /**
     * The URL is resolved as seen by viewer. A null viewer or user gives a fixed placeholder URL.
     */
    String getUserAvatarUrl(ApplicationUser viewer, ApplicationUser user);

    @Nullable
    ApplicationUser getRemoteUserFromRequest(GetActionsRequest request);

    @Nullable
    ApplicationUser getRemoteUserFromRequest(ShowPanelRequest request);

    ApplicationUser getUserFromBrowseContext(BrowseContext context);

    /**
     * Returns null for a null user.
     */
    @Nullable
    TimeZone getTimeZoneForUser(ApplicationUser user);

    /**
     * Returns null for a null date. A null user falls back to the default time zone.
     */
    @Nullable
    String formatToIsoForUser(Date date, ApplicationUser user);

    @Nullable
    String formatToIsoForCurrentUser(Date date);
}
