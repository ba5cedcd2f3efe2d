/*
 * Wraps a WebHookInfo in the shared REST response base. On output Jackson leaves out null
 * properties, so a null webhook is absent from the JSON, and on input unknown properties are
 * ignored.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.rest.BaseDefaultRestResponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Container holding {@link com.alnodex.jira.git.services.webhook.WebHook} instance inside of the REST API response.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class WebHookResponse extends BaseDefaultRestResponse {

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
