package com.alnodex.jira.git.services.indexer.revisions;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface CommitIssueChangesService {

    final String COMMIT_ISSUE_CHANGES_LOG_FILENAME = "issueCommitChanges.txt";
    /**
     * 128 * 1024 = 131072 bytes. Larger logs are neither aggregated nor cached.
     */
    final long MAX_CACHED_LOG_SIZE = 128 * 1024;

    long getLength() throws IOException;
    // null if empty
    AggregatedResult getAggAll() throws IOException;

    ReadResult readAll() throws IOException;

    ReadResult readTail(long numberOfSkippedBytes) throws IOException;

    boolean writeChange(String author, String issueKey, String commitHash, boolean isAdditionOrDeletion, int commitTime) throws IOException;

    class ReadResult {
        public List<CommitIssueChange> changes;
        /**
         * The length of the log at read time, usable as the offset for a later readTail.
         */
        public long fileLength;

        public ReadResult(List<CommitIssueChange> changes, long fileLength) {
            this.changes = changes;
            this.fileLength = fileLength;
        }
    }

    class AggregatedResult {
        /**
         * Marks a log over the size limit. It has no changes map, and its length, Long.MAX_VALUE,
         * matches no real file.
         */
        public static final AggregatedResult LARGE = new AggregatedResult(null, Long.MAX_VALUE);

        public Map<String, List<CommitIssueChange>> changes;
        public long fileLength;

        public AggregatedResult(Map<String, List<CommitIssueChange>> changes, long fileLength) {
            this.changes = changes;
            this.fileLength = fileLength;
        }
    }
}
