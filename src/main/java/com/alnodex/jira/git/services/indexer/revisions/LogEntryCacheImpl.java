/*
 * Caches JGit commits looked up by revision string per repository. A miss on get is loaded through
 * RevisionLoader. Entries live in an Atlassian local cache that drops them a day after their last
 * access and limits its size from global settings. Keys include the repository update id captured
 * when the key is built, so after an update new keys miss older entries, which then age out. reset
 * swaps in a freshly named cache before flushing the old one.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.core.exception.InfrastructureException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManagerImpl;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEntryCacheImpl implements LogEntryCache {

    private static final Logger log = LoggerFactory.getLogger(LogEntryCacheImpl.class);

    private final CacheManager cacheFactory;
    private final GlobalSettingsManager globalSettingsManager;
    /**
     * Not final because reset replaces it.
     */
    private Cache<LogEntryCacheKey, Optional<RevCommit>> logEntryCache;

    public LogEntryCacheImpl(CacheManager cacheFactory, GlobalSettingsManager globalSettingsManager) {
        this.cacheFactory = cacheFactory;
        this.globalSettingsManager = globalSettingsManager;
        // The cache must exist before get or remove is called, so it is built in the constructor.
        createCache();
    }

    @Override
    public Optional<RevCommit> get(LogEntryCacheKey key) {
        return logEntryCache.get(key);
    }

    @Override
    public void remove(LogEntryCacheKey key) {
        logEntryCache.remove(key);
    }

    @Override
    public void reset() {
        Cache<LogEntryCacheKey, Optional<RevCommit>> oldCache = logEntryCache;

        // create the new cache first, then flush the old one
        createCache();

        // Entries of the old cache are not carried over, so the next get for any key loads again
        // from the repository.
        oldCache.removeAll();
    }

    private void createCache() {
        // The cache name ends with the current time in whole seconds. Example: 5,250 ms gives
        // ".cache-5", so two caches created within the same second get the same name.
        long num = System.currentTimeMillis() / 1000;
        // Entries expire after one idle day. The entry limit is read from settings each time a
        // cache is created, so a changed setting takes effect at the next reset.
        logEntryCache = cacheFactory.getCache(
                LogEntryCache.class.getName() + ".cache-" + num,
                new RevisionLoader(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(1, TimeUnit.DAYS)
                        .flushable()
                        .maxEntries(globalSettingsManager.getRevisionCacheSize())
                        .local()
                        .build()
        );
    }

    public static class LogEntryCacheKey {
        private final String revision;
        private final SingleGitManager repository;
        /**
         * Captured once when the key is built, so each key is tied to the repository state it was
         * made for.
         */
        private final Long repoUpdateId;
        /**
         * Part of equality, so the same revision looked up with and without the flag is cached
         * twice.
         */
        private final boolean suppressMissedRevisionWarning;

        public LogEntryCacheKey(String revision, SingleGitManager repository, boolean suppressMissedRevisionWarning) {
            this.revision = revision;
            this.repository = repository;
            this.repoUpdateId = repository.getRepoUpdateId();
            this.suppressMissedRevisionWarning = suppressMissedRevisionWarning;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LogEntryCacheKey that = (LogEntryCacheKey) o;
            // Compares the repository by id only, not by object identity.
            return Objects.equals(repository.getId(), that.repository.getId()) &&
                    Objects.equals(repoUpdateId, that.repoUpdateId) &&
                    Objects.equals(revision, that.revision) &&
                    Objects.equals(suppressMissedRevisionWarning, that.suppressMissedRevisionWarning);
        }

        @Override
        public int hashCode() {
            // Hashes the same four values that equals compares, so equal keys always share a hash.
            return Objects.hash(repository.getId(), repoUpdateId, revision, suppressMissedRevisionWarning);
        }
    }

    private static class RevisionLoader implements CacheLoader<LogEntryCacheKey, Optional<RevCommit>> {
        @Nonnull
        @Override
        public Optional<RevCommit> load(@Nonnull LogEntryCacheKey key) {
            // Try-with-resources closes the repository pointer on every path, including
            // exceptions.
            try (SingleGitManagerImpl.JGitRepositorySmartPtr repositoryPtr = key.repository.getJGitRepository()) {
                log.debug("No cache - retrieving log message for revision: {}", key.revision);
                final ObjectId retrieveStart = repositoryPtr.getRawJGitRepository().resolve(key.revision);
                // A revision that does not resolve yields an empty result, and that empty result
                // is cached just like a commit.
                if (retrieveStart == null) {
                    return Optional.empty();
                } else {
                    RevCommit entry = null;
                    try (RevWalk walk = new RevWalk(repositoryPtr.getRawJGitRepository())) {
                        entry = walk.parseCommit(retrieveStart);
                    } catch (MissingObjectException e) {
                        if (!key.suppressMissedRevisionWarning) {
                            log.warn("Couldn't resolve commit: {} repository id: {}", key.revision, key.repository.getId(), e);
                        }
                    }
                    return Optional.ofNullable(entry);
                }
            } catch (Throwable e) {
                log.error("Error retrieving logs: repoId={} revision={}", key.repository.getId(), key.revision, e);
                throw new InfrastructureException(e);
            }
        }
    }
}
