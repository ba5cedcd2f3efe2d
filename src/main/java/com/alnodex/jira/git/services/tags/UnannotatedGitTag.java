/*
 * Wraps a lightweight git tag that points straight at a commit, so the commit supplies both the id
 * and the creator. Such a tag carries no message.
 */
package com.alnodex.jira.git.services.tags;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * NB: Not serializable!
 */
public class UnannotatedGitTag extends BaseGitTag {

    public UnannotatedGitTag(@Nonnull String tagName, @Nonnull RevCommit commit) {
        super(tagName, commit);
    }

    @Override
    @Nonnull
    public String getCommitId() {
        // The tag id is the commit's own id.
        return tagCommit.getId().getName();
    }

    @Override
    @Nullable
    public PersonIdent getCreatorIdent() {
        // The committer identity stands in for a tagger, so getTagDate yields the committer time.
        return tagCommit.getCommitterIdent();
    }

    @Override
    @Nullable
    public String getMessage() {
        return null;
    }

}
