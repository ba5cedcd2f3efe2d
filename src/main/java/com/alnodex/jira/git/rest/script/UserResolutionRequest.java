package com.alnodex.jira.git.rest.script;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of POST /script/on-user-resolution: a test commit whose author the user resolution
 * script is to find. Missing fields get sample values.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResolutionRequest {
	private String revision;
	/**
	 * Commit time in seconds since the epoch; null means now
	 */
	private Integer commitTime;
	private String commitComment;
	private String authorEmail;
	private String authorName;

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
