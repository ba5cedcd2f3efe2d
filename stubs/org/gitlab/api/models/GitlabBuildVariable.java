/* Stand-in for the GitLab client (API v4 CI/CD variable): only what the plug-in uses. */
package org.gitlab.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitlabBuildVariable {

    @JsonProperty("key")
    private String key;
    @JsonProperty("value")
    private String value;

    public String getKey() {
        return key;
    }
}
