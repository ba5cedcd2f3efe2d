/* Stand-in for the GitLab client (API v4 award emoji): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabAward {

    @JsonProperty("id")
    private Integer id;

    public Integer getId() {
        return id;
    }
}
