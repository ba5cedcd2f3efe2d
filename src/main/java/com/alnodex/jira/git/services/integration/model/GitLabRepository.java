/*
 * Builds a repository from a numeric id with no API URL, and copies mergeRequestsEnabled into the
 * inherited pull-request flag after construction.
 */
package com.alnodex.jira.git.services.integration.model;

public class GitLabRepository extends ExternalRepository {

    public GitLabRepository(Integer externalId, String name, String namespace, String description, String
            defaultBranch, String webUrl, String sshUrl, String httpUrl, boolean mergeRequestsEnabled) {
        super(externalId, name, namespace, description, defaultBranch, webUrl, sshUrl, httpUrl, null);
        this.setPullRequestsEnabled(mergeRequestsEnabled);
    }
}
