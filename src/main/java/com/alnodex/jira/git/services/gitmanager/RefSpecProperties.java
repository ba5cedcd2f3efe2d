/*
 * Holds a repository's ref-spec choices as a JSON-bound bean: four optional flags and one custom
 * ref-spec string, built by Jackson through the annotated constructor and changeable through
 * setters.
 */
package com.alnodex.jira.git.services.gitmanager;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefSpecProperties {
    /**
     * Boxed Booleans keep three states: true, false, or null when the property was absent from the
     * JSON.
     */
    private Boolean refSpecHeads;
    private Boolean refSpecTags;
    private Boolean refSpecNotes;
    private Boolean refSpecChanges;
    private String refSpecCustom;

    /**
     * Jackson calls this constructor and matches each parameter to its named property; missing
     * properties arrive as null.
     */
    @JsonCreator
    public RefSpecProperties(@JsonProperty("refSpecHeads") Boolean refSpecHeads,
                             @JsonProperty("refSpecTags") Boolean refSpecTags,
                             @JsonProperty("refSpecNotes") Boolean refSpecNotes,
                             @JsonProperty("refSpecChanges") Boolean refSpecChanges,
                             @JsonProperty("refSpecCustom") String refSpecCustom) {
        this.refSpecHeads = refSpecHeads;
        this.refSpecTags = refSpecTags;
        this.refSpecNotes = refSpecNotes;
        this.refSpecChanges = refSpecChanges;
        this.refSpecCustom = refSpecCustom;
    }

    /**
     * Returns the boxed value, which may be null, so unboxing it directly can throw
     * NullPointerException.
     */
    public Boolean isRefSpecHeads() {
        return refSpecHeads;
    }

    public void setRefSpecHeads(Boolean refSpecHeads) {
        this.refSpecHeads = refSpecHeads;
    }

    public Boolean isRefSpecTags() {
        return refSpecTags;
    }

    public void setRefSpecTags(Boolean refSpecTags) {
        this.refSpecTags = refSpecTags;
    }

    public Boolean isRefSpecNotes() {
        return refSpecNotes;
    }

    public void setRefSpecNotes(Boolean refSpecNotes) {
        this.refSpecNotes = refSpecNotes;
    }

    public Boolean isRefSpecChanges() {
        return refSpecChanges;
    }

    public void setRefSpecChanges(Boolean refSpecChanges) {
        this.refSpecChanges = refSpecChanges;
    }

    public String getRefSpecCustom() {
        return refSpecCustom;
    }

    public void setRefSpecCustom(String refSpecCustom) {
        this.refSpecCustom = refSpecCustom;
    }
}
