/*
 * Public pull request model for user scripts; Transformer.convertToPublicPR fills it from a merge
 * request, together with a Repository built from that request's repo id and name.
 */
package com.alnodex.jira.git.services.scriptrunner.models;

import com.alnodex.jira.git.rest.publicmodels.Repository;

public class PullRequest {
    private String id;
    private String title;
    private String description;
    private String baseBranch;
    private String compareBranch;
    private String state;
    private String url;
    private Repository repository;

    /**
     * Leaves every field null, and because the class has no setters, the fields of an instance
     * built this way stay null.
     */
    public PullRequest() {
    }

    /**
     * All seven leading parameters are Strings, so the compiler cannot catch swapped arguments;
     * Transformer passes them in this exact order: id, title, description, base branch, compare
     * branch, state, url.
     */
    public PullRequest(String id, String title, String description, String baseBranch,
                       String compareBranch, String state, String url, Repository repository) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.baseBranch = baseBranch;
        this.compareBranch = compareBranch;
        this.state = state;
        this.url = url;
        this.repository = repository;
    }



    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBaseBranch() {
        return baseBranch;
    }

    public String getCompareBranch() {
        return compareBranch;
    }

    public String getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public Repository getRepository() {
        return repository;
    }

    @Override
    public String toString() {
        // Shows only id, title and repository, not description, branches, state or URL.
        return "PullRequest{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", repository=" + repository +
                '}';
    }
}
