/*
 * Jackson binds the reindex web hook settings from JSON into this bean, and the bean also carries
 * them back out. WebHooksResource reads it on POST, checks it and forwards its values to the
 * manager. On GET it builds one from the stored hook. Unknown JSON properties are dropped instead
 * of failing the bind.
 */
package com.alnodex.jira.git.rest.webhooksettings;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebHookInfo {
    /**
     * Wrapper types let a field left out of the JSON stay null. WebHooksResource.validate tells a
     * missing value apart from false or zero this way and reports it as required.
     */
    private Boolean reindexWebHookEnabled;
    private String reindexWebHookSecret;
    private String reindexWebHookBaseUrl;
    /**
     * Checked only when the hook is enabled: it must be present and pass isInRange against 0 and
     * 35791394.
     */
    private Integer sleepingTime;
    /**
     * Required, as non-null, only when the hook is enabled.
     */
    private Boolean ignoreUnmatchingWebhooks;

    /**
     * No-arg constructor for Jackson, which then fills the fields through the setters.
     */
    public WebHookInfo() {

    }

    /**
     * Used by the GET handler to copy a stored hook field by field.
     */
    public WebHookInfo(Boolean reindexWebHookEnabled, String reindexWebHookSecret, String reindexWebHookBaseUrl,
                       Integer sleepingTime, Boolean ignoreUnmatchingWebhooks) {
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
