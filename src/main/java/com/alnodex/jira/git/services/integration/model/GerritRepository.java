/*
 * Builds a repository from Gerrit-style arguments, using origin as the HTTP uri and leaving
 * namespace and SSH unset.
 */
package com.alnodex.jira.git.services.integration.model;

public class GerritRepository extends ExternalRepository {

    public GerritRepository(String externalId, String name, String description, String origin, String
            defaultBranch, String webUrl, String apiUrl) {
        super(externalId, name, null, description, defaultBranch, webUrl, null, origin, apiUrl);
    }
}
