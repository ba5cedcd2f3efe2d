/*
 * Immutable JSON value describing one integration: its id, display name, type and whether the user
 * has a personal access token for it. Jackson builds it through the annotated constructor. Every
 * field is boxed, so a property missing from the JSON becomes null, and unknown properties are
 * ignored.
 */
package com.alnodex.jira.git.rest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationPat {

    private final Integer id;

    private final String displayName;

    private final String integrationType;

    private final Boolean hasUserPat;

    /**
     * Jackson passes each named JSON property to the matching parameter; there are no setters, so
     * the values are fixed once the object is built.
     */
    @JsonCreator
    public IntegrationPat(
            @JsonProperty("id")

            final Integer id,

            @JsonProperty("displayName")

            final String displayName,

            @JsonProperty("integrationType")

            final String integrationType,

            @JsonProperty("hasUserPat")

            final Boolean hasUserPat
    ) {
        this.id = id;
        this.displayName = displayName;
        this.integrationType = integrationType;
        this.hasUserPat = hasUserPat;
    }

    public Integer getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIntegrationType() {
        return integrationType;
    }

    public Boolean getHasUserPat() {
        return hasUserPat;
    }
}
