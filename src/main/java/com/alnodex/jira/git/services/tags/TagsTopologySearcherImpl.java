/*
 * Checks tags of a topology against one commit using a JGit repository and walk. A tag without a
 * loaded commit is resolved by name and commit id before any ancestry check. Each ancestry check
 * bumps the shared counter. Lookup failures turn into null results, which the base search treats
 * as tags to drop.
 */
package com.alnodex.jira.git.services.tags;

import com.alnodex.jira.git.utils.JGitUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Calculates merged tags for given commit.
 *
 */
public class TagsTopologySearcherImpl extends BaseTagsTopologySearcher {

    @Nonnull
    private final Repository repository;

    @Nonnull
    private final RevWalk walk;

    @Nonnull
    private final RevCommit revCommit;

    public TagsTopologySearcherImpl(@Nonnull TagsTopology topology,
                                    @Nonnull Repository repository,
                                    @Nonnull RevWalk walk,
                                    @Nonnull RevCommit revCommit,
                                    Map<String, GitTag> resultingTags,
                                    AtomicInteger isMergedCount) {
        super(topology, resultingTags, isMergedCount);
        this.repository = repository;
        this.walk = walk;
        this.revCommit = revCommit;
    }

    @Override
    @Nullable
    @VisibleForTesting
    protected GitTag ensureTagHasCommit(@Nonnull GitTag tag) throws IOException {
        // Only tags lacking a commit, such as ones read from JSON, are resolved; null means
        // parsing found nothing.
        if (tag.getCommit() == null) {
            return JGitUtils.tryParseTag(repository, walk, tag.getName(), tag.getCommitId());
        }
        return tag;
    }

    @Override
    @Nullable
    @VisibleForTesting
    protected TagIsMergedResult tagIsMerged(@Nonnull GitTag tag) {
        // A tag on the searched commit itself counts as merged without an ancestry check or
        // counter increment.
        boolean isMerged = revCommit.getId().getName().equals(tag.getCommitId());
        try {
            if (!isMerged) {
                tag = ensureTagHasCommit(tag);
                if (tag == null) {
                    return null;
                }
                isMerged = JGitUtils.isMergedInto(walk, revCommit, tag.getCommit());
                isMergedCount.incrementAndGet();
            }
            if (isMerged) {
                // In the equal-id case the tag may still lack a commit, so it is resolved before
                // being returned.
                tag = ensureTagHasCommit(tag);
                if (tag == null) {
                    return null;
                }
                return new TagIsMergedResult(true, tag);
            } else {
                // The returned tag has its commit loaded, so the base class can store it back in
                // the chain.
                return new TagIsMergedResult(false, tag);
            }
        } catch (IOException ignored) {
            return null;
        }
    }

}
