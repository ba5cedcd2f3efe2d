/*
 * Declares lookup, counting, streaming, creation and deletion of watcher entries that link a
 * repository id to a user id.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.RepoWatcherEntry;

import net.java.ao.EntityStreamCallback;

public interface RepositoryWatcherDao {

    void streamByRepositoryId(Integer repoId, EntityStreamCallback<RepoWatcherEntry, Integer> callback);

    int getCountForRepositoryId(Integer repoId);

    RepoWatcherEntry getByRepositoryIdAndUserId(Integer repoId, String userId);

    void create(Integer reposityId, String userId);

    void delete(RepoWatcherEntry entry);

    void deleteByRepositoryId(Integer repoId);

}
