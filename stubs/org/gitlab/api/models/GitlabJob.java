/* Stand-in for the GitLab client (API v4 job): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabJob {

    @JsonProperty("id")
    private Long id;

    public Long getId() {
        return id;
    }
}
