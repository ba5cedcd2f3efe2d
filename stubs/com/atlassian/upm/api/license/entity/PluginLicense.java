/* Stand-in for the host API (plug-in licence): only what the plug-in calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/** A plug-in licence. */
public interface PluginLicense {
    /** @return what is wrong with the licence, or none when it is valid */
    Option<LicenseError> getError();

    /** @return when the licence ends, or none when it does not */
    Option<DateTime> getExpiryDate();

    /** @return when maintenance ends, or none when it does not */
    Option<DateTime> getMaintenanceExpiryDate();

    boolean isEvaluation();

    boolean isMaintenanceExpired();
}
