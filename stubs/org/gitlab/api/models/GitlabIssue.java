/* Stand-in for the GitLab client (API v4 issue): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabIssue {

    /**
     * A state change sent when an issue is edited.
     */
    public enum Action {
        CLOSE, REOPEN
    }

    @JsonProperty("iid")
    private Integer iid;
    @JsonProperty("project_id")
    private Integer projectId;

    public Integer getIid() {
        return iid;
    }

    public Integer getProjectId() {
        return projectId;
    }
}
