/*
 * Records commits for smart-commit processing and their outcome. Each commit is keyed by a
 * compound of revision and time, and createCommit inserts a row only if that compound has none,
 * checking and inserting under a cluster lock named after the repository id. Registered rows stay
 * unprocessed, and so are listed by getUnprocessedCommits, until markCommitProcessed sets a
 * result; ignored commits are created already processed with result IGNORED.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.alnodex.jira.git.ao.model.SCRegistration;
import com.alnodex.jira.git.ao.model.SCRegistrationError;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import static com.alnodex.jira.git.utils.B3StringUtils.truncateForDatabase;

public class SmartCommitsDaoImpl implements SmartCommitsDao {

    private final ActiveObjects ao;
    private final ClusterLockManager clusterLockServiceFactory;
    /**
     * Expands to the class name plus "_<repositoryId>.lock", so repository 7 gives
     * "com.alnodex.jira.git.ao.dao.SmartCommitsDaoImpl_7.lock" and each repository has its own
     * lock.
     */
    private static final String LOCK_NAME_TEMPLATE = SmartCommitsDaoImpl.class.getName() + "_%s" + ".lock";

    public static final String REVISION_COMPOUND_FORMAT = "%s_%s";

    public SmartCommitsDaoImpl(ActiveObjects ao, ClusterLockManager clusterLockServiceFactory) {
        this.ao = ao;
        this.clusterLockServiceFactory = clusterLockServiceFactory;
    }

    @Override
    public void registerCommit(String revision, Integer revisionTime, Integer repositoryId) {
        createCommit(revision, revisionTime, Boolean.FALSE, repositoryId);
    }

    @Override
    public void unregisterCommit(String revision, Integer revisionTime) {
        DaoUtils.deleteByIDs(ao, SCRegistration.class, getSmartCommitList(revision, revisionTime));
    }

    @Override
    public void markCommitProcessed(SCRegistration commit, boolean commitHasIssues, boolean smartCommitHasErrors, String[] messages) {
        // A null commit does nothing. Otherwise PROCESSED becomes true, and RESULT is
        // DETECTED_AND_ERROR or DETECTED_AND_PROCESSED when issues were found, or NOT_DETECTED
        // when none were.
        if (null != commit) {
            commit.setProcessed(Boolean.TRUE);
            if (commitHasIssues) {
                commit.setResult(
                        smartCommitHasErrors
                                ? SCRegistration.Result.DETECTED_AND_ERROR
                                : SCRegistration.Result.DETECTED_AND_PROCESSED);
            } else {
                commit.setResult(SCRegistration.Result.NOT_DETECTED);
            }
            commit.save();

            // Messages are stored after the save, one truncated SCRegistrationError row each,
            // linked by REGISTRATION_ID.
            for (String message : messages) {
                ao.create(SCRegistrationError.class,
                        new DBParam("ERROR", truncateForDatabase(message)),
                        new DBParam("REGISTRATION_ID", commit.getID())
                );
            }
        }
    }

    @Override
    @Nonnull
    public List<SCRegistration> getUnprocessedCommits() {
        List<SCRegistration> result = new ArrayList<>();
        ao.stream(SCRegistration.class,
                Query.select("ID, REVISION, REVISION_TIME")
                        .where("PROCESSED = ?", Boolean.FALSE),
                result::add);

        return result;
    }

    @Nullable
    @Override
    public SCRegistration getSmartCommit(String revision, Integer revisionTime) {
        List<SCRegistration> registrations = getSmartCommitList(revision, revisionTime);
        return registrations.isEmpty() ? null : registrations.get(0);
    }

    @Nonnull
    private List<SCRegistration> getSmartCommitList(String revision, Integer revisionTime) {
        // limit(1) caps the list at one row, so unregisterCommit deletes at most one registration
        // per call and getSmartCommit's isEmpty check works as an existence test.
        Query query = Query
                .select("ID, REVISION, REVISION_TIME, PROCESSED, RESULT")
                .where("REVISION_COMPOUND = ?", getRevisionCompound(revision, revisionTime))
                .limit(1);

        List<SCRegistration> result = new ArrayList<>();
        ao.stream(SCRegistration.class, query, result::add);
        return result;
    }

    @Override
    public void ignoreCommit(String revision, Integer revisionTime, Integer repositoryId) {
        createCommit(revision, revisionTime, Boolean.TRUE, repositoryId);
    }

    private void createCommit(String revision, Integer revisionTime, Boolean isProcessed, Integer repositoryId) {
        ClusterLock lock = clusterLockServiceFactory.getLock(String.format(LOCK_NAME_TEMPLATE, repositoryId));
        // Locked before the try so that unlock runs only after a successful lock; callers sharing
        // a repositoryId cannot both pass the existence check and insert the same compound.
        lock.lock();
        try {
            // An existing row is left untouched, so ignoreCommit after registerCommit for the same
            // revision and time keeps the NOT_PROCESSED row.
            if (getSmartCommitList(revision, revisionTime).isEmpty()) {
                ao.create(SCRegistration.class,
                        new DBParam("PROCESSED", isProcessed),
                        new DBParam("REVISION", revision),
                        new DBParam("REVISION_TIME", revisionTime),
                        new DBParam("RESULT", Boolean.TRUE.equals(isProcessed)
                                ? SCRegistration.Result.IGNORED
                                : SCRegistration.Result.NOT_PROCESSED),
                        new DBParam("REVISION_COMPOUND", getRevisionCompound(revision, revisionTime))
                );
            }
        } finally {
            lock.unlock();
        }
    }

    private String getRevisionCompound(String revision, Integer revisionTime) {
        // Joins revision and time with an underscore: "a1b2" and 1600000000 give
        // "a1b2_1600000000", and a null time becomes "null".
        return String.format("%s_%s", revision, revisionTime);
    }

}
