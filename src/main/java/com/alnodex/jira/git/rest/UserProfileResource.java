/*
 * Serves the current user's git-plugin profile over REST. A form POST stores four per-user
 * preferences and answers with a profile that merges the stored values with the matching global
 * settings. A GET lists the git integrations the user may see and marks which ones already have a
 * personal access token on record. Both endpoints reject a request without a resolved user before
 * touching any manager, and the listing turns not-yet-loaded managers into a flag instead of an
 * error.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.exceptions.NullUserException;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.profile.UserProfileData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/user-profile")
public class UserProfileResource {


    /**
     * Holds the per-user preferences written and then read back by the POST endpoint.
     */
    private final UserProfileManager                userProfileManager;
    private final UserPatsManager userPatsManager;
    private final MultipleGitRepositoryManager       repositoryManager;
    private final GitPluginPermissionManager         permissionManager;
    private final GlobalSettingsManager              globalSettingsManager;
    private final JiraAuthenticationContext          jiraAuthenticationContext;


    public UserProfileResource(final UserProfileManager userProfileManager, final UserPatsManager userPatsManager,
        final MultipleGitRepositoryManager repositoryManager, final GitPluginPermissionManager permissionManager,
        final GlobalSettingsManager globalSettingsManager,
        final JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.userProfileManager = userProfileManager;
        this.userPatsManager = userPatsManager;
        this.repositoryManager = repositoryManager;
        this.permissionManager = permissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }


    /**
     * XSRF checking applies because this call writes user data; the limit is handed to the manager
     * as received, with no range check here.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresXsrfCheck
    public Response updateUserProfile(@FormParam("sendCommitEmails") boolean sendCommitEmails,
        @FormParam("issueTabRepoCommitsLimit") int issueTabRepoCommitsLimit,
        @FormParam("userEnableGitKrakenApp") boolean enableGitKrakenApp,
        @FormParam("userEnableGitLensApp") boolean enableGitLensApp)
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null)
        {
            throw new NullUserException();
        }

        // All four writes finish before any read, so the profile below is assembled after the new
        // values are stored.
        userProfileManager.setSendCommitEmails(user, sendCommitEmails);
        userProfileManager.setIssueTabRepoCommitsLimit(user, issueTabRepoCommitsLimit);
        // The two app flags are stored as integers: true becomes 1 and false becomes 0.
        userProfileManager.setEnabledGitKrakenApp(user, enableGitKrakenApp ? 1 : 0);
        userProfileManager.setEnabledGitLensApp(user, enableGitLensApp ? 1 : 0);

        Map<String, Object> response = new HashMap<>();
        // Each user value sits beside its global counterpart (commit emails and both app flags) so
        // the client can tell a user choice from a site-wide switch; the user values come from the
        // manager's no-argument getters.
        response.put("profile", new UserProfileData(userProfileManager.getSendCommitEmails(),
            userProfileManager.getIssueTabRepoCommitsLimit(),
            globalSettingsManager.getSendCommitNotificationEmails(),
            globalSettingsManager.getEnabledGitKrakenApp(), userProfileManager.getEnabledGitKrakenApp(),
            globalSettingsManager.getEnabledGitLensApp(), userProfileManager.getEnabledGitLensApp()));

        return Response.ok(response).build();
    }

    /**
     * Resolves the user through the permission manager rather than the authentication context, and
     * returns the visible integrations plus a flag that is true only when the managers are not
     * loaded.
     */
    @GET
    @Path("/integration-pats")
    @Produces(MediaType.APPLICATION_JSON)
    public IntegrationPatsResponse getIntegrations()
    {
        ApplicationUser user = permissionManager.getCurrentUser();
        if (user == null)
        {
            throw new NullUserException();
        }

        // Evaluated once before the stream so the admin check is not repeated per manager; admins
        // skip the per-repository read check.
        boolean hasAdminAccess = permissionManager.hasAdminAccess();

        // The token lookup sits outside the try, so only the manager listing is covered by the
        // not-loaded fallback.
        final Map<Integer, UserPatView> userPats = this.userPatsManager.getPats(user);

        try
        {
            // Managers with no integration type or of type FILESPACE are dropped first, which
            // guarantees getIntegrationType() is non-null when name() is called in the map step.
            List<IntegrationPat> integrationPats =
                    this.repositoryManager.getAggregatedGitManagerList().stream()
                            .filter(manager -> manager.getIntegrationType() != null &&
                                    manager.getIntegrationType() != IntegrationType.FILESPACE)
                            .filter(GitManager.BY_ACTIVE_AND_ENABLED)
                            .filter(agm -> hasAdminAccess || permissionManager.hasReadAccessByAggregatedGitManager(agm, user))
                            .map(agm -> {
                                final UserPatView patEntry = userPats.get(agm.getId());
                                // A token counts only when an entry exists for this manager's id
                                // and that entry is not empty.
                                final boolean hasUserPat = patEntry != null && !patEntry.isEmpty();
                                return new IntegrationPat(agm.getId(), agm.getDisplayName(), agm.getIntegrationType().name(), hasUserPat);
                            })
                            .collect(Collectors.toList());

            return new IntegrationPatsResponse(integrationPats, false);
        }
        catch (GitManagersAreNotLoadedException ignore)
        {
            // The list is null here, not empty, so clients must check the flag before reading it.
            return new IntegrationPatsResponse(null, true);
        }
    }
}
