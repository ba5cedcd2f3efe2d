/* Stand-in for the GitLab client (API v4 commit): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabCommit {

    @JsonProperty("id")
    private String id;

    public String getId() {
        return id;
    }
}
