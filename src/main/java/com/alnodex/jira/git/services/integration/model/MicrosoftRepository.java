/*
 * Builds a repository whose apiUrl serves as both web and API URL, with group as namespace.
 */
package com.alnodex.jira.git.services.integration.model;

public class MicrosoftRepository extends ExternalRepository {

    public MicrosoftRepository(String externalId, String group, String name, String origin, String
            defaultBranch, String apiUrl) {
        super(externalId, name, group, null, defaultBranch, apiUrl, null, origin, apiUrl);
    }
}
