/*
 * Finds the tags whose chain position shows the searched commit is merged into them, and collects
 * them into a shared name-to-tag map. Every chain is walked from the newest chain to the oldest.
 * Within a chain the search treats merged tags as a suffix. If the last tag is not merged, the
 * chain is skipped; otherwise a doubling search, then a binary search, finds the boundary. Chains
 * are edited in place: unresolvable and already collected tags are removed, and resolved tags
 * replace their placeholders. Subclasses decide how a tag is resolved and checked.
 */
package com.alnodex.jira.git.services.tags;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Calculates merged tags for given commit.
 *
 */
public abstract class BaseTagsTopologySearcher {

    @Nonnull
    protected final TagsTopology topology;

    private final Map<String, GitTag> resultingTags;

    /**
     * Shared counter that subclasses bump for each ancestry check; this class only hands it on.
     */
    protected final AtomicInteger isMergedCount;//just debug

    protected BaseTagsTopologySearcher(@Nonnull TagsTopology topology, Map<String, GitTag> resultingTags, AtomicInteger isMergedCount) {
        this.topology = topology;
        this.resultingTags = resultingTags;
        this.isMergedCount = isMergedCount;
    }

    /**
     * idxLast is an exclusive upper bound once the merged last tag has been removed; idxCurrent is
     * the scan start, and findNotMergedTag advances it.
     */
    private static class IdxData {
        int idxCurrent;
        int idxLast;

        IdxData(int idxLast) {
            this.idxLast = idxLast;
        }
    }

    /**
     * Represents commit tag and its merged status.
     */
    protected static class TagIsMergedResult {
        /**
         * When isMerged is set, tag may be a resolved replacement of the tag that was checked.
         */
        final boolean isMerged;

        @Nonnull
        final GitTag tag;

        public TagIsMergedResult(boolean isMerged, @Nonnull GitTag tag) {
            this.isMerged = isMerged;
            this.tag = tag;
        }
    }

    /**
     * Returns the tag with its commit loaded, or null if it cannot be resolved; such tags never
     * reach the result.
     */
    @Nullable
    protected abstract GitTag ensureTagHasCommit(@Nonnull GitTag tag) throws IOException;

    /**
     * Null means the tag could not be checked, and callers then drop it from the chain.
     */
    @Nullable
    protected abstract TagIsMergedResult tagIsMerged(@Nonnull GitTag tag);

    /**
     * Searches each chain of the topology for tags merged into the given commit
     * and puts them into the resulting tags.
     */
    public void getTagsOfCommit() {
        List<GitTag> currentChain;
        for (int currentChainIdx = topology.getSize() - 1; currentChainIdx >= 0; currentChainIdx--) {
            currentChain = topology.getChain(currentChainIdx);
            if (!currentChain.isEmpty()) {
                getTagsOfChain(currentChain);
            }
        }
    }

    private void getTagsOfChain(List<GitTag> currentChain) {
        int idxFirst = 0;
        IdxData idxData = new IdxData(currentChain.size() - 1);
        TagIsMergedResult isMergedLast = null;
        while (idxData.idxLast >= 0) {
            // Trailing tags that cannot be checked are removed until one can be, and the checked
            // tag replaces its entry.
            isMergedLast = tagIsMerged(currentChain.get(idxData.idxLast));
            if (isMergedLast != null) {
                currentChain.set(idxData.idxLast, isMergedLast.tag); //lazy initialize
                break;
            } else {
                currentChain.remove(idxData.idxLast--);
            }
        }

        // A chain that is empty after the trimming, or whose last tag is not merged, adds nothing.
        if (isMergedLast == null || !isMergedLast.isMerged) {
            return;
        }

        putTagToResult(isMergedLast.tag);
        // After this removal idxLast equals the chain size, so it serves as an exclusive bound.
        currentChain.remove(idxData.idxLast);//put to result and remove tag from searching

        int delta = 1;
        // Doubling search back from the end. With idxLast 7, steps 1, 2, 4 scan from 6, 4 and 0,
        // until a non-merged tag is found or idxLast reaches 0.
        while (idxData.idxLast > 0) {
            idxFirst = idxData.idxLast - delta;
            if (idxFirst < 0) {
                idxFirst = 0;
            }
            idxData.idxCurrent = idxFirst;
            if (findNotMergedTag(currentChain, idxData)) {
                break;
            }
            delta *= 2;
        }

        // Binary search between the known non-merged idxFirst and idxLast. It ends when the
        // midpoint equals idxFirst: e.g. first 4 and last 5 give (4+5)/2 = 4, so nothing lies
        // between them.
        while (true) {
            idxData.idxCurrent = (idxFirst + idxData.idxLast) / 2;
            if (idxData.idxCurrent == idxFirst) {
                return;
            }
            if (findNotMergedTag(currentChain, idxData)) {
                idxFirst = idxData.idxCurrent;
            }
        }
    }

    private boolean findNotMergedTag(List<GitTag> currentChain, IdxData idxData) {
        // Scans from idxCurrent up to idxLast, skipping tags that cannot be checked. The first
        // checkable tag decides the outcome. Not merged returns true, leaving idxCurrent on it.
        // Merged, or nothing checkable, shrinks idxLast back to idxStart, collecting or discarding
        // the tags between.
        int idxStart = idxData.idxCurrent;
        TagIsMergedResult isMerged = null;
        while (idxData.idxCurrent < idxData.idxLast) {
            isMerged = tagIsMerged(currentChain.get(idxData.idxCurrent));
            if (isMerged == null) {
                ++idxData.idxCurrent;
            } else {
                break;
            }
        }
        if (isMerged == null) {
            while (idxData.idxLast > idxStart) {
                --idxData.idxLast;
                currentChain.remove(idxData.idxLast);
            }
        } else if (!isMerged.isMerged) {
            // Stores the resolved form so later checks of this entry need no new lookup.
            currentChain.set(idxData.idxCurrent, isMerged.tag);
            return true; //break here!
        } else {
            while (idxData.idxLast > idxStart) {
                --idxData.idxLast;
                // Skipped unresolvable tags in this range are also passed on; putTagToResult drops
                // them when resolution still fails.
                putTagToResult(currentChain.get(idxData.idxLast));
                currentChain.remove(idxData.idxLast);
            }
        }
        return false;
    }

    private void putTagToResult(GitTag tag) {
        //todo make this part of non exception thrown
        try {
            // An IOException or a null result leaves the tag out of the map; a name already
            // present is overwritten.
            tag = ensureTagHasCommit(tag);
            if (tag != null) {
                resultingTags.put(tag.getName(), tag);
            }
        } catch (IOException ignored) {
        }
    }
}
