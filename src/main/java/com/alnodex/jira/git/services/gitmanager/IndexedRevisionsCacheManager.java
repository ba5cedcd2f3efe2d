/*
 * Declares a cache of CachedRepositoryInfo keyed by integer repository id: load and flush move it
 * between memory and disk, while get, putIfAbsent and remove work on single entries.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;

import java.util.List;

public interface IndexedRevisionsCacheManager {

    void loadIndexedRevisionsInfoCache();

    void flushIndexedRevisionsInfoCache();

    @Deprecated
    void invalidateIndexedRevisionsCacheEntriesRemovedByAnotherNode(List<GitRepositoryView> allRepositoriesFromDb);

    CachedRepositoryInfo get(int id);

    CachedRepositoryInfo putIfAbsent(int id, CachedRepositoryInfo info);

    CachedRepositoryInfo remove(int id);
}
