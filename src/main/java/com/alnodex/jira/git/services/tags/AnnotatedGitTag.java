/*
 * Wraps an annotated tag object together with the commit it points at. The name and commit come
 * from the base class; the id, tagger and message come from the tag object itself.
 */
package com.alnodex.jira.git.services.tags;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;

/**
 * NB: Not serializable!
 */
public class AnnotatedGitTag extends BaseGitTag {

    @Nonnull
    private final RevTag tag;

    public AnnotatedGitTag(@Nonnull String tagName, @Nonnull RevTag tag, @Nonnull RevCommit commit) {
        super(tagName, commit);
        this.tag = tag;
    }

    @Override
    @Nonnull
    public String getCommitId() {
        // This is the id of the tag object, so it differs from getCommit().getId() for the same
        // tag.
        return tag.getId().getName();
    }

    @Override
    @Nullable
    public PersonIdent getCreatorIdent() {
        return tag.getTaggerIdent();
    }

    @Override
    @Nullable
    public String getMessage() {
        return tag.getFullMessage();
    }
}
