/*
 * REST endpoints under /maintenance-banner that feed the license reminder banner. GET gathers
 * license facts from the banner manager into a JSON map, including whether to show the banner and
 * a localized message. Showing requires both admin access and a required reminder. POST dismiss
 * sets the session flag that makes later GET calls in the same session report show as false.
 */
package com.alnodex.jira.git.jiraservices.licensing;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/maintenance-banner")
public class MaintenanceBannerResource
{
    private final MaintenanceBannerManager maintenanceBannerManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;

    private final I18nHelper i18nHelper;

    public MaintenanceBannerResource(
            MaintenanceBannerManager maintenanceBannerManager,
            GitPluginPermissionManager gitPluginPermissionManager,
            I18nHelper i18nHelper
    )
    {
        this.maintenanceBannerManager = maintenanceBannerManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.i18nHelper = i18nHelper;
    }

    @POST
    @Path("dismiss")
    @Produces({MediaType.APPLICATION_JSON})
    public Response dismissBanner(@Context HttpServletRequest request)
    {
        // success is stored as the string "true", not as a boolean.
        Map<String, Object> response = new HashMap<>();
        response.put("success", "true");

        // Only the caller's session is affected; other users and sessions still see the banner.
        maintenanceBannerManager.setLicenseReminderDissmissed(request);

        return Response.ok(response).build();
    }

    /**
     * Here the day-count calls let LicenseUndefinedException leave the method, so with no license
     * defined no map is returned. This differs from isLicenseReminderRequired, which catches that
     * exception.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMaintenanceInfo(@Context HttpServletRequest request)
            throws LicenseUndefinedException
    {
        Map<String, Object> response = new HashMap<>();
        response.put("success", "true");
        // The && evaluates the reminder check only for users with admin access.
        response.put("show", gitPluginPermissionManager.hasAdminAccess() && maintenanceBannerManager.isLicenseReminderRequired(request));

        response.put("isMaintenanceExpired", maintenanceBannerManager.isMaintenanceExpired());
        response.put("isLicenseExpired", maintenanceBannerManager.isLicenseExpired());
        response.put("maintenanceDays", maintenanceBannerManager.getDaysBeforeMaintenanceExpire());
        response.put("licenseDays", maintenanceBannerManager.getDaysBeforeExpire());
        response.put("isEvaluation", maintenanceBannerManager.isEvaluationLicense());

        // Evaluation licenses get license-period messages and all others get maintenance-period
        // messages. Within each branch an expired state comes first, then a zero-day count, and
        // otherwise the day count is passed as the message argument.
        String licenseBannerMessage;
        String i18nPrefix = "plugin.license.storage.admin";
        if (maintenanceBannerManager.isEvaluationLicense())
        {
            if (maintenanceBannerManager.isLicenseExpired())
            {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".license.period.expired");
            } else if (maintenanceBannerManager.getDaysBeforeExpire() == 0)
            {
                // Zero means less than one whole day remains, or development mode. Example: an
                // expiry 10 hours ahead is not expired, and daysBetween gives 0, so the "expires
                // today" text is chosen.
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".license.period.expires.today");
            } else
            {
                // Example: with 3 whole days left, 3 is substituted into the
                // license.period.expires text.
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".license.period.expires", maintenanceBannerManager.getDaysBeforeExpire());
            }
        } else
        {
            if (maintenanceBannerManager.isMaintenanceExpired())
            {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".maintenence.period.expired");
            } else if (maintenanceBannerManager.getDaysBeforeMaintenanceExpire() == 0)
            {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".maintenence.period.expires.today");
            } else
            {
                // The maintenance day count, for example 12, becomes the message argument.
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".maintenence.period.expires", maintenanceBannerManager.getDaysBeforeMaintenanceExpire());
            }
        }

        response.put("licenseBannerMessage", licenseBannerMessage);

        return Response.ok(response).build();
    }
}
