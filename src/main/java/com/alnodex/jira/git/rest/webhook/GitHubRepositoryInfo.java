/*
 * Maps a GitHub webhook body onto the shared RepositoryInfo fields, reading the id and three clone
 * URLs from the nested repository object, and filters out the ping delivery.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

//@formatter:off
//REQUEST BODY SCHEMA FOR GitHub:
/*
{
  "repository": {
    "id": 40001,
    "git_url": "git://github.com/example-user/example-repo.git",
    "ssh_url": "git@github.com:example-user/example-repo.git",
    "clone_url": "https://github.com/example-user/example-repo.git",
    ...
  }
  ...
}
*/
//@formatter:on

public class GitHubRepositoryInfo extends RepositoryInfo {
	public static final String GITHUB_INIT_WEB_HOOK = "ping";

	@JsonProperty("repository")
	private void mapRepository(Map<String, Object> repository) {
		if (repository != null) {
			// The id is read through toString and parseInt, so 40001 or "40001" both give "40001".
			// A value outside int range or with a fraction throws, and getRepositoryInfo then
			// returns null.
			this.repositoryId = repository.containsKey("id") ? String.valueOf(Integer.parseInt(repository.get("id").toString())) : null;
			this.gitHttpUrl = repository.containsKey("git_url") ? (String) repository.get("git_url") : null;
			this.gitSshUrl = repository.containsKey("ssh_url") ? (String) repository.get("ssh_url") : null;
			this.gitCloneUrl = repository.containsKey("clone_url") ? (String) repository.get("clone_url") : null;
		}
	}

	/**
	 * An empty event falls back to the base answer of true, ping is rejected, and any other event
	 * name is accepted.
	 */
	@Override
	public boolean isSupportedEventType() {
		if (StringUtils.isEmpty(this.event)) {
			return super.isSupportedEventType();
		}

		else if (GITHUB_INIT_WEB_HOOK.equals(this.event)) {
			return false;
		}

		return true;
	}

	@Override
	public Set<IntegrationType> getIntegrationType() {
		return Sets.immutableEnumSet(IntegrationType.GITHUB, IntegrationType.GITHUB_SERVER);
	}
}
