/*
 * Serializable pairing of a repository with a pull request for automation events; both references
 * are stored as given.
 */
package com.alnodex.jira.git.services.automation.model;

import java.io.Serializable;

public class PullRequestIdentity implements Serializable
{
    private static final long serialVersionUID = 5176398485903063973L;

    private Repository repository;
    private PullRequest pullRequest;

    // For Make happy Java serialization. Please, do not use it directly.
    public PullRequestIdentity()
    {
    }

    public PullRequestIdentity(Repository repository, PullRequest pullRequest)
    {
        this.repository = repository;
        this.pullRequest = pullRequest;
    }

    public Repository getRepository()
    {
        return repository;
    }

    public PullRequest getPullRequest()
    {
        return pullRequest;
    }
}
