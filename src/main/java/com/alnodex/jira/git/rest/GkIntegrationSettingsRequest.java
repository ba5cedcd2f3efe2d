/*
 * JSON request body carrying the two banner-visibility flags, mapped from the isShowGKBanner and
 * isShowGLBanner properties. The fields are boxed Booleans, so a property missing from the request
 * stays null rather than becoming false, and any unknown properties are ignored.
 */
package com.alnodex.jira.git.rest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GkIntegrationSettingsRequest {

    @JsonProperty("isShowGKBanner")
    private Boolean gkBannerShown;
    @JsonProperty("isShowGLBanner")
    private Boolean glBannerShown;

    public Boolean getGkBannerShown() {
        return gkBannerShown;
    }

    public void setGkBannerShown(final Boolean value) {
        this.gkBannerShown = value;
    }

    public Boolean getGlBannerShown() {
        return glBannerShown;
    }

    public void setGlBannerShown(final Boolean value)
    {
        this.glBannerShown = value;
    }
}
