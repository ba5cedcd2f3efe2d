/*
 * Serializable payload for a commit-created event: the commit, with a repository holding only its
 * id, plus the branch name, commit properties and issue keys found for it.
 */
package com.alnodex.jira.git.services.automation.model;

import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;

import java.io.Serializable;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitCreatedIdentity implements Serializable
{
    private static final long serialVersionUID = 5890683653189754336L;

    private Commit commit;
    private String branchName;
    private CommitProcessor.CommitProperties commitProperties;
    /**
     * The array is stored and returned by reference, so changes by a caller are visible here.
     */
    private String[] issueKeys;

    public CommitCreatedIdentity()
    {
    }

    /**
     * The Repository placeholder has only the id, and the Commit's url is null.
     */
    public CommitCreatedIdentity(RevCommit commit, Integer repoId, String branchName, CommitProcessor.CommitProperties commitProperties, String[] issueKeys)
    {
        this.commit = new Commit(new Repository(repoId, null, null), commit, null);
        this.branchName = branchName;
        this.commitProperties = commitProperties;
        this.issueKeys = issueKeys;
    }

    public Commit getCommit()
    {
        return commit;
    }

    public String getBranchName()
    {
        return branchName;
    }

    public CommitProcessor.CommitProperties getCommitProperties()
    {
        return commitProperties;
    }

    public String[] getIssueKeys()
    {
        return issueKeys;
    }
}
