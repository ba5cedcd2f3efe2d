/*
 * Response listing the ids of repositories for which the current user has a personal token;
 * PatResource fills it from the keys of that user's token map.
 */
package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.rest.DefaultRestResponse;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatList extends DefaultRestResponse {
	// list of repositories where pat exists
	private Collection<Integer> repoIds;

	public Collection<Integer> getRepoIds() {
		return repoIds;
	}

	public void setRepoIds(Collection<Integer> repoIds) {
		this.repoIds = repoIds;
	}
}
