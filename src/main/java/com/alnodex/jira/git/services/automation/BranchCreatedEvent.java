package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.event.AbstractEvent;

/**
 * A branch was created (or restored) in a repository. Also the JSON body of the REST call that
 * raises this event by hand.
 */
public class BranchCreatedEvent extends AbstractEvent {

    private Integer repositoryId;
    private String branchName;

    /**
     * For JSON binding.
     */
    public BranchCreatedEvent() {
    }

    public BranchCreatedEvent(Integer repositoryId, String branchName) {
        this.repositoryId = repositoryId;
        this.branchName = branchName;
    }

    public Integer getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }
}
