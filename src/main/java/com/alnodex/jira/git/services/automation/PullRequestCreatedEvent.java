/*
 * Event for a newly created pull request in a repository; its trigger mask is the configuration
 * that detects creation.
 */
package com.alnodex.jira.git.services.automation;

import com.alnodex.jira.git.services.automation.model.PullRequestConfig;
import com.alnodex.jira.git.services.integration.model.MergeRequest;

public class PullRequestCreatedEvent extends PullRequestEvent {

    public PullRequestCreatedEvent(Integer repositoryId, MergeRequest mergeRequest) {
        super(repositoryId, mergeRequest);
    }

    @Override
    public PullRequestConfig getTriggerEventMask() {
        return PullRequestConfig.makeConfigDetectingCreation();
    }
}
