/* Stand-in for the GitLab client (API v4 project hook): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabProjectHook {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("project_id")
    private Integer projectId;

    public Integer getId() {
        return id;
    }

    public Integer getProjectId() {
        return projectId;
    }
}
