/* Stand-in for the GitLab client (API v4 milestone): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabMilestone {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("project_id")
    private Integer projectId;
    @JsonProperty("title")
    private String title;
    @JsonProperty("description")
    private String description;
    @JsonProperty("due_date")
    private String dueDate;

    public Integer getId() {
        return id;
    }

    public Integer getProjectId() {
        return projectId;
    }
}
