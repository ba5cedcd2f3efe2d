/*
 * Implements the watcher contract with ActiveObjects queries on REPOSITORY_ID and USER_ID. Reads
 * either stream rows to a callback, count them or return the first match, and deletes go by
 * repository or by a single entry.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.RepoWatcherEntry;

import java.util.Collections;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class RepositoryWatcherDaoImpl implements RepositoryWatcherDao {
    private final ActiveObjects ao;

    public RepositoryWatcherDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }


    @Override
    public void streamByRepositoryId(Integer repoId, EntityStreamCallback<RepoWatcherEntry, Integer> callback) {
        // Selects only ID, REPOSITORY_ID and USER_ID and calls the callback once per matching row
        // instead of building an array.
        ao.stream(RepoWatcherEntry.class, Query.select("ID, REPOSITORY_ID, USER_ID").where("REPOSITORY_ID = ?", repoId), callback);
    }

    @Override
    public int getCountForRepositoryId(Integer repoId) {
        return ao.count(RepoWatcherEntry.class, Query.select().where("REPOSITORY_ID = ?", repoId));
    }

    @Override
    public RepoWatcherEntry getByRepositoryIdAndUserId(Integer repoId, String userId) {
        Query query = Query
                .select()
                .where("REPOSITORY_ID = ? AND USER_ID = ?", repoId, userId);

        RepoWatcherEntry[] entries = ao.find(RepoWatcherEntry.class, query);

        // Returns the first match, or null when the pair has no row.
        return entries.length > 0 ? entries[0] : null;
    }

    @Override
    public void create(Integer reposityId, String userId) {
        // Inserts without checking for an existing row for the same repository and user.
        ao.create(RepoWatcherEntry.class, new DBParam("REPOSITORY_ID", reposityId), new DBParam("USER_ID", userId));
    }

    @Override
    public void delete(RepoWatcherEntry entry) {
        DaoUtils.deleteByIDs(ao, RepoWatcherEntry.class, Collections.singletonList(entry));
    }

    @Override
    public void deleteByRepositoryId(Integer repoId) {
        ao.deleteWithSQL(RepoWatcherEntry.class, "REPOSITORY_ID = ?", repoId);
    }

}
