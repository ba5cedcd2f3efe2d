/*
 * Holds one commit's activity-stream data: base URL, author display name and profile link, numeric
 * repository id, linked issues, commit hash and the full revision record.
 * GitActivityStreamProvider fills it through the setters after the no-argument constructor.
 * CommitActivityRenderer then reads it through the getters to build the entry title and summary.
 */
package com.alnodex.jira.git.jiraservices.activitystream;

import com.atlassian.jira.issue.Issue;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;

import java.util.Collection;

class CommitActivity {
    private String baseUrl;
    private String authorName;
    private String authorProfileUrl;
    /**
     * Numeric repository id, formatted with %d into the commit link that the renderer builds.
     */
    private int repoId;
    /**
     * Issues whose keys appear in the commit message and that resolved for the current user; the
     * provider passes them as a set.
     */
    private Collection<Issue> issues;
    private String commitHash;
    private RevisionData commitData;

    /**
     * Leaves the references null and repoId 0 until the setters run; this is the path the provider
     * uses.
     */
    public CommitActivity() {}

    public CommitActivity(
        final String baseUrl,
        final String authorName,
        final String authorProfileUrl,
        final int repoId,
        final Collection<Issue> issues,
        final String commitHash,
        final RevisionData commitData
    ) {
        this.baseUrl = baseUrl;
        this.authorName = authorName;
        this.authorProfileUrl = authorProfileUrl;
        this.repoId = repoId;
        this.issues = issues;
        this.commitHash = commitHash;
        this.commitData = commitData;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(final String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorProfileUrl() {
        return authorProfileUrl;
    }

    public void setAuthorProfileUrl(final String authorProfileUrl) {
        this.authorProfileUrl = authorProfileUrl;
    }

    public int getRepoId() {
        return repoId;
    }

    public void setRepoId(final int repoId) {
        this.repoId = repoId;
    }

    public Collection<Issue> getIssues() {
        return issues;
    }

    public void setIssues(final Collection<Issue> issues) {
        this.issues = issues;
    }

    public String getCommitHash() {
        return commitHash;
    }

    public void setCommitHash(final String commitHash) {
        this.commitHash = commitHash;
    }

    public RevisionData getCommitData() {
        return commitData;
    }

    public void setCommitData(final RevisionData commitData) {
        this.commitData = commitData;
    }
}
