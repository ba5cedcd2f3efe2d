/*
 * Moves issueCommitChanges.txt from the top of the data directory to the path given by
 * CommitIssueChangesServiceImpl.getChangesLogPath. RenameOperation is passed to
 * Util.lockFileWithRetryStrategy with the old file, and the operation moves the file and removes
 * the old lock file. Every outcome returns true, so problems surface only as logged errors.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.util.PathUtils;
import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitIssueChangesServiceImpl;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class MigrationFrom2_18 extends AbstractMigration {

    private final JiraHome jiraHome;

    public MigrationFrom2_18(ClusterLockManager clusterLockService,
                             JiraPropertySetFactory jiraPropertySetFactory,
                             JiraHome jiraHome) {
        super(jiraPropertySetFactory, clusterLockService);
        this.jiraHome = jiraHome;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.issueCommitChanges.txt.to.git-plugin.folder";
    }

    @Override
    protected String getMigrationName() {
        return "Rename <jira-home>/data/issueCommitChanges.txt to <jira-home>/data/git-plugin/issueCommitChanges.txt";
    }

    @Override
    protected boolean doMigration() {
        String wrongLocation = PathUtils.joinPaths(jiraHome.getDataDirectory().getAbsolutePath(), "issueCommitChanges.txt");
        // The old lock path is the old file path plus a suffix, for example
        // <data>/issueCommitChanges.txt.gitforjira.lock. RenameOperation deletes it after the
        // move.
        String wrongLockLocation = wrongLocation + ".gitforjira.lock";
        String goodLocation = CommitIssueChangesServiceImpl.getChangesLogPath(jiraHome);

        // If the target already exists, the old file is left where it is rather than overwriting
        // the target, and the step counts as done.
        if (new File(goodLocation).exists()) {
            log.error("Can not rename {} to {}, because it already exists. So just ignore it. " +
                    "All manual linkage of commits with issues will be lost.", wrongLocation, goodLocation);
            return true;
        }

        File wrongLocationFile = new File(wrongLocation);

        // If the old file is absent, there is nothing to move and the method falls through to
        // return true.
        if (wrongLocationFile.exists()) {
            RenameOperation operation = new RenameOperation(wrongLocationFile, wrongLockLocation, goodLocation);

            // It starts as false so that both exception branches also reach the lock-failure log
            // below.
            boolean wasLockSuccessful = false;
            try {
                wasLockSuccessful = Util.lockFileWithRetryStrategy(wrongLocationFile, operation, log);
            } catch (IOException e) {
                log.error("Can not rename {} to {}, so just ignore it. " +
                        "All manual linkage of commits with issues will be lost.", wrongLocation, goodLocation, e);
            } catch (InterruptedException e) {
                log.error("Thread was interrupted. Can not rename {} to {}, so just ignore it. " +
                        "All manual linkage of commits with issues will be lost.", wrongLocation, goodLocation, e);
                // Interrupted status is set again because catching InterruptedException clears it,
                // and callers up the stack may rely on it.
                Thread.currentThread().interrupt();// Restore the interrupted status
            }

            if (!wasLockSuccessful) {
                log.error("Can not rename {} to {} because of lock file. " +
                        "All manual linkage of commits with issues will be lost.", wrongLocation, goodLocation);

            }
        }

        return true;
    }

    /**
     * The three paths are captured at construction so that execute can be run later by the lock
     * helper without arguments.
     */
    private static class RenameOperation implements RepositoryOperation {

        private final File wrongLocationFile;

        private final String wrongLockLocation;

        private final String goodLocation;

        public RenameOperation(final File wrongLocationFile,
                                 final String wrongLockLocation,
                                 final String goodLocation) {
            this.wrongLocationFile = wrongLocationFile;
            this.wrongLockLocation = wrongLockLocation;
            this.goodLocation = goodLocation;
        }

        @Override
        public void execute() throws IOException {
            // Guava Files.move throws IOException on failure, which skips the lock-file cleanup
            // below and propagates to lockFileWithRetryStrategy.
            Files.move(wrongLocationFile, new File(goodLocation));

            File wrongLockLocationFile = new File(wrongLockLocation);
            // A leftover lock file that cannot be deleted is only logged; the move has already
            // succeeded by then.
            if (wrongLockLocationFile.exists()) {
                if (!wrongLockLocationFile.delete()) {
                    log.error("MigrationFrom2_18.execute: Can't delete file {}", wrongLockLocationFile.getAbsolutePath());
                }
            }
        }
    }
}
