/*
 * Holds one git note on a commit as built by CommitInfoResource from indexed notes, and is
 * serialized to JSON through its @JsonProperty fields.
 */
package com.alnodex.jira.git.rest.commits;

import javax.annotation.Nonnull;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitNoteInfo {

    @JsonProperty
    private final String noteId;

    @JsonProperty
    private final String namespace;

    @JsonProperty
    private final String content;

    @JsonProperty
    private final String shortNamespace;

    @JsonProperty
    private final String linkedHtml;

    public CommitNoteInfo(@Nonnull String noteId, @Nonnull String namespace, @Nonnull String content,
                          String shortNamespace, String linkedHtml) {
        this.noteId = noteId;
        this.namespace = namespace;
        this.shortNamespace = shortNamespace;
        this.content = content;
        this.linkedHtml = linkedHtml;
    }

    public String getNoteId() {
        return noteId;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getContent() {
        return content;
    }

    public String getShortNamespace() {
        return shortNamespace;
    }

    public String getLinkedHtml() {
        return linkedHtml;
    }

    /**
     * Leaves out shortNamespace and linkedHtml.
     */
    @Override
    public String toString() {
        return "CommitNoteInfo{" +
                "noteId='" + noteId + '\'' +
                ", namespace='" + namespace + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
