/*
 * Keeps per-repository CachedRepositoryInfo in a concurrent map keyed by repository id and
 * persists it as JSON in the plugin's local data folder. The constructor loads it once, and later
 * loads do nothing while the map is set. Loading prefers the current-format file and otherwise
 * converts the legacy file, migrating an older raw-property layout when legacy entries do not
 * parse. Any load failure is logged, deletes the current file and leaves an empty map, so the map
 * is non-null after construction. Flushing writes the whole map back under the current file name.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.common.util.FileMonster;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.indexer.OldCachedRepositoryInfo;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.utils.JiraUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedRevisionsCacheManagerImpl implements IndexedRevisionsCacheManager {
    private static final Logger log = LoggerFactory.getLogger(IndexedRevisionsCacheManagerImpl.class);
    /**
     * This shared mapper serves flush only; the load paths build their own local ObjectMapper
     * instances.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final String CACHE_FILE_NAME = "indexed-revisions-info-cache2";

    /**
     * The map is null until the first load and is package-private, so code in this package can
     * read or replace it directly.
     */
    ConcurrentHashMap<Integer, CachedRepositoryInfo> indexedRevisionsCache;

    private final JiraUtils jiraUtils;

    public IndexedRevisionsCacheManagerImpl(JiraUtils jiraUtils) {
        this.jiraUtils = jiraUtils;
        loadIndexedRevisionsInfoCache();
    }

    @Override
    public void loadIndexedRevisionsInfoCache() {
        // Makes loading idempotent: once the map is set, the file is not read again, so later disk
        // changes are not picked up.
        if (null != indexedRevisionsCache) { //the cache is already set
            return;
        }

        File cacheFile = new File(jiraUtils.getLocalHomeGitPluginDataFile(), CACHE_FILE_NAME);
        try {
            // The return still passes through finally, which supplies an empty map when no legacy
            // file existed either.
            if (!cacheFile.exists()) { // loading old cache
                loadOldIndexedRevisionsInfoCache();
                return;
            }
            String cacheJson = FileUtils.readFileToString(cacheFile, StandardCharsets.UTF_8);
            ObjectMapper mapper = new ObjectMapper();
            Map<Integer, CachedRepositoryInfo> result = null;
            result = mapper.readValue(cacheJson,
                    new TypeReference<Map<Integer, CachedRepositoryInfo>>() {});
            // A JSON null document parses to null and yields an empty map instead.
            indexedRevisionsCache = (null == result) ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(result);
        } catch (Throwable t) {
            // Catching Throwable also covers migration IOExceptions. Deleting the current-format
            // file makes a later load fall back to the legacy file or to nothing.
            log.warn("There was a problem loading indexed revisions info cache from disk. The cache was rebuilt.", t);
            FileUtils.deleteQuietly(cacheFile);
        } finally {
            if (null == indexedRevisionsCache) {
                indexedRevisionsCache = new ConcurrentHashMap<>();
            }
        }
    }

    private void loadOldIndexedRevisionsInfoCache() throws IOException {
        File cache = new File(jiraUtils.getLocalHomeGitPluginDataFile(), "indexed-revisions-info-cache");
        // If the legacy file is absent the map stays null here and the caller's finally fills it.
        if (!cache.exists()) {
            return;
        }

        String cacheJson = FileUtils.readFileToString(cache, StandardCharsets.UTF_8);
        ObjectMapper mapper = new ObjectMapper();
        Map<Integer, OldCachedRepositoryInfo> result = null;
        try {
            result = mapper.readValue(cacheJson,
                    new TypeReference<Map<Integer, OldCachedRepositoryInfo>>() {});
        } catch (Exception e) {
            // perform migration
            log.info("Indexed revisions info cache scheme was changed. Starting migration...");
            // Entries that do not fit OldCachedRepositoryInfo are treated as the older
            // raw-property layout; a migration failure propagates as IOException to the caller's
            // catch.
            result = migrateCache(cacheJson, mapper);
        }
        indexedRevisionsCache = new ConcurrentHashMap<>(result.size());
        // Converted entries are kept only in memory; this class only reads the legacy file, and
        // the next flush writes them in the current format.
        for (Map.Entry<Integer, OldCachedRepositoryInfo> entry : result.entrySet()) {
            indexedRevisionsCache.put(entry.getKey(), new CachedRepositoryInfo(entry.getValue()));
        }
    }

    /**
     * Each entry is read as a raw property map. The last-indexed-date property, when present,
     * becomes the date, and every key starting with the branch-revision prefix becomes a branch
     * named by the rest of the key. Example: that prefix followed by main, with value r1, gives
     * branch main mapped to r1. Any exception, including a failed cast, is rethrown as IOException
     * without the cause.
     */
    private Map<Integer, OldCachedRepositoryInfo> migrateCache(String cacheJson, ObjectMapper mapper) throws IOException {
        try {
            Map<Integer, Map<String, Object>> result = mapper.readValue(cacheJson,
                    new TypeReference<Map<Integer, Map<String, Object>>>() {});
            if (null == result) {
                return Collections.emptyMap();
            }

            Map<Integer, OldCachedRepositoryInfo> migrated = new HashMap<>(result.size());

            for (Map.Entry<Integer, Map<String, Object>> entry : result.entrySet()) {
                OldCachedRepositoryInfo.Info info = new OldCachedRepositoryInfo.Info();
                Map<String, Object> properties = entry.getValue();
                if (null != properties.get(GitPropertyKey.GIT_LAST_INDEXED_DATE_KEY.getKey())) {
                    info.setLastIndexedDate((Long) properties.get(GitPropertyKey.GIT_LAST_INDEXED_DATE_KEY.getKey()));
                }

                List<String> keys = new ArrayList<>();
                for (String key : properties.keySet()) {
                    if (key.startsWith(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey())) {
                        keys.add(key.substring(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey().length()));
                    }
                }

                Map<String, String> indexedBranches = new HashMap<>();
                for (String key : keys) {
                    indexedBranches.put(key, (String) properties.get(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey() + key));
                }
                info.setIndexedBranches(indexedBranches);
                migrated.put(entry.getKey(), new OldCachedRepositoryInfo(entry.getKey(), info));
            }

            return migrated;
        } catch (Exception e) {
            log.error("Indexed revisions info cache migration failed");
            throw new IOException("Indexed revisions info cache migration failed");
        }
    }

    /**
     * Stores the cache to the filesystem
     */
    @Override
    public void flushIndexedRevisionsInfoCache() {
        try {
            // There is nothing to write before a load has run.
            if (null == indexedRevisionsCache) {
                return;
            }

            File localPluginFolder = jiraUtils.getLocalHomeGitPluginDataFile();
            // The data folder is created when missing; if creation fails, the flush is abandoned
            // after logging.
            if (!localPluginFolder.exists() && !localPluginFolder.mkdirs()) {// ensure directory exists
                log.error("Error creating plugin data folder '{}'", localPluginFolder.getAbsolutePath());
                return;
            }

            // The callback serializes the entire map into the temporary file that
            // FileMonster.safelyWrite hands it.
            FileMonster.safelyWrite(new File(jiraUtils.getLocalHomeGitPluginDataFile(), CACHE_FILE_NAME),
                    destinationTempFile -> mapper.writeValue(destinationTempFile, indexedRevisionsCache));
        } catch (Exception ex) {
            log.error("Flush indexed revisions info cache to disk failed", ex);
        }
    }

    @Override
    public CachedRepositoryInfo get(int id) {
        // The constructor's load guarantees a non-null map, so the accessors delegate straight to
        // it; an unknown id yields null.
        return indexedRevisionsCache.get(id);
    }

    @Override
    public CachedRepositoryInfo putIfAbsent(int id, CachedRepositoryInfo value) {
        // Returns the existing entry, or null when the given value was stored; ConcurrentHashMap
        // rejects a null value with NullPointerException.
        return indexedRevisionsCache.putIfAbsent(id, value);
    }

    @Override
    public CachedRepositoryInfo remove(int id) {
        return indexedRevisionsCache.remove(id);
    }

    @Override
    @Deprecated
    public void invalidateIndexedRevisionsCacheEntriesRemovedByAnotherNode(List<GitRepositoryView> allRepositoriesFromDb) {
        if (null == indexedRevisionsCache) {
            return;
        }

        // Any cached id missing from these database ids is dropped. The lookup in this list is
        // linear, so the pass costs cache size times database size.
        final Collection<Integer> ids = allRepositoriesFromDb
            .stream()
            .map(GitRepositoryView::getID)
            .collect(Collectors.toList());

        // Removing entries while iterating the key set is permitted because ConcurrentHashMap
        // iterators are weakly consistent.
        for (Integer id : indexedRevisionsCache.keySet()) {
            if (!ids.contains(id)) {
                indexedRevisionsCache.remove(id);
            }
        }
    }

}
