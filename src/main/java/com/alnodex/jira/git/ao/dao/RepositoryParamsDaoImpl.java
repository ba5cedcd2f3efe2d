/*
 * Stores repository parameters as ActiveObjects rows keyed by repository id and parameter name.
 * Reads and writes both find the row through readEntry, and setValue updates the row it finds or
 * inserts a new one.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.RepositoryParamsEntry;

import net.java.ao.DBParam;
import net.java.ao.Query;

import static com.alnodex.jira.git.utils.B3StringUtils.truncateForDatabase;

public class RepositoryParamsDaoImpl implements RepositoryParamsDao {
    private final ActiveObjects ao;


    public RepositoryParamsDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }


    /**
     * Passes paramName through truncateForDatabase just as the writes do, so a lookup matches the
     * name as it was stored; with several matching rows the first one returned is used, and no
     * match gives null.
     */
    private RepositoryParamsEntry readEntry(int repoId, String paramName) {
        Query query = Query
                .select()
                .where("REPOSITORY_ID = ? AND PARAMETER_NAME = ?", repoId, truncateForDatabase(paramName));

        final RepositoryParamsEntry[] entries = ao.find(RepositoryParamsEntry.class, query);
        return (entries == null || entries.length <= 0) ? null : entries[0];
    }


    @Override
    public String getValue(int repoId, String paramName) {
        RepositoryParamsEntry entry = readEntry(repoId, paramName);
        return entry != null ? entry.getParameterValue() : null;
    }

    @Override
    public void setValue(int repoId, String paramName, String newValue) {
        RepositoryParamsEntry entry = readEntry(repoId, paramName);
        if (entry != null) {
            entry.setParameterValue(truncateForDatabase(newValue));
            entry.save();
        } else {
            ao.create(
                    RepositoryParamsEntry.class,
                    new DBParam("REPOSITORY_ID", repoId),
                    new DBParam("PARAMETER_NAME", truncateForDatabase(paramName)),
                    new DBParam("PARAMETER_VALUE", truncateForDatabase(newValue))
            );
        }
    }

    @Override
    public void removeByRepoId(int repoId) {
        // Removes every parameter row of the repository in one SQL delete.
        ao.deleteWithSQL(RepositoryParamsEntry.class, "REPOSITORY_ID = ?", repoId);
    }


}
