package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.event.AbstractEvent;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A commit was indexed on a branch of a repository. The arrays are kept as given: the issue
 * keys found in the commit and the ids of their projects.
 */
public class CommitCreatedEvent extends AbstractEvent {

    private final Integer repositoryId;
    private final RevCommit commit;
    private final String branchName;
    private final CommitProcessor.CommitProperties commitProperties;
    private final String[] issueKeys;
    private final String[] projectIds;

    public CommitCreatedEvent(Integer repositoryId, RevCommit commit, String branchName,
                              CommitProcessor.CommitProperties commitProperties, String[] issueKeys, String[] projectIds) {
        this.repositoryId = repositoryId;
        this.commit = commit;
        this.branchName = branchName;
        this.commitProperties = commitProperties;
        this.issueKeys = issueKeys;
        this.projectIds = projectIds;
    }

    public Integer getRepositoryId() {
        return repositoryId;
    }

    public RevCommit getCommit() {
        return commit;
    }

    public String getBranchName() {
        return branchName;
    }

    public CommitProcessor.CommitProperties getCommitProperties() {
        return commitProperties;
    }

    public String[] getIssueKeys() {
        return issueKeys;
    }

    public String[] getProjectIds() {
        return projectIds;
    }
}
