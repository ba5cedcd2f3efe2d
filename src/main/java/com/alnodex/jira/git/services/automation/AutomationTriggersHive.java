/*
 * Turns repository indexing results (new commits, created or restored branches, and pull or merge
 * request state changes) into events and publishes them through the shared event publisher. Each
 * process method returns true only when it published an event, and false when the input was
 * filtered out. The static makeEvent maps a request's state and trigger state to an event.
 * processMergeRequest then filters its result: null means an unsupported state and is logged,
 * while the IGNORE_CASE constant is dropped silently.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.event.api.EventPublisher;
import com.alnodex.jira.git.ao.model.ObjectRegistration;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestRetriever;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.utils.LogUtils;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomationTriggersHive {

    private final static Logger log = LoggerFactory.getLogger(AutomationTriggersHive.class);


    private final EventPublisher eventPublisher;


    public AutomationTriggersHive(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }


    public boolean processLogEntry(RevCommit logEntry, String branchName, SingleGitManager singleGitManager,
                                   CommitProcessor.CommitProperties properties, String[] issueKeys, String[] projectIds) {

        // Published unconditionally, so this method always returns true; the issue keys and
        // project ids are passed through unchanged.
        eventPublisher.publish(
                new CommitCreatedEvent(singleGitManager.getId(), logEntry, branchName, properties, issueKeys, projectIds)
        );

        return true;
    }


    public boolean processBranchUpdate(@Nonnull String branchName, @Nonnull SingleGitManager singleGitManager,
                                       @Nonnull ObjectRegistration.UpdateState updateState) {

        // Only creation or restoration of a branch counts; any other update state publishes
        // nothing and returns false.
        if (!(ObjectRegistration.UpdateState.OBJECT_CREATE.equals(updateState)
                || ObjectRegistration.UpdateState.OBJECT_RESTORE.equals(updateState))) {
            return false;
        }

        eventPublisher.publish(
                new BranchCreatedEvent(singleGitManager.getId(), branchName)
        );

        return true;
    }


    public boolean processMergeRequest(@Nonnull MergeRequest mergeRequest, @Nonnull SingleGitManager singleGitManager,
                                       @Nonnull MergeRequestRetriever.MergeRequestTriggerState state) {

        final PullRequestEvent event = makeEvent(mergeRequest, singleGitManager, state);
        if (event == null) {
            log.error("Unsupported status of pull request or merge request: {}, pullRequestId = {}, pullRequestTitle = {}",
                    LogUtils.getStdRepoLogString(singleGitManager), mergeRequest.getId(), mergeRequest.getTitle()
            );
            return false;
        }
        // Compared by reference against the shared constant, which marks a known state that should
        // not fire, unlike null.
        if (event == PullRequestEvent.IGNORE_CASE) {
            return false;
        }

        eventPublisher.publish(event);

        return true;
    }


    public static PullRequestEvent makeEvent(@Nonnull MergeRequest mergeRequest,
                                             @Nonnull SingleGitManager singleGitManager,
                                             MergeRequestRetriever.MergeRequestTriggerState objectRegistrationState) {

        String state = mergeRequest.getState();
        // A null or blank state is treated as unsupported, so the caller logs an error.
        if (StringUtils.isBlank(state)) {
            return null;
        }

        // The flags are checked in the order opened, merged, closed; an open request fires only
        // when the trigger state is PULL_REQ_CREATED and is ignored otherwise.
        if (mergeRequest.isOpened()) {
            if (objectRegistrationState == MergeRequestRetriever.MergeRequestTriggerState.PULL_REQ_CREATED) {
                return new PullRequestCreatedEvent(singleGitManager.getId(), mergeRequest);
            }
            return PullRequestEvent.IGNORE_CASE;

        } else if (mergeRequest.isMerged()) {
            return new PullRequestMergedEvent(singleGitManager.getId(), mergeRequest);

        } else if (mergeRequest.isClosed()) {
            return new PullRequestDeclinedEvent(singleGitManager.getId(), mergeRequest);
        }

        // A non-blank state matching none of the three flags falls through as unsupported.
        return null;
    }

}
