/*
 * Abstract base for pull request events, holding the repository id and the merge request; each
 * subclass states which pull request change it stands for through getTriggerEventMask.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.event.AbstractEvent;
import com.alnodex.jira.git.services.automation.model.PullRequestConfig;
import com.alnodex.jira.git.services.integration.model.MergeRequest;

import java.util.Objects;

import javax.annotation.Nonnull;

public abstract class PullRequestEvent extends AbstractEvent {

    /**
     * Does not care about pull request state at all.
     * Automatically means 'Creation'.
     */
    static final PullRequestEvent IGNORE_CASE = new PullRequestEvent() {
        @Override
        public PullRequestConfig getTriggerEventMask() {
            return PullRequestConfig.makeConfigDetectingCreation();
        }
    };

    private Integer repositoryId;
    private MergeRequest mergeRequest;

    @Deprecated
    protected PullRequestEvent() {
    }

    protected PullRequestEvent(Integer repositoryId, MergeRequest mergeRequest) {
        this.repositoryId = repositoryId;
        this.mergeRequest = mergeRequest;
    }

    abstract public PullRequestConfig getTriggerEventMask();

    public Integer getRepositoryId() {
        return repositoryId;
    }

    /**
     * Never returns null: when no merge request is set, each call creates a new empty
     * MergeRequest, so changes made to it are not kept.
     */
    @Nonnull
    public MergeRequest getMergeRequest() {
        return mergeRequest != null
                ? mergeRequest
                : new MergeRequest();
    }

    /**
     * Equal only for the same concrete class with equal superclass state, repository id and merge
     * request.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PullRequestEvent that = (PullRequestEvent) o;
        return Objects.equals(repositoryId, that.repositoryId) &&
                Objects.equals(mergeRequest, that.mergeRequest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), repositoryId, mergeRequest);
    }
}
