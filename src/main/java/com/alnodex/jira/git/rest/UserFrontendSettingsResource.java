/*
 * Stores per-user frontend settings over JSON REST at /user-frontend-settings. A GET reports the
 * GitKraken and GitLens banner flags, a PUT updates those two flags, and a POST writes a raw
 * string under a key named in the path. Each handler rejects a null current user with
 * NullUserException before touching any setting. The two banner flags are kept as the strings
 * "true" and "false" under FrontendKey entries.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.exceptions.NullUserException;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.KeyDoesNotExistException;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/user-frontend-settings")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UserFrontendSettingsResource {

    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitKrakenUtils gitKrakenUtils;
    private final UserFrontendSettingsManager userFrontendSettingsManager;

    public UserFrontendSettingsResource(GitPluginPermissionManager gitPluginPermissionManager,
                                        GitKrakenUtils gitKrakenUtils,
                                        UserFrontendSettingsManager userFrontendSettingsManager) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.gitKrakenUtils = gitKrakenUtils;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
    }

    @GET
    @Path("/gk-integration-settings")
    public GkIntegrationSettingsResponse getGkIntegrationSettings() {
        final ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if (user == null) {
            throw new NullUserException();
        }

        // A user without plugin read access gets both flags false instead of an error. The current
        // user is fetched a second time for this check.
        if (!gitPluginPermissionManager.hasReadAccess(gitPluginPermissionManager.getCurrentUser())) {
            return new GkIntegrationSettingsResponse(false, false);
        }

        // Each flag stays false unless its integration is enabled in GitKrakenUtils and the stored
        // string parses as true, ignoring case. Example: GitKraken enabled with stored "TRUE" and
        // GitLens disabled with stored "true" gives (true, false). A missing setting that comes
        // back as null also parses as false.
        boolean isGitKrakenEnabled = false;
        boolean isGitLensEnabled = false;

        if (gitKrakenUtils.isGitKrakenEnabled()) {
            String setting = userFrontendSettingsManager.getFrontendSettings(user, FrontendKey.GIJ_TO_GK_BANNER_IS_SHOWN);
            isGitKrakenEnabled = Boolean.parseBoolean(setting);
        }

        if (gitKrakenUtils.isGitLensEnabled()) {
            String setting = userFrontendSettingsManager.getFrontendSettings(user, FrontendKey.GIJ_TO_GL_BANNER_IS_SHOWN);
            isGitLensEnabled = Boolean.parseBoolean(setting);
        }

        return new GkIntegrationSettingsResponse(isGitKrakenEnabled, isGitLensEnabled);
    }

    @PUT
    @Path("/gk-integration-settings")
    public DefaultRestResponse setGkIntegrationSettings(GkIntegrationSettingsRequest gkIntegrationSettings) {
        final ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if (user == null) {
            throw new NullUserException();
        }

        // A null field means leave that key unchanged, so a body with only gkBannerShown set
        // writes just the GitKraken key.
        if (gkIntegrationSettings.getGkBannerShown() != null) {
            userFrontendSettingsManager.setFrontendSettings(
                    user,
                    FrontendKey.GIJ_TO_GK_BANNER_IS_SHOWN,
                    String.valueOf(gkIntegrationSettings.getGkBannerShown())
            );
        }

        if (gkIntegrationSettings.getGlBannerShown() != null) {
            userFrontendSettingsManager.setFrontendSettings(
                    user,
                    FrontendKey.GIJ_TO_GL_BANNER_IS_SHOWN,
                    String.valueOf(gkIntegrationSettings.getGlBannerShown())
            );
        }

        //Hiding either banner hides both
        if (Boolean.FALSE.equals(gkIntegrationSettings.getGkBannerShown()) ||
                Boolean.FALSE.equals(gkIntegrationSettings.getGlBannerShown())) {
            // This runs after the individual writes, so false wins. For example, gk=true with
            // gl=false first stores "true" and "false", then ends with both keys "false".
            userFrontendSettingsManager.setFrontendSettings(user, FrontendKey.GIJ_TO_GK_BANNER_IS_SHOWN, String.valueOf(false));
            userFrontendSettingsManager.setFrontendSettings(user, FrontendKey.GIJ_TO_GL_BANNER_IS_SHOWN, String.valueOf(false));
        }

        return new DefaultRestResponse();
    }

    @POST
    @Path("/{frontendKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public DefaultRestResponse setFrontendSettings(@PathParam("frontendKey") String frontendKey,
                                                   String settings) throws KeyDoesNotExistException {
        final ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if (user == null) {
            throw new NullUserException();
        }

        userFrontendSettingsManager.setFrontendSettings(user, frontendKey, settings);
        return new DefaultRestResponse();
    }

}
