/*
 * Holds one webhook's settings (type, enabled flag, secret, whether unmatching webhooks are
 * ignored, sleeping time) together with the base URL it is reached at. Values are either copied
 * once from a stored entry or passed in directly. The object keeps no link back to the entry, so
 * later changes on either side are not seen by the other.
 */
package com.alnodex.jira.git.services.webhook;

import com.alnodex.jira.git.ao.model.WebHookEntry;

public class WebHook {
    private WebHookEntry.Type type;
    private boolean enabled;
    private String secret;
    private boolean ignoreUnmatchingWebhooks;
    private int sleepingTime;
    private String baseUrl;

    /**
     * Copies the entry's values at construction, while baseUrl comes from the caller rather than
     * from the entry.
     */
    public WebHook(WebHookEntry entry, String baseUrl) {
        type = entry.getType();
        enabled = entry.isEnabled();
        secret = entry.getSecretKey();
        ignoreUnmatchingWebhooks = entry.getIgnoreUnmatchingWebhooks();
        sleepingTime = entry.getSleepingTime();
        this.baseUrl = baseUrl;
    }

    /**
     * Sets every field except sleepingTime, which keeps Java's default of 0.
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

    public void setType(final WebHookEntry.Type type) {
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
