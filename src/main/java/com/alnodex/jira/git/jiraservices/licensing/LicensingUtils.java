/*
 * Static helpers that turn the state of a plugin license manager into yes/no answers, status keys
 * and day counts. Each method reads the manager's license option and branches on whether it is
 * defined. Most of them first test for a development or CI Tomcat environment and return a fixed
 * value there. The two day-count methods share one helper that measures whole days from now to an
 * optional date. They throw LicenseUndefinedException when no license exists, while the boolean
 * checks log the missing license and answer false.
 */
package com.alnodex.jira.git.jiraservices.licensing;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.alnodex.jira.git.utils.EnvironmentUtil;
import com.alnodex.jira.git.utils.SystemClock;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licensing utils
 */
public class LicensingUtils
{
    private static Logger log = LoggerFactory.getLogger(LicensingUtils.class);

    /**
     * The time in days we should start prompt user that maintenance is about to expire
     */
    public static final int NOTIFICATION_PERIOD = 15;

    /**
     * Check if plugin has license and it is valid
     * @param licenseManager   license manager instance
     * @return true if the license is OK
     */
    public static boolean isLicensed(PluginLicenseManager licenseManager)
    {
        // In a development or CI Tomcat environment the license counts as valid without asking the
        // manager.
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat())
        {
            return true;
        }

        // Only a defined license with no error passes; an absent license, or one that carries any
        // license error, fails.
        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            if (pluginLicense.getError().isDefined())
            {
                log.error("Git Integration plugin license has error: {}", pluginLicense.getError());
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Maps the license state to an i18n key: git.license.nolicense when absent, git.license.valid
     * when error-free, otherwise the error's enum name appended to git.license. It has no
     * development-mode bypass.
     */
    public static String getStatus(PluginLicenseManager licenseManager)
    {
        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            if (pluginLicense.getError().isDefined())
            {
                LicenseError licenseError = pluginLicense.getError().get();
                // An error constant named X yields the key git.license.X, so the message bundle
                // needs one entry per error constant.
                return "git.license." + licenseError.name();
            }
            else
            {
                return "git.license.valid";
            }
        }
        else
        {
            return "git.license.nolicense";
        }
    }

    /**
     * An absent license and development mode both count as not evaluation.
     */
    protected static boolean isEvaluationLicense(PluginLicenseManager licenseManager)
    {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat())
        {
            return false;
        }

        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            return pluginLicense.isEvaluation();
        }

        return false;
    }

    /**
     * Returns zero in development mode and Integer.MAX_VALUE when the license has no expiry date.
     * It throws rather than returning a number when no license is defined, so every caller must
     * handle that case.
     */
    protected static int getDaysBeforeExpire(final PluginLicenseManager licenseManager)
            throws LicenseUndefinedException
    {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat())
        {
            return 0;
        }

        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            return getDaysUntil(pluginLicense.getExpiryDate());
        }
        else
        {
            throw new LicenseUndefinedException();
        }
    }

    /**
     * Same contract as getDaysBeforeExpire, applied to the maintenance expiry date.
     */
    protected static int getDaysBeforeMaintenanceExpire(final PluginLicenseManager licenseManager)
            throws LicenseUndefinedException
    {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat())
        {
            return 0;
        }

        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            return getDaysUntil(pluginLicense.getMaintenanceExpiryDate());
        }
        else
        {
            throw new LicenseUndefinedException();
        }
    }

    /**
     * Days.daysBetween counts only complete days and drops the remainder. A date 36 hours ahead
     * gives 1, one 10 hours ahead gives 0, and one 36 hours past gives -1. An undefined date means
     * no expiry and maps to Integer.MAX_VALUE, which is never within the notification period.
     */
    private static int getDaysUntil(final Option<DateTime> dateOption)
    {
        return (dateOption.isDefined()
                    ?
                Days.daysBetween(DateTime.now(),dateOption.get()).getDays()
                    :
                Integer.MAX_VALUE);
    }

    /**
     * Compares the expiry instant with SystemClock's current time, to the millisecond. In
     * development mode it reports the license as expired.
     */
    public static boolean isLicenseExpired(PluginLicenseManager licenseManager)
    {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat())
        {
            return true;
        }

        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            Option<DateTime> expireDateOption = pluginLicense.getExpiryDate();
            if (!expireDateOption.isDefined())
            {
                // empty value stands for 'never'
                return false;
            }

            long expireDate = expireDateOption.get().getMillis();
            long now = SystemClock.getInstance().getCurrentMilliseconds();

            // Strictly earlier: a license whose expiry equals the current millisecond is not yet
            // expired.
            return expireDate < now;
        }
        else
        {
            // A missing license is only logged and reported as not expired.
            log.warn("Error obtaining License manager: license is undefined");
            return false;
        }
    }

    /**
     * Relies on the license's own maintenance-expired flag instead of comparing dates here. In
     * development mode it reports expired.
     */
    public static boolean isMaintenanceExpired(PluginLicenseManager licenseManager)
    {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat())
        {
            return true;
        }

        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            // check license maintenance time
            boolean expired = pluginLicense.isMaintenanceExpired();

            return expired;
        }
        else
        {
            log.warn("Error obtaining License manager: license is undefined");
            return false;
        }
    }

}
