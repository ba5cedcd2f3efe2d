package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.services.integration.IntegrationType;

/**
 * Each app record moves from INTENTION to MANIFEST_REGISTERED and then to APP_CREATED. The random
 * secret identifies the record until a GitHub app id is stored.
 */
public interface GithubAppDao {
    @SuppressWarnings("JavadocDeclaration")
    /**
     * Intends github app creation. Saves GithubAppProperties, returns secret associated with the properties
     */
    String intentGithubAppCreation(
            IntegrationType type,
            String hostUrl,
            String organizationName,
            String apiFilter,
            String refSpecJson,
            String projectMappingJson);

    /**
     * Marks the GithubAppProperties which are searched using 'secret' or the most recently created GithubAppProperties as 'MANIFEST_REGISTERED'
     */
    GithubAppProperties githubAppManifestRegistered(String secret);

    /**
     * Returns GithubAppProperties by Github App 'secret'
     */
    GithubAppProperties getGhAppPropsByAppSecret(String appSecret);

    /**
     * Marks GithubAppProperties 'APP_CREATED' and sets remaining fields
     */
    void githubAppCreated(GithubAppProperties appProps, Long appId, String orgName, String appName,
            String appHtmlUrl, String appSlug, String clientId, String clientSecret, String webhookSecret, String pem);

    /**
     * Returns GithubAppProperties by Github App 'appId'
     */
    GithubAppProperties githubAppPropsByAppId(Long appId);

    /** returns all github apps which have not been installed yet */
    GithubAppProperties[] getPartiallyInstalledGithubApps();

    /** deletes GithubAppProperties by 'appId' */
    int deleteByAppId(long appId);

    /** deletes unused starting github app registrations */
    void cleanup();
}
