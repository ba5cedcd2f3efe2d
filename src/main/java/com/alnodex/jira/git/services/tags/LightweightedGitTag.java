/*
 * Plain-value tag used for JSON storage and for lite copies. It keeps only the name, commit id and
 * dates, so commit, creator and message are always null. Callers that need a commit must resolve
 * it from the commit id.
 */
package com.alnodex.jira.git.services.tags;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Null getters are left out of the JSON, so a tag without a tag date has no tagDate key.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class LightweightedGitTag implements GitTag {

    @Nonnull
    private final String tagName;

    @Nonnull
    private final String revision;

    @Nullable
    private final Date tagDate;

    @Nonnull
    private final Date commitDate;

    public LightweightedGitTag(@Nonnull String tagName, @Nonnull String revision, @Nullable Date tagDate, @Nonnull Date commitDate) {
        this.tagName = tagName;
        this.revision = revision;
        this.tagDate = tagDate;
        this.commitDate = commitDate;
    }

    /**
     * Reads the keys that the getters serialize to. tagDate may be absent, and dates are read as
     * epoch milliseconds.
     */
    public LightweightedGitTag(@Nonnull JsonNode tag) {
        this(tag.get("name").asText(),
                tag.get("commitId").asText(),
                (tag.get("tagDate") == null) ? null : new Date(tag.get("tagDate").asLong()),
                new Date(tag.get("commitDate").asLong()));
    }

    //lightweight copy of another tag
    public LightweightedGitTag(GitTag tag) {
        // Copies only the plain values, so the copy loses the commit, creator and message of the
        // source.
        this(tag.getName(), tag.getCommitId(), tag.getTagDate(), tag.getCommitDate());
    }

    @Override
    @Nonnull
    public String getName() {
        return tagName;
    }

    @Override
    @Nonnull
    public String getCommitId() {
        return revision;
    }

    @Override
    @Nullable
    public Date getTagDate() {
        return tagDate;
    }

    @Override
    @Nonnull
    public Date getCommitDate() {
        return commitDate;
    }

    @Override
    @Nullable
    public PersonIdent getCreatorIdent() {
        return null;
    }

    @Override
    @Nullable
    public RevCommit getCommit() {
        return null;
    }

    @Override
    @Nullable
    public String getMessage() {
        return null;
    }

    @Override
    public String toString() {
        return "tag: " + tagName;
    }
}
