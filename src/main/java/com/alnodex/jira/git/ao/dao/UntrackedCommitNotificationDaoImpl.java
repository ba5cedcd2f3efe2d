/*
 * Records commits as notification rows keyed by commit identifier and commit time, and reports
 * whether a given pair is already stored; trackCommit inserts a new row on every call.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.UntrackedCommitNotification;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class UntrackedCommitNotificationDaoImpl implements UntrackedCommitNotificationDao {

    private final ActiveObjects ao;

    public UntrackedCommitNotificationDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void trackCommit(String commit, int commitTime) {
        ao.create(UntrackedCommitNotification.class,
                new DBParam("COMMIT", commit),
                new DBParam("COMMIT_TIME", commitTime));
    }

    @Override
    public boolean isCommitTracked(String commit, int commitTime) {
        final List<UntrackedCommitNotification> notifications = new ArrayList<>();
        // Only ID is selected because the check needs no row data; both commit and time must
        // match, and any matching row makes the result true.
        final Query query = Query.select("ID").where("COMMIT = ? AND COMMIT_TIME = ?", commit, commitTime);

        ao.stream(UntrackedCommitNotification.class, query, notifications::add);

        return !notifications.isEmpty();
    }

}
