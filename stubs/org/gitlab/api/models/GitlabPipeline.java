/* Stand-in for the GitLab client (API v4 pipeline): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabPipeline {

    @JsonProperty("id")
    private Integer id;

    public Integer getId() {
        return id;
    }
}
