/*
 * Decides whether the license and maintenance reminder banner should appear, and records when a
 * user dismisses it. License facts come from LicensingUtils through the injected license manager.
 * The dismissal is an attribute on the HTTP session, so it lasts until that session ends and does
 * not carry over to other sessions. The protected wrappers are called by the REST resource in the
 * same package.
 */
package com.alnodex.jira.git.jiraservices.licensing;

import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceBannerManager
{
    /**
     * Session attribute saying that user dismissed reminder. Applied to all HTTP session life
     * (i.e., to end of session)
     */
    private final static String LICENSE_EXPIRATION_REMINDER_FLAG = "LICENSE_EXPIRATION_REMINDER_FLAG";

    private static Logger log = LoggerFactory.getLogger(MaintenanceBannerManager.class);

    private PluginLicenseManager licenseManager;

    public MaintenanceBannerManager(final PluginLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * @return true if maintenance is expired
     */
    public boolean isMaintenanceExpired()
    {
        return LicensingUtils.isMaintenanceExpired(licenseManager);
    }

    /**
     * Any non-null value under the flag counts as dismissed. getSession() without arguments
     * creates a session if the request has none.
     */
    public boolean isLicenseReminderDissmissed(final HttpServletRequest httpRequest)
    {
        return httpRequest.getSession().getAttribute(LICENSE_EXPIRATION_REMINDER_FLAG) != null;
    }

    protected void setLicenseReminderDissmissed(HttpServletRequest httpRequest)
    {
        // Marks the current session as dismissed; isLicenseReminderRequired then returns false for
        // the rest of that session.
        httpRequest.getSession().setAttribute(LICENSE_EXPIRATION_REMINDER_FLAG,Boolean.TRUE);
    }

    /**
     * Should or not the version expiration reminder be presented
     *
     * @param httpRequest http request
     */
    public boolean isLicenseReminderRequired(HttpServletRequest httpRequest)
    {
        // Both day counts are read before the dismissal check, so an absent license makes the
        // first call throw and the method returns false. Example: maintenance 20 days away and
        // license 10 days away gives true, because 10 <= 15. With no expiry dates both counts are
        // Integer.MAX_VALUE and the result is false.
        try
        {
            int daysBeforeMaintenanceExpire = getDaysBeforeMaintenanceExpire();
            int daysBeforeLicenseExpire = getDaysBeforeExpire();

            return (
                !isLicenseReminderDissmissed(httpRequest)
            &&
                (daysBeforeMaintenanceExpire <= LicensingUtils.NOTIFICATION_PERIOD
                        ||
                 daysBeforeLicenseExpire <= LicensingUtils.NOTIFICATION_PERIOD)
            );
        }
        catch (LicenseUndefinedException e)
        {
            log.error("Something went wrong with license during a reminder calculation", e);
            return false;
        }
    }

    protected boolean isLicenseExpired()
    {
        return LicensingUtils.isLicenseExpired(licenseManager);
    }

    protected boolean isEvaluationLicense()
    {
        return LicensingUtils.isEvaluationLicense(licenseManager);
    }

    protected int getDaysBeforeExpire()
            throws LicenseUndefinedException
    {
        return LicensingUtils.getDaysBeforeExpire(licenseManager);
    }

    protected int getDaysBeforeMaintenanceExpire()
            throws LicenseUndefinedException
    {
        return LicensingUtils.getDaysBeforeMaintenanceExpire(licenseManager);
    }

}
