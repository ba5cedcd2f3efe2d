/*
 * Common view of a git tag, whether backed by parsed JGit objects or by stored plain values.
 * Getters allowed to be null have no value in the lightweight form.
 */
package com.alnodex.jira.git.services.tags;

import java.util.Comparator;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public interface GitTag {

    /**
     * Ordered by commit date, with equal dates broken by tag name.
     */
    Comparator<GitTag> TOPOLOGY_ORDER = Comparator.comparing(GitTag::getCommitDate)
            .thenComparing(GitTag::getName);

    @Nonnull
    String getName();

    @Nonnull
    String getCommitId();

    @Nullable
    Date getTagDate();

    @Nonnull
    Date getCommitDate();

    @Nullable
    PersonIdent getCreatorIdent();

    @Nullable
    RevCommit getCommit();

    @Nullable
    String getMessage();
}
