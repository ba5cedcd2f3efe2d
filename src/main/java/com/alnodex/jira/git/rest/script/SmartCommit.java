package com.alnodex.jira.git.rest.script;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of POST /script/smartcommit/{scriptName}: a test smart commit command (issue key and
 * argument are required) on a test commit, to run the smart commit script with.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartCommit extends UserResolutionRequest {
	private String issueKey;
	/**
	 * Argument of the command, e.g. "2h" for "ABC-1 #log 2h"
	 */
	private String commandArgument;

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public String getCommandArgument() {
		return commandArgument;
	}

	public void setCommandArgument(String commandArgument) {
		this.commandArgument = commandArgument;
	}
}
