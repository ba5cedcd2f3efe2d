package com.alnodex.jira.git.rest.script;

import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of POST /script/on-commit: a test commit to run the on-commit script with. Every field
 * is optional except the commit comment; missing ones get sample values.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunOnCommitScriptRequest {
	private String commitComment;
	private String branchName;
	private String revision;
	/**
	 * Commit time in seconds since the epoch; null means now
	 */
	private Integer commitTime;
	private String authorEmail;
	private String authorName;
	private CommitProcessor.CommitProperties commitProperties;

	public String getCommitComment() {
		return commitComment;
	}

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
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

	public CommitProcessor.CommitProperties getCommitProperties() {
		return commitProperties;
	}

	public void setCommitProperties(CommitProcessor.CommitProperties commitProperties) {
		this.commitProperties = commitProperties;
	}
}
