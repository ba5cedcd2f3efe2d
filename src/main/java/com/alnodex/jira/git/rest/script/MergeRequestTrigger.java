package com.alnodex.jira.git.rest.script;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of POST /script/on-merge-req-created|updated: a test pull request event to run the merge
 * request script with. Missing fields get sample values.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class MergeRequestTrigger {
	/**
	 * The pull request as JSON
	 */
	private String pullreqJson;
	/**
	 * The pull request before the update, as JSON
	 */
	private String oldPullreqJson;
	private Integer repositoryId;
	private String repositoryName;
	private String repositoryOrigin;

	public String getPullreqJson() {
		return pullreqJson;
	}

	public void setPullreqJson(String pullreqJson) {
		this.pullreqJson = pullreqJson;
	}

	public String getOldPullreqJson() {
		return oldPullreqJson;
	}

	public void setOldPullreqJson(String oldPullreqJson) {
		this.oldPullreqJson = oldPullreqJson;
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
}
