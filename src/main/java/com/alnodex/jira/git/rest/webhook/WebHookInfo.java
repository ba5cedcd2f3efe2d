/*
 * Holds webhook settings as a plain bean that Jackson maps to and from JSON through its getters
 * and setters. Unknown JSON properties are ignored. Every field is a boxed type, so a property
 * missing from the JSON stays null instead of taking a primitive default.
 */
package com.alnodex.jira.git.rest.webhook;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Container for implementing supporting entities for {@link com.alnodex.jira.git.services.webhook.WebHook}.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebHookInfo {

    private Boolean reindexWebHookEnabled;
    private String reindexWebHookSecret;
    private String reindexWebHookBaseUrl;
    private Integer sleepingTime;
    private Boolean ignoreUnmatchingWebhooks;

    /**
     * Jackson uses this no-argument constructor to create an empty instance before setting the
     * properties one by one.
     */
    public WebHookInfo() {
    }

    /**
     * Takes the five values in field order and stores them as given, with no checks or defaults,
     * so any of them may be null.
     */
    public WebHookInfo(Boolean reindexWebHookEnabled, String reindexWebHookSecret,
                       String reindexWebHookBaseUrl, Integer sleepingTime, Boolean ignoreUnmatchingWebhooks) {
        this.reindexWebHookEnabled = reindexWebHookEnabled;
        this.reindexWebHookSecret = reindexWebHookSecret;
        this.reindexWebHookBaseUrl = reindexWebHookBaseUrl;
        this.sleepingTime = sleepingTime;
        this.ignoreUnmatchingWebhooks = ignoreUnmatchingWebhooks;
    }

    public Boolean getReindexWebHookEnabled() {
        return reindexWebHookEnabled;
    }

    public void setReindexWebHookEnabled(Boolean reindexWebHookEnabled) {
        this.reindexWebHookEnabled = reindexWebHookEnabled;
    }

    public String getReindexWebHookSecret() {
        return reindexWebHookSecret;
    }

    public void setReindexWebHookSecret(String reindexWebHookSecret) {
        this.reindexWebHookSecret = reindexWebHookSecret;
    }

    public String getReindexWebHookBaseUrl() {
        return reindexWebHookBaseUrl;
    }

    public void setReindexWebHookBaseUrl(String reindexWebHookBaseUrl) {
        this.reindexWebHookBaseUrl = reindexWebHookBaseUrl;
    }

    public Integer getSleepingTime() {
        return sleepingTime;
    }

    public void setSleepingTime(Integer sleepingTime) {
        this.sleepingTime = sleepingTime;
    }

    public Boolean getIgnoreUnmatchingWebhooks() {
        return ignoreUnmatchingWebhooks;
    }

    public void setIgnoreUnmatchingWebhooks(Boolean ignoreUnmatchingWebhooks) {
        this.ignoreUnmatchingWebhooks = ignoreUnmatchingWebhooks;
    }
}
