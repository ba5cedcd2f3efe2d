package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.webhook.settings.WebHook;

public interface ReindexWebhookManager {
    /**
     * Execute reindex base on current settings and data from Web Hook.
     *
     * @param repositoryInfo actual data from Web Hook
     * @param webHook settings for this Web Hook
     */
    void reindex(RepositoryInfo repositoryInfo, WebHook webHook);
}
