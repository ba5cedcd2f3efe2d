/* Stand-in for the GitLab client (API v4 project): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unlike the GitLab client's class, this stub has no setters, so a project's values arrive only
 * through Jackson filling the annotated fields.
 */
public class GitlabProject {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("description")
    private String description;
    @JsonProperty("default_branch")
    private String defaultBranch;
    @JsonProperty("web_url")
    private String webUrl;
    @JsonProperty("ssh_url_to_repo")
    private String sshUrl;
    @JsonProperty("http_url_to_repo")
    private String httpUrl;
    @JsonProperty("merge_requests_enabled")
    private boolean mergeRequestsEnabled;
    @JsonProperty("namespace")
    private GitlabNamespace namespace;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getSshUrl() {
        return sshUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public boolean isMergeRequestsEnabled() {
        return mergeRequestsEnabled;
    }

    public GitlabNamespace getNamespace() {
        return namespace;
    }
}
