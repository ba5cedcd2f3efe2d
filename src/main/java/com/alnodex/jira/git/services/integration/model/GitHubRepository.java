/*
 * Builds a repository by passing every argument unchanged, in the same order, to the nine-argument
 * String-id constructor.
 */
package com.alnodex.jira.git.services.integration.model;

public class GitHubRepository extends ExternalRepository {

    public GitHubRepository(String externalId, String name, String namespace, String description, String
            defaultBranch, String webUrl, String sshUrl, String httpUrl, String apiUrl) {
        super(externalId, name, namespace, description, defaultBranch, webUrl, sshUrl, httpUrl, apiUrl);
    }
}
