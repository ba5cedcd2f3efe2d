/*
 * Maps a GitLab webhook body onto RepositoryInfo. The event comes from object_kind, the repository
 * id from project_id or project.id, and the HTTP and SSH clone URLs from the repository and
 * project objects.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

//@formatter:off
//REQUEST BODY SCHEMA FOR GitLab:
/*
{
    "object_kind": "push",
 
    ...
 
   "repository":{
      "name": "Jsonified",
      "url": "git://jsonified/example",
      "description": "",
      "homepage": "http://example.com/jsonified/example"
   },
   
   "project_id": 15,
   
   "project": {
      "name":"Diaspora",
      "description":"",
      "web_url":"http://example.com/mike/diaspora",
      "avatar_url":null,
      "git_http_url":"http://example.com/mike/diaspora.git",
      "git_ssh_url":"git@example.com:mike/diaspora.git",
      "namespace":"Mike",
      "visibility_level":0,
      "path_with_namespace":"mike/diaspora",
      "default_branch":"master",
      "homepage":"http://example.com/mike/diaspora",
      "url":"git@example.com:mike/diaspora.git",
      "ssh_url":"git@example.com:mike/diaspora.git",
      "http_url":"http://example.com/mike/diaspora.git"
   }
   ...
}
*/
//@formatter:on

public class GitLabRepositoryInfo extends RepositoryInfo {
	private static final String ID = "id";
	private static final String GIT_HTTP_URL = "git_http_url";
	private static final String GIT_SSH_URL = "git_ssh_url";

	/**
	 * Returns the inherited event field, annotated with the GitLab JSON name object_kind.
	 */
	@Override
	@JsonProperty("object_kind")
	public String getEvent() {
		return event;
	}

	/**
	 * Returns the inherited repositoryId, annotated with the JSON name project_id;
	 * unpackNestedProject writes the same field from project.id.
	 */
	@Override
	@JsonProperty("project_id")
	public String getRepositoryId() {
		return repositoryId;
	}

	@Override
	public Set<IntegrationType> getIntegrationType() {
		return Sets.immutableEnumSet(IntegrationType.GITLAB, IntegrationType.GITLAB_SERVER, IntegrationType.GITLAB_SERVER_LEGACY);
	}

	/**
	 * Copies a URL only when its key is present, so a value already set from project survives a
	 * repository object without these keys. In the sample schema the repository object has neither
	 * key, so it changes nothing.
	 */
	@JsonProperty("repository")
	private void unpackNestedRepository(Map<String, Object> repository) {
		if (repository != null) {
			if (repository.containsKey(GIT_HTTP_URL)) {
				this.gitHttpUrl = (String) repository.get(GIT_HTTP_URL);
			}
			if (repository.containsKey(GIT_SSH_URL)) {
				this.gitSshUrl = (String) repository.get(GIT_SSH_URL);
			}
		}
	}

	/**
	 * Unlike the repository handler, this assigns the URLs even when their keys are absent,
	 * setting them to null. Jackson handles keys in body order, so whichever of repository and
	 * project comes last decides the URLs.
	 */
	@JsonProperty("project")
	private void unpackNestedProject(Map<String, Object> project) {
		if (project != null) {
			if (project.containsKey(ID)) {
				extractRepositoryId(project.get(ID));
			}
			this.gitHttpUrl = (String) project.get(GIT_HTTP_URL);
			this.gitSshUrl = (String) project.get(GIT_SSH_URL);
		}
	}

	/**
	 * Numbers become their decimal text, for example 15 gives "15"; strings are kept as they are;
	 * anything else, such as a nested object, clears the id.
	 */
	private void extractRepositoryId(Object id) {
		if (id instanceof Number) {
			this.repositoryId = id.toString();
		} else
		if (id instanceof String) {
			this.repositoryId = (String) id;
		} else {
			this.repositoryId = null;
		}
	}
}
