package com.alnodex.jira.git.services.githubapp;

import com.alnodex.jira.git.ao.model.GithubAppProperties;

public interface GithubAppManager {

    /**
     * Returns pending Github App properties by application id.
     *
     * @param appId application id within GHE or Github.com
     * @return {@link GithubAppProperties}
     */
    GithubAppProperties getGithubAppPropertiesByAppId(long appId);

    /**
     * Deletes pending Github App registration data by application id.
     * If id has not found, then exception thrown
     *
     * @param appId application id within GHE or Github.com
     */
    void deleteGithubAppPropertiesByAppId(long appId);

    /**
     * Handles one GitHub App webhook delivery for the app identified by appSecret. The payload
     * signature is checked with that app's webhook secret.
     */
    void processWebhookEvent(String event, String appSecret, String payload, String signature);
}
