/* Stand-in for the GitLab client (API v4 new group): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateGroupRequest {

    @JsonProperty("name")
    private String name;
    @JsonProperty("path")
    private String path;
}
