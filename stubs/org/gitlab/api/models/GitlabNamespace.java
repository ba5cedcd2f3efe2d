/* Stand-in for the GitLab client (API v4 namespace): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabNamespace {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("path")
    private String path;

    public Integer getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
