/* Stand-in for the host API (time zones of users): only what the plug-in calls. */
package com.atlassian.jira.timezone;

import java.util.TimeZone;
import com.atlassian.jira.user.ApplicationUser;

public interface TimeZoneManager {
    TimeZone getLoggedInUserTimeZone();

    TimeZone getTimeZoneforUser(ApplicationUser user);
}
