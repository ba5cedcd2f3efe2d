/*
 * Declares reading, enabling with its settings, and disabling the stored webhook configuration for
 * each WebHookEntry.Type.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.WebHookEntry;

/**
 * DAO interface for WebHook settings.
 */
public interface WebHookDao {

    WebHookEntry getWebHook(WebHookEntry.Type type);

    WebHookEntry enableWebHook(final WebHookEntry.Type type, String secretKey, boolean ignoreUnmatchingWebhooks, int sleepingTime);

    void disableWebHook(WebHookEntry.Type type);

}
