/*
 * Serializable pull request snapshot that can be built from an integration MergeRequest or from
 * explicit branches. It also fills the MergeRequestFieldsHavingKeys contract by reading the base
 * and compare branch names back out of its Branch objects. triggerEventMask records which kinds of
 * event detection the snapshot was created for.
 */
package com.alnodex.jira.git.services.automation.model;

import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestFieldsHavingKeys;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueSafe;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nonnull;

public class PullRequest implements Serializable, MergeRequestFieldsHavingKeys
{
    private static final long serialVersionUID = -4611822362388724149L;
    private String id;
    private String title;
    private String description;
    private String state;
    private long creationTime;
    private long lastUpdateTime;
    private String url;
    private Branch destinationBranch;
    private Branch sourceBranch;
    /**
     * Set only through the MergeRequest constructor; the other constructors leave it null.
     */
    private PullRequestConfig triggerEventMask;

    // For Make happy Java serialization. Please, do not use it directly.
    public PullRequest() { }

    /**
     * Maps the MergeRequest's base branch to the destination branch and its compare branch to the
     * source branch.
     */
    public PullRequest(@Nonnull MergeRequest in, PullRequestConfig triggerEventMask)
    {
        this(in.getId(), in.getTitle(), in.getDescription(),
            in.getBaseBranch(), in.getCompareBranch(),
            in.getState(), in.getCreationTime(), in.getLastUpdateTime(), in.getUrl(), triggerEventMask);
    }

    /**
     * Both branches share one empty Repository instance and hold only a name, with null URLs.
     */
    private PullRequest(String id, String title, String description, String destinationBranch, String compareBranch,
                        String state, long creationTime, long lastUpdateTime, String url,
                        PullRequestConfig triggerEventMask)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.state = state;
        this.creationTime = creationTime;
        this.lastUpdateTime = lastUpdateTime;
        this.url = url;
        Repository repo = new Repository();
        this.destinationBranch = new Branch(repo, destinationBranch, null, null);
        this.sourceBranch = new Branch(repo, compareBranch, null, null);
        this.triggerEventMask = triggerEventMask;
    }

    /**
     * triggerEventMask is not set here, so getTriggerEventMask returns null for objects built this
     * way.
     */
    public PullRequest(String id, String title, String description, String state, long creationTime,
                       long lastUpdateTime, String url, Branch destinationBranch, Branch sourceBranch)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.state = state;
        this.creationTime = creationTime;
        this.lastUpdateTime = lastUpdateTime;
        this.url = url;
        this.destinationBranch = destinationBranch;
        this.sourceBranch = sourceBranch;
    }

    @SmartValueSafe
    public String getId()
    {
        return id;
    }

    @Override
    @SmartValueSafe
    public String getTitle()
    {
        return title;
    }

    @SmartValueSafe
    public String getUrl()
    {
        return url;
    }

    @SmartValueSafe
    public String getState()
    {
        return state;
    }

    /**
     * creationTime is passed to Date as milliseconds since the epoch, unlike Commit, which stores
     * seconds.
     */
    @SmartValueSafe
    public Date getCreatedDate()
    {
        return new Date(creationTime);
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    @SmartValueSafe
    public Date getUpdatedDate()
    {
        // Like getCreatedDate, this reads lastUpdateTime as milliseconds.
        return new Date(lastUpdateTime);
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    @SmartValueSafe
    public Branch getDestinationBranch()
    {
        return destinationBranch;
    }

    @SmartValueSafe
    public Branch getSourceBranch()
    {
        return sourceBranch;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Needs a non-null destination branch; after the no-arg constructor this throws
     * NullPointerException.
     */
    @Override
    public String getBaseBranch()
    {
        return destinationBranch.getName();
    }

    /**
     * Needs a non-null source branch, just as getBaseBranch needs a destination branch.
     */
    @Override
    public String getCompareBranch()
    {
        return sourceBranch.getName();
    }

    public PullRequestConfig getTriggerEventMask()
    {
        return triggerEventMask;
    }

    @Override
    public String toString()
    {
        return getTitle();
    }
}
