/*
 * Holds one git note on a commit (namespace ref, note id, commit id and text) and converts it to
 * and from a three-line string. toString writes namespace, note id and content on separate lines.
 * FROM_INDEXED reads such a string back, restoring only namespace and content. Equality and
 * hashing compare every instance field by reflection.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.utils.B3StringUtils;

import java.util.function.Function;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class NoteInfo {

    private static final String NOTE_FORMAT = "%s\n%s\n%s";

    public static final Function<String, NoteInfo> FROM_INDEXED = (String indexed) -> {
        // The limit of three parts lets the content keep its own newlines:
        // "refs/notes/commits\nabc\nline1\nline2" gives namespace "refs/notes/commits" and content
        // "line1\nline2". Input with fewer than two newlines makes the note[2] access throw.
        String [] note = indexed.split("\n", 3);
        return new NoteInfo(note[2], note[0]);
    };

    private String commitId;

    private String noteId;

    private String namespace;

    private String content;

    public NoteInfo(String commitId, String noteId, String content, String namespace) {
        this.commitId = commitId;
        this.noteId = noteId;
        this.content = content;
        this.namespace = namespace;
    }

    public NoteInfo(String content, String namespace) {
        this.content = content;
        this.namespace = namespace;
    }

    public String getCommitId() {
        return commitId;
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

    public String getLinkedNoteHtml() {
        return B3StringUtils.linkBugKeysWithinLimitedLength(content);
    }

    public String getShortNoteNamespace() {
        // Drops as many leading characters as "refs/notes/" has, without checking them, so
        // "refs/notes/review" becomes "review".
        return namespace.substring("refs/notes/".length());
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return String.format(NOTE_FORMAT, getNamespace(), getNoteId(), getContent());
    }
}
