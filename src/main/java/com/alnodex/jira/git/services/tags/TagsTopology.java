/*
 * Groups tags into chains, each chain holding tags where each older tag's commit matched or was
 * merged into the next one's. addTag appends a new tag to the first of the newest ten chains whose
 * last tag fits, or starts a new chain. The whole structure is written to JSON with a version and
 * an original chain count. Read back, it holds only LightweightedGitTag entries without commits.
 * The searcher consumes chains in place, so doClone exists to give each search its own lists.
 */
package com.alnodex.jira.git.services.tags;

import com.alnodex.jira.git.utils.JGitUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * 2-dimensional array of git tags.
 * Built as follow:
 * When new tag merges to one of array, its put to the same array,
 * Otherwise create new array with this tag
 *
 * So each array of tags are ordered in commit date
 *
 */
@JsonDeserialize(using = TagsTopology.TagsTopologyDeserializer.class)
public class TagsTopology {

    /**
     * Written with every topology; the deserializer rejects any other value.
     */
    private static final int CURRENT_VERSION = 1;

    /**
     * E.g. with 25 chains, addTag checks chains 24 down to 15 only.
     */
    private static final int NUMBER_OF_CHAINS_TO_INSPECT = 10;

    public static final int MIN_TOPOLOGY_SIZE_TO_REBUILD = 20;

    /**
     * The two-argument form reports zero added and zero removed.
     */
    public static class TagsTopologyCalcResult {
        public final boolean topologyChanged;

        @Nonnull
        public final TagsTopology topology;
        public final int added;
        public final int removed;

        public TagsTopologyCalcResult(boolean topologyChanged, @Nonnull TagsTopology topology) {
            this.topologyChanged = topologyChanged;
            this.topology = topology;
            this.added = 0;
            this.removed = 0;
        }

        public TagsTopologyCalcResult(boolean topologyChanged, @Nonnull TagsTopology topology, int added, int removed) {
            this.topologyChanged = topologyChanged;
            this.topology = topology;
            this.added = added;
            this.removed = removed;
        }
    }

    public static class TagsTopologyDeserializer extends StdDeserializer<TagsTopology> {

        public TagsTopologyDeserializer() {
            this(null);
        }

        public TagsTopologyDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public TagsTopology deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException {

            // Any version other than CURRENT_VERSION fails with an IOException before chains are
            // read.
            JsonNode data = jp.getCodec().readTree(jp);

            int version = data.get("version").asInt();
            if (version != CURRENT_VERSION) {
                throw new IOException("Wrong topology version " + version);
            }

            // Chains are rebuilt in stored order, so chain indexes match those before saving.
            TagsTopology topology = new TagsTopology(data.get("originalChainCount").asInt());
            JsonNode chains = data.get("chains");
            for (JsonNode chain : chains) {
                List<GitTag> newChain = topology.addChain();
                for (JsonNode tag : chain) {
                    newChain.add(new LightweightedGitTag(tag));
                }
            }

            return topology;
        }
    }

    /**
     * Serialized as "chains"; later chains were created later by addTag.
     */
    @JsonProperty("chains")
    private final List<List<GitTag>> topology = new ArrayList<>();

    @JsonProperty("originalChainCount")
    private int originalChainCount;

    @JsonProperty("version")
    private final int version = CURRENT_VERSION;

    public TagsTopology() {
    }

    public TagsTopology(int originalChainCount) {
        this.originalChainCount = originalChainCount;
    }

    public List<GitTag> addChain() {
        List<GitTag> chain = new ArrayList<>();
        topology.add(chain);
        return chain;
    }

    public List<List<GitTag>> getChains() {
        return topology;
    }

    public List<GitTag> getChain(int index) {
        return topology.get(index);
    }

    public int getOriginalChainCount() {
        return originalChainCount;
    }

    /**
     * Records the current number of chains as the original count.
     */
    public void setOriginalChainCount() {
        this.originalChainCount = topology.size();
    }

    @JsonIgnore
    public int getSize() {
        return topology.size();
    }

    @JsonIgnore
    public Map<String, String> getTags() {
        // Collectors.toMap throws on a duplicate key, so a tag name present twice makes this fail.
        return topology.stream()
                .flatMap(Collection::stream)
                .filter(tag -> tag.getCommitId() != null)
                .collect(Collectors.toMap(GitTag::getName, GitTag::getCommitId));
    }

    @Nonnull
    public TagsTopology doClone() {
        return doClone(false);
    }

    @Nonnull
    public TagsTopology doClone(boolean makeLite) {
        // Chain lists are new, but tags are shared with the source unless makeLite converts each
        // into a LightweightedGitTag.
        TagsTopology copy = new TagsTopology(originalChainCount);
        for (int i = 0; i < topology.size(); ++i) {
            List<GitTag> chain = makeLite ?
                    topology.get(i).stream().map(LightweightedGitTag::new).collect(Collectors.toList()) :
                    new ArrayList<>(topology.get(i));
            copy.topology.add(chain);
        }
        return copy;
    }

    public void addTag(@Nonnull Repository repository, @Nonnull RevWalk walk, @Nonnull GitTag tag, Map<String, RevCommit> resolvedTags) throws IOException {
        RevCommit nextCommit = tag.getCommit();
        // Chains are tried from newest to oldest. A negative minIdx, when there are fewer than ten
        // chains, lets every chain be tried.
        int minIdx = getSize() - NUMBER_OF_CHAINS_TO_INSPECT;
        for (int j = getSize() - 1; j >= 0 && j >= minIdx; --j) {
            List<GitTag> currentChain = getChain(j);
            if (!currentChain.isEmpty()) {
                GitTag currentTag = currentChain.get(currentChain.size() - 1);
                RevCommit currentCommit = currentTag.getCommit();
                if (currentCommit == null) {
                    // Commits resolved from stored ids are memoized in resolvedTags, keyed by
                    // commit id. A failed lookup returns null, and computeIfAbsent stores nothing,
                    // so it is retried next time.
                    currentCommit = resolvedTags.computeIfAbsent(currentTag.getCommitId(),
                            k -> {
                                try {
                                    return walk.parseCommit(repository.resolve(k));
                                } catch (IOException ignored) {
                                    return null;
                                }
                            });
                }
                // The tag joins a chain when the chain's last tag has the same commit or is merged
                // into the new tag's commit, which keeps each chain ancestry-ordered.
                if ((currentCommit != null && currentCommit.equals(nextCommit)) ||
                        JGitUtils.isMergedInto(walk, currentCommit, nextCommit)) {
                    currentChain.add(tag);
                    return;
                }
            }
        }
        // No inspected chain fits, so the tag starts a new chain.
        addChain().add(tag);
    }

    public void removeTag(@Nonnull String tagName, @Nonnull String revision) {
        // Removes matching tags from every chain and leaves emptied chains in place; the searcher
        // skips them.
        topology.forEach(chain -> chain.removeIf(t -> tagName.equals(t.getName()) && revision.equals(t.getCommitId())));
    }
}
