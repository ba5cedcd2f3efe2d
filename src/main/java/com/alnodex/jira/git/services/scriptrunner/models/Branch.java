/*
 * Public branch model handed to user scripts; Transformer.convertToPublicBranch builds it from an
 * internal branch record and a repository, picking the constructor by whether ahead and behind
 * counts exist.
 */
package com.alnodex.jira.git.services.scriptrunner.models;

import com.alnodex.jira.git.rest.publicmodels.Repository;

public class Branch {
    private String name;
    private Repository repository;
    /**
     * Tells whether ahead and behind hold real counts; without it, a branch from the short
     * constructor reads 0 for both, which cannot be told apart from measured zeros.
     */
    private boolean isAheadBehindPresented;
    private int ahead;
    private int behind;
    private String externalUrl;

    public Branch(String name, String url, Repository repository) {
        this.name = name;
        this.externalUrl = url;
        this.isAheadBehindPresented = false;
        this.repository = repository;

    }

    public Branch(String name, String url, int ahead, int behind, Repository repository) {
        // Delegates first, then sets the counts and switches the flag to true after the delegate
        // has set it false.
        this(name, url, repository);
        this.ahead = ahead;
        this.behind = behind;
        this.isAheadBehindPresented = true;
    }

    public String getName() {
        return name;
    }

    public Repository getRepository() {
        return repository;
    }

    public boolean isAheadBehindPresented() {
        return isAheadBehindPresented;
    }

    public int getAhead() {
        return ahead;
    }

    public int getBehind() {
        return behind;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    @Override
    public String toString() {
        // Leaves out the URL and the ahead and behind counts.
        return "Branch{" +
                "name='" + name + '\'' +
                ", repository=" + repository +
                '}';
    }
}
