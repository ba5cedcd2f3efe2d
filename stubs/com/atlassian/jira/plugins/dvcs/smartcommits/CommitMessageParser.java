/* Stand-in for the host API (smart commit message parser): only what the plug-in calls. */
package com.atlassian.jira.plugins.dvcs.smartcommits;

import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;

public interface CommitMessageParser {
    CommitCommands parseCommitComment(String comment);
}
