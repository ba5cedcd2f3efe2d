/*
 * Holds the settings of one webhook: its type, on/off state, secret key, ignore-unmatching flag,
 * sleeping time and the base URL it is reached on. It is built either from a stored WebHookEntry
 * plus a base URL computed by the caller, or from explicit values; after that, every field can be
 * changed through setters.
 */
package com.alnodex.jira.git.services.webhook.settings;

import com.alnodex.jira.git.ao.model.WebHookEntry;

/**
 * This bean represent the settings of corresponding webhook
 * e. g. is the webhook enabled? which secret key should we use in this case?
 */
public class WebHook {

    private WebHookEntry.Type type;
    private boolean enabled;
    private String secret;
    private String baseUrl;
    private boolean ignoreUnmatchingWebhooks;
    private int sleepingTime;

    /**
     * Copies every stored setting from the entry; the base URL is not kept in the entry and comes
     * from the caller.
     */
    public WebHook(WebHookEntry entry, String baseUrl) {
        this.type = entry.getType();
        this.enabled = entry.isEnabled();
        this.secret = entry.getSecretKey();
        this.ignoreUnmatchingWebhooks = entry.getIgnoreUnmatchingWebhooks();
        this.sleepingTime = entry.getSleepingTime();
        this.baseUrl = baseUrl;
    }

    /**
     * This constructor takes no sleeping time, so sleepingTime keeps the int default of 0 until
     * setSleepingTime is called.
     */
    public WebHook(WebHookEntry.Type type, boolean enabled, String secret, boolean ignoreUnmatchingWebhooks, String baseUrl) {
        this.type = type;
        this.enabled = enabled;
        this.secret = secret;
        this.ignoreUnmatchingWebhooks = ignoreUnmatchingWebhooks;
        this.baseUrl = baseUrl;
    }

    public WebHookEntry.Type getType() {
        return type;
    }

    public void setType(WebHookEntry.Type type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isIgnoreUnmatchingWebhooks() {
		return ignoreUnmatchingWebhooks;
	}

	public void setIgnoreUnmatchingWebhooks(boolean ignoreUnmatchingWebhooks) {
		this.ignoreUnmatchingWebhooks = ignoreUnmatchingWebhooks;
	}

    public int getSleepingTime() { 
        return sleepingTime; 
    }

    public void setSleepingTime(int sleepingTime) { 
        this.sleepingTime = sleepingTime; 
    }
}
