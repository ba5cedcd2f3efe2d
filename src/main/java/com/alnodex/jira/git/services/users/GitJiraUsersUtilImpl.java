/*
 * Connects Git commit authors and Jira users. A commit author is matched to a Jira user by email.
 * From the match it builds AuthorInfo, falling back to the raw Git identity when no user is found.
 * Avatar and profile URLs are computed as seen by a viewer, and dates are formatted as ISO strings
 * in a user's time zone. Author lookups go through getUserByEmail, and avatars through the
 * two-argument getUserAvatarUrl with the current user as viewer.
 */
package com.alnodex.jira.git.services.users;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.utils.UrlManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public class GitJiraUsersUtilImpl implements GitJiraUsersUtil {

    private final AvatarService avatarService;
    private final UserSearchService userSearchService;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final TimeZoneManager timeZoneManager;
    private final UrlManager urlManager;

    public GitJiraUsersUtilImpl(AvatarService avatarService,
                                UserSearchService userSearchService,
                                GitPluginPermissionManager gitPluginPermissionManager,
                                TimeZoneManager timeZoneManager,
                                UrlManager urlManager) {
        this.avatarService = avatarService;
        this.userSearchService = userSearchService;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.timeZoneManager = timeZoneManager;
        this.urlManager = urlManager;
    }

    @Override
    public AuthorInfo getAuthorDataByRevision(RevCommit revision) {
        // When no Jira user matches, the author's Git name and email are used, and
        // getUserAvatarUrl(null) yields the generic avatar.
        ApplicationUser jiraUser = findJiraUserByRevision(revision);
        return jiraUser != null
                ? getAuthorInfoByJiraUser(jiraUser)
                : new AuthorInfo(false,
                    revision.getAuthorIdent().getName(),
                    null,
                    null,
                    getUserAvatarUrl(null),
                    null,
                    revision.getAuthorIdent().getEmailAddress()
                );
    }

    @Override
    public AuthorInfo getAuthorInfoByJiraName(String name) {
        // For an unknown name the name itself becomes the display name, with no email, user name,
        // key or profile URL.
        ApplicationUser user = UserUtils.getUser(name);
        return user != null
                ? getAuthorInfoByJiraUser(user)
                : new AuthorInfo(false, name, null, null, getUserAvatarUrl(null), null, null);
    }

    @Override
    public ApplicationUser findJiraUserByRevision(RevCommit revision) {
        PersonIdent authorIdent = revision.getAuthorIdent();
        // Matching uses the author email only; the Git author name is never consulted.
        return getUserByEmail(authorIdent.getEmailAddress());
    }

    @Override
    @Nullable
    public ApplicationUser getUserByEmail(String email) {
        Iterable<ApplicationUser> users = userSearchService.findUsersByEmail(email);
        // If several users share the email, the first one the search returns wins; an empty result
        // gives null.
        return users.iterator().hasNext() ? users.iterator().next() : null;
    }

    @Override
    public ApplicationUser getUserByUsername(String username) {
        return UserUtils.getUser(username);
    }

    @Override
    public ApplicationUser extractAssignee(Issue issue) {
        return issue.getAssignee();
    }

    @Override
    public String getUserProfileUrl(ApplicationUser user) {
        // A null user gives null; otherwise the Jira base URL is joined with the profile page path
        // and the user's name.
        return user == null ? null : String.format("%s/secure/ViewProfile.jspa?name=%s",
                                                   urlManager.getJiraBaseUrl(), user.getName());
    }

    @Override
    public String getUserAvatarUrl(ApplicationUser user) {
        // The viewer is whoever the permission manager reports as the current user, so the result
        // can differ between requests.
        return getUserAvatarUrl(gitPluginPermissionManager.getCurrentUser(), user);
    }

    @Override
    public String getUserAvatarUrl(ApplicationUser viewer, ApplicationUser user) {
        // If either the viewer or the subject is missing, a fixed generic avatar URL is returned
        // instead of asking the avatar service.
        if (user == null || viewer == null)
            return "https://secure.gravatar.com/avatar/unknown?d=mm";

        return avatarService.getAvatarURL(viewer, user).toString();
    }

    @Override
    @Nullable
    public ApplicationUser getRemoteUserFromRequest(GetActionsRequest request) {
        return request.remoteUser();
    }

    @Override
    @Nullable
    public ApplicationUser getRemoteUserFromRequest(ShowPanelRequest request) {
        return request.remoteUser();
    }

    @Override
    public ApplicationUser getUserFromBrowseContext(BrowseContext context) {
        return context.getUser();
    }

    @Override
    @Nullable
    public TimeZone getTimeZoneForUser(@Nullable ApplicationUser user) {
        if (user == null)
            return null;
        return timeZoneManager.getTimeZoneforUser(user);
    }

    @Override
    @Nullable
    public String formatToIsoForUser(@Nullable Date date, @Nullable ApplicationUser user) {
        // A null user leads to a null time zone, so the date is formatted in the JVM default zone.
        return formatIso(date, user == null ? null : getTimeZoneForUser(user));
    }

    @Override
    @Nullable
    public String formatToIsoForCurrentUser(Date date) {
        return formatIso(date, timeZoneManager.getLoggedInUserTimeZone());
    }

    /**
     * Builds AuthorInfo for a matched Jira user: isAJiraUser is true, and the key fills the
     * accountId slot.
     */
    private AuthorInfo getAuthorInfoByJiraUser(ApplicationUser user) {
        return new AuthorInfo(true,
                user.getDisplayName(),
                user.getName(),
                user.getKey(),
                getUserAvatarUrl(user),
                getUserProfileUrl(user),
                user.getEmailAddress()
        );
    }

    @Nullable
    public static String formatIso(@Nullable Date date, @Nullable TimeZone timeZone) {
        if (date == null)
            return null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // pattern is commons-lang's ISO date-time-with-offset pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern());
        // Without a time zone the formatter keeps the JVM default zone.
        if (timeZone != null) dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }
}
