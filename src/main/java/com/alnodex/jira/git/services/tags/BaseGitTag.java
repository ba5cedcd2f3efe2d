/*
 * Holds the tag name and the target commit that are shared by the JGit-backed tag kinds.
 * Subclasses supply the creator identity, and the tag date is taken from it.
 */
package com.alnodex.jira.git.services.tags;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;

public abstract class BaseGitTag implements GitTag {

    @Nonnull
    private final String tagName;

    @Nonnull
    protected final RevCommit tagCommit;

    protected BaseGitTag(@Nonnull String tagName, @Nonnull RevCommit commit) {
        this.tagName = tagName;
        this.tagCommit = commit;
    }

    @Override
    @Nullable
    public Date getTagDate() {
        // Null when the subclass has no creator identity; otherwise it is that identity's
        // timestamp.
        return getCreatorIdent() != null ? getCreatorIdent().getWhen() : null;
    }

    @Override
    @Nonnull
    public Date getCommitDate() {
        // Commit time is in seconds; multiplying by the long 1000L gives milliseconds without int
        // overflow, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
        return new Date(tagCommit.getCommitTime() * 1000L);
    }

    @Override
    @Nonnull
    public String getName() {
        return tagName;
    }

    @Override
    @Nullable
    public RevCommit getCommit() {
        return tagCommit;
    }
}
