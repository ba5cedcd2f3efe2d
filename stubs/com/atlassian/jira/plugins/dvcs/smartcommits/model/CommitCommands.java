/* Stand-in for the host API (commands parsed from a commit message): only what the plug-in calls. */
package com.atlassian.jira.plugins.dvcs.smartcommits.model;

import java.util.Date;
import java.util.List;

public interface CommitCommands {
    List<CommitCommand> getCommands();

    String getRevision();

    void setRevision(String revision);

    String getCommitComment();

    void setCommitComment(String commitComment);

    Date getCommitDate();

    void setCommitDate(Date commitDate);

    String getAuthorEmail();

    void setAuthorEmail(String authorEmail);

    String getAuthorName();

    void setAuthorName(String authorName);

    /** One command: the issue key, the command name and its arguments. */
    class CommitCommand {
        private final String issueKey;
        private final String commandName;
        private final List<String> arguments;

        public CommitCommand(String issueKey, String commandName, List<String> arguments) {
            this.issueKey = issueKey;
            this.commandName = commandName;
            this.arguments = arguments;
        }

        public String getIssueKey() {
            return issueKey;
        }

        public String getCommandName() {
            return commandName;
        }

        public List<String> getArguments() {
            return arguments;
        }
    }
}
