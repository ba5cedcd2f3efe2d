/*
 * A plain holder that Jackson fills from a JSON node, setting each property through its setter by
 * name. Properties the class lacks are skipped because of ignoreUnknown, so a wider query does not
 * break reading. Nothing is checked or converted: dates stay strings and absent fields stay null.
 */
package org.github.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A pull request node of a GitHub GraphQL search, with the fields the search query asks for
 * (dates as ISO 8601 strings, e.g. "2020-01-31T12:00:00Z"; mergedAt is null when not merged).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitHubGraphQLPullRequest {
    /**
     * Integer rather than int, so a node without a number leaves null instead of 0.
     */
    private Integer number;
    private String title;
    private String bodyText;
    /**
     * Stored separately from state; nothing here checks that the two agree.
     */
    private String mergedAt;
    private String baseRefName;
    private String headRefName;
    private String state;
    private String createdAt;
    private String updatedAt;
    /**
     * Stored as given; nothing here builds it from number.
     */
    private String url;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getMergedAt() {
        return mergedAt;
    }

    public void setMergedAt(String mergedAt) {
        this.mergedAt = mergedAt;
    }

    public String getBaseRefName() {
        return baseRefName;
    }

    public void setBaseRefName(String baseRefName) {
        this.baseRefName = baseRefName;
    }

    public String getHeadRefName() {
        return headRefName;
    }

    public void setHeadRefName(String headRefName) {
        this.headRefName = headRefName;
    }

    /**
     * @return OPEN, CLOSED or MERGED
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
