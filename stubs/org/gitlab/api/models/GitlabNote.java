/* Stand-in for the GitLab client (API v4 note): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabNote {

    @JsonProperty("id")
    private Integer id;

    public Integer getId() {
        return id;
    }
}
