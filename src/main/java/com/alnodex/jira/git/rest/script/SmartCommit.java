package com.alnodex.jira.git.rest.script;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of POST /script/smartcommit/{scriptName}: a test smart commit command (issue key and
 * argument are required) to run the smart commit script with.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartCommit {
	private String issueKey;
	/**
	 * Argument of the command, e.g. "2h" for "ABC-1 #log 2h"
	 */
	private String commandArgument;
	private String revision;
	/**
	 * Commit time in seconds since the epoch; null means now
	 */
	private Integer commitTime;
	private String commitComment;
	private String authorEmail;
	private String authorName;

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

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public Integer getCommitTime() {
		return commitTime;
	}

	public void setCommitTime(Integer commitTime) {
		this.commitTime = commitTime;
	}

	public String getCommitComment() {
		return commitComment;
	}

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
}
