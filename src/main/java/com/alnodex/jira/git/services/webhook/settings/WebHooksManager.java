package com.alnodex.jira.git.services.webhook.settings;

import com.alnodex.jira.git.ao.model.WebHookEntry;

/**
 * 	Manager that allow to interact with webhooks within JIRA
 */
public interface WebHooksManager {

	/**
	 * Let you know now is the specific webhook enabled or not
	 *
	 * @return null if webhook wasn't installed, otherwise may be disabled or enabled
	 */
	WebHook getWebHook(WebHookEntry.Type type);

	/**
	 * This method enable web hook in JIRA (switch to ON)
	 * This method also install it if it is required
	 */
	WebHook enableWebHook(WebHookEntry.Type type, String secretKey, boolean ignoreUnmatchingWebhooks, int sleepingTime);

	/**
	 * This method disables web hook in JIRA, actually it switch to OFF
	 */
	void disableWebHook(WebHookEntry.Type type);

    /**
     * Install web hooks in JIRA if they were'nt installed yet
     */
    void installWebHooksIfNeed();
}
