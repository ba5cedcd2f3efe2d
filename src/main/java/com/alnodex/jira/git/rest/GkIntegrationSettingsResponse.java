/*
 * JSON response carrying the two banner-visibility flags under the same property names as the
 * request type, plus the success flag from DefaultRestResponse. NON_NULL inclusion drops null
 * fields, but both flags are primitive booleans, so they are always written.
 */
package com.alnodex.jira.git.rest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GkIntegrationSettingsResponse extends DefaultRestResponse {

    @JsonProperty("isShowGKBanner")
    private boolean gkBannerShown;

    @JsonProperty("isShowGLBanner")
    private boolean glBannerShown;

    /**
     * Needed for Jackson construction; both flags start as false until a setter runs.
     */
    public GkIntegrationSettingsResponse() {

    }

    public GkIntegrationSettingsResponse(
            final boolean gkBannerShown,
            final boolean glBannerShown
    ) {
        this.gkBannerShown = gkBannerShown;
        this.glBannerShown = glBannerShown;
    }

    public boolean isGkBannerShown() {
        return gkBannerShown;
    }

    public void setGkBannerShown(final boolean value) {
        this.gkBannerShown = value;
    }

    public boolean isGlBannerShown() {
        return glBannerShown;
    }

    public void setGlBannerShown(final boolean value) {
        this.glBannerShown = value;
    }
}
