/*
 * Plain data holder for one pull request; each field is stored and returned unchanged, with no
 * checks or defaults beyond those of Java.
 */
package com.alnodex.jira.git.api.thirdparty.model;

/**
 * A pull (merge) request as the third-party Java API ({@code PullRequestService}) hands it out.
 */
public class PullRequest {

    /**
     * Kept as text, so no number format is checked or required.
     */
    private String id;
    /**
     * Both times are primitive longs: an unset one reads as 0, the epoch itself, not as missing.
     */
    private long createdAt;
    private long updatedAt;
    private String title;
    private String description;
    /**
     * Base and compare branch are plain names, with no check that they exist or differ.
     */
    private String baseBranch;
    private String compareBranch;
    /**
     * State is free text; no set of allowed values is enforced here.
     */
    private String state;
    private String url;
    /**
     * Boxed Integer, so an unset repository reads as null rather than 0.
     */
    private Integer repositoryId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return creation time in milliseconds since the epoch
     */
    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return time of the last update in milliseconds since the epoch
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBaseBranch() {
        return baseBranch;
    }

    public void setBaseBranch(String baseBranch) {
        this.baseBranch = baseBranch;
    }

    public String getCompareBranch() {
        return compareBranch;
    }

    public void setCompareBranch(String compareBranch) {
        this.compareBranch = compareBranch;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }
}
