/* Stand-in for the host API (smart commit runner): only what the plug-in calls. */
package com.atlassian.jira.plugins.dvcs.smartcommits;

import java.util.Set;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;

public interface SmartcommitsService {
    CommandsResults doCommands(CommitCommands commands, Set<Long> projectIds);
}
