/*
 * Wraps a WebHookInfo as the successful GET body and adds it to the base REST response fields.
 * With NON_NULL inclusion, null properties are left out of the JSON, so a null webhook is omitted
 * entirely.
 */
package com.alnodex.jira.git.rest.webhooksettings;

import com.alnodex.jira.git.rest.BaseDefaultRestResponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WebHookResponse extends BaseDefaultRestResponse {
    /**
     * Nested under the JSON key "webhook" through the getter.
     */
    private WebHookInfo webhook;

    public WebHookResponse(WebHookInfo webhook) {
        this.webhook = webhook;
    }

    public WebHookInfo getWebhook() {
        return webhook;
    }

    public void setWebhook(WebHookInfo webhook) {
        this.webhook = webhook;
    }
}
