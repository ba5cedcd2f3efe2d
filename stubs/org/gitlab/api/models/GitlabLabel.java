/* Stand-in for the GitLab client (API v4 label): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabLabel {

    @JsonProperty("name")
    private String name;
    @JsonProperty("color")
    private String color;

    public String getName() {
        return name;
    }
}
