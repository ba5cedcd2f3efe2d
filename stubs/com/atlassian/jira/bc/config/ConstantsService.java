/* Stand-in for the host API (issue constants service): only what the plug-in calls. */
package com.atlassian.jira.bc.config;

import java.util.Collection;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

public interface ConstantsService {
    ServiceOutcome<Collection<Status>> getAllStatuses(ApplicationUser user);
}
