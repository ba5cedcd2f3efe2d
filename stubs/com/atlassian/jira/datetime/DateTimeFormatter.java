/* Stand-in for the host API (date formatter): only what the plug-in calls. */
package com.atlassian.jira.datetime;

import java.util.Date;
import com.atlassian.jira.user.ApplicationUser;

public interface DateTimeFormatter {
    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter forUser(ApplicationUser user);

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);
}
