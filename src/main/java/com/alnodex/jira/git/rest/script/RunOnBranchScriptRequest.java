/*
 * Holds a test branch event as Jackson binds it from JSON. Auto-detection uses the public getters
 * and setters, and unknown properties are skipped. Any field absent from the body stays null, and
 * toString renders all six fields for logging.
 */
package com.alnodex.jira.git.rest.script;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of POST /script/on-branch-created|updated|deleted: a test branch event to run the branch
 * script with. Missing fields get sample values.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunOnBranchScriptRequest {
	private String branchName;
	private String revision;
	/**
	 * Revision before the event
	 */
	private String oldRevision;
	/**
	 * This is an Integer rather than an int, so a missing id stays null instead of becoming 0.
	 */
	private Integer repositoryId;
	private String repositoryName;
	private String repositoryOrigin;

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

	public String getOldRevision() {
		return oldRevision;
	}

	public void setOldRevision(String oldRevision) {
		this.oldRevision = oldRevision;
	}

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryOrigin() {
		return repositoryOrigin;
	}

	public void setRepositoryOrigin(String repositoryOrigin) {
		this.repositoryOrigin = repositoryOrigin;
	}

	@Override
	public String toString() {
		// String concatenation turns null fields into the text null, so a missing branch shows as
		// branchName='null' inside quotes; only repositoryId is written without quotes.
		return "RunOnBranchScriptRequest{"
				+ "branchName='" + branchName + '\''
				+ ", revision='" + revision + '\''
				+ ", oldRevision='" + oldRevision + '\''
				+ ", repositoryId=" + repositoryId
				+ ", repositoryName='" + repositoryName + '\''
				+ ", repositoryOrigin='" + repositoryOrigin + '\''
				+ '}';
	}
}
