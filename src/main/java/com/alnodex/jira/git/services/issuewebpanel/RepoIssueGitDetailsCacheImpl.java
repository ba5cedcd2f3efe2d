/*
 * Keeps three in-memory LFU caches, one each for tag results, branch details and tag topologies,
 * and guards each with its own lock so lookups of one kind do not wait on another. Tag and branch
 * entries are keyed by repository id, repository update id and a string, so entries stored under
 * an older update id no longer match. Cache sizes come from the global settings and are read again
 * on every reset, which replaces the whole cache with an empty one.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.alnodex.jira.git.rest.issuewebpanel.BranchInfo;
import com.alnodex.jira.git.rest.issuewebpanel.TagsInfoInternal;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.tags.TagsTopology;
import com.alnodex.jira.git.utils.cache.LFUCache;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoIssueGitDetailsCacheImpl implements RepoIssueGitDetailsCache {
    private static final Logger log = LoggerFactory.getLogger(RepoIssueGitDetailsCacheImpl.class);

    /**
     * Passed to every cache as 25 / 100F = 0.25, where float division keeps it from becoming 0.
     * EVICTION_SECONDS is one day, converted to 86,400,000 ms when a cache is created.
     */
    private static final int EVICTION_PERCENTAGE = 25;
    private static final long EVICTION_SECONDS = 86400L;

    private final GlobalSettingsManager settingsManager;
    /**
     * These fields are not final because the reset methods swap in new instances. Readers and
     * writers hold the matching lock, so they always work on the current instance.
     */
    private LFUCache<CacheKey, TagsInfoInternal> tagsCache;
    private LFUCache<CacheKey, BranchInfo> branchesCache;
    private LFUCache<Integer, TagsTopology> tagsTopologyCache;

    private final Object tagsLock = new Object();
    private final Object branchesLock = new Object();
    private final Object tagsTopologyLock = new Object();

    public RepoIssueGitDetailsCacheImpl(GlobalSettingsManager settingsManager) {
        this.settingsManager = settingsManager;
        // Both resets run in the constructor, so all three caches exist before any get or put.
        resetBranchCache();
        resetTagCache();
    }

    /**
     * Exposes only the string part of each branch key, that is, the branch names, for tests.
     */
    @VisibleForTesting
    Set<String> getBranchCacheDetails() {
        return branchesCache.keySet().stream()
                .map(CacheKey::getCacheKey)
                .collect(Collectors.toSet());
    }

    /**
     * Topologies are cloned on the way in and on the way out, so a caller that modifies the
     * returned object cannot change the cached copy.
     */
    @Override
    @Nullable
    public TagsTopology getTagsTopology(Integer repositoryId) {
        synchronized (tagsTopologyLock) {
            TagsTopology cachedTagsTopology = tagsTopologyCache.get(repositoryId);
            return cachedTagsTopology == null? null : cachedTagsTopology.doClone();
        }
    }

    @Override
    public void putTagsTopology(Integer repositoryId, @Nonnull TagsTopology tagsTopology) {
        synchronized (tagsTopologyLock) {
            tagsTopologyCache.put(repositoryId, tagsTopology.doClone());
        }
    }

    /**
     * Replaces an entry only if one already exists, so a repository with nothing cached stays
     * absent. The nested putTagsTopology takes the same lock again, which Java's reentrant
     * monitors allow.
     */
    @Override
    public void invalidateTagsTopology(Integer repositoryId, @Nonnull TagsTopology tagsTopology) {
        synchronized (tagsTopologyLock) {
            if (tagsTopologyCache.containsKey(repositoryId)) {
                putTagsTopology(repositoryId, tagsTopology);
            }
        }
    }

    @Override
    public void removeTagsTopology(Integer repositoryId) {
        synchronized (tagsTopologyLock) {
            tagsTopologyCache.remove(repositoryId);
        }
    }

    @Override
    public TagsInfoInternal getTags(Integer repositoryId, Long updateId, Set<String> jiraIssueKeys) {
        String key = calcTagsCacheUID(jiraIssueKeys);
        TagsInfoInternal res;
        synchronized (tagsLock) {
            res = tagsCache.get(new CacheKey(repositoryId, updateId, key));
            log.debug("[getTags]: tagsCache.size = {}, key = {}, res = {}", tagsCache.size(), key, res);
        }
        return res;
    }

    @Override
    public void putTags(Integer repositoryId, Long updateId, Set<String> jiraIssueKeys, TagsInfoInternal info) {
        String key = calcTagsCacheUID(jiraIssueKeys);
        synchronized (tagsLock) {
            tagsCache.put(new CacheKey(repositoryId, updateId, key), info);
            log.debug("[putTags]: tagsCache.size = {}, key = {}", tagsCache.size(), key);
        }
    }

    /**
     * Sorts the keys before joining them, so set iteration order does not matter: {"PRJ-2",
     * "PRJ-1"} becomes "PRJ-1~PRJ-2" either way.
     */
    private String calcTagsCacheUID(Set<String> jiraIssueKeys) {
        Set<String> orderedJiraIssueKeys = new TreeSet<>(jiraIssueKeys);
        return StringUtils.join(orderedJiraIssueKeys,'~');
    }

    @Override
    public BranchInfo getBranchInfo(Integer repositoryId, Long updateId, String branchName) {
        synchronized (branchesLock) {
            return branchesCache.get(new CacheKey(repositoryId, updateId, branchName));
        }
    }

    @Override
    public void putBranchInfo(Integer repositoryId, Long updateId, String branchName, BranchInfo branchInfo) {
        synchronized (branchesLock) {
            branchesCache.put(new CacheKey(repositoryId, updateId, branchName), branchInfo);
        }
    }

    /**
     * Discards every branch entry by installing a fresh cache sized from the current branch cache
     * setting.
     */
    @Override
    public synchronized void resetBranchCache() {
        synchronized (branchesLock) {
            branchesCache = new LFUCache<>(settingsManager.getBranchCacheSize(), EVICTION_PERCENTAGE / 100F,
                                                               EVICTION_SECONDS * 1000);
        }
    }

    /**
     * Resets the tag cache and the topology cache one after the other, each under its own lock.
     * The topology cache gets a fifth of the tag cache size by integer division, so 1000 gives 200
     * and 4 gives 0.
     */
    @Override
    public synchronized void resetTagCache() {
        synchronized (tagsLock) {
            tagsCache = new LFUCache<>(settingsManager.getTagCacheSize(), EVICTION_PERCENTAGE / 100F,
                                                           EVICTION_SECONDS * 1000);
        }
        synchronized (tagsTopologyLock) {
            tagsTopologyCache = new LFUCache<>(
                    settingsManager.getTagCacheSize() / 5, EVICTION_PERCENTAGE / 100F, EVICTION_SECONDS * 1000);
        }
    }

    /**
     * Composite key of repository id, update id and a string. equals compares all three fields and
     * hashCode hashes the same three, so the two stay consistent.
     */
    private static class CacheKey {
        private final Integer repoId;
        private final Long repoUpdateId;
        private final String cacheKey;

        private CacheKey(Integer repositoryId, Long updateId, String cacheKey) {
            this.repoId = repositoryId;
            this.repoUpdateId = updateId;
            this.cacheKey = cacheKey;
        }

        public Integer getRepoId() {
            return repoId;
        }

        public Long getRepoUpdateId() {
            return repoUpdateId;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        @Override
        public int hashCode() {
            return Objects.hash(repoId, repoUpdateId, cacheKey);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }
            CacheKey other = (CacheKey) o;
            return repoId.equals(other.repoId) 
                    && repoUpdateId.equals(other.repoUpdateId) 
                    && cacheKey.equals(other.cacheKey);
        }
    }
}
