/*
 * JSON response listing integrations together with a flag telling whether repositories are still
 * loading. It extends DefaultRestResponse, so the success flag is serialized next to these two
 * fields. Both fields are set only through the constructor.
 */
package com.alnodex.jira.git.rest;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationPatsResponse extends DefaultRestResponse {

    private final List<IntegrationPat> integrations;

    private final boolean areRepositoriesLoading;

    @JsonCreator
    public IntegrationPatsResponse(
            @JsonProperty("integrations")
            final List<IntegrationPat> integrations,

            final boolean areRepositoriesLoading
    ) {
        this.integrations = integrations;
        this.areRepositoriesLoading = areRepositoriesLoading;
    }

    public List<IntegrationPat> getIntegrations() {
        return integrations;
    }

    /**
     * The primitive field is boxed on return, so this getter never yields null.
     */
    public Boolean getAreRepositoriesLoading() {
        return areRepositoriesLoading;
    }
}
