/* Stand-in for the GitLab client (page of a list): only what the plug-in calls. */
package org.gitlab.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One page of a GitLab list; sent as the {@code page} and {@code per_page} parameters.
 */
public class Pagination {

    @JsonProperty("page")
    private Integer page;
    @JsonProperty("per_page")
    private Integer perPage;

    public Pagination withPage(int page) {
        this.page = page;
        return this;
    }

    public Pagination withPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }
}
