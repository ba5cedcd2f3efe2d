package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.jira.config.util.JiraHome;
import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last aggregation is reused while the log's length is unchanged. Writes here only append, so
 * an equal length means no new lines.
 */
public class CommitIssueChangesServiceImpl implements CommitIssueChangesService {
    private static final Logger log = LoggerFactory.getLogger(CommitIssueChangesServiceImpl.class);
    private final JiraHome jiraHome;
    private AggregatedResult cache;

    public CommitIssueChangesServiceImpl(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    @Override
    public long getLength() throws IOException {
        File log = getChangesLogFile();
        // A log that couldn't be created counts as empty.
        return log != null ? log.length() : 0;
    }

    @Override
    public AggregatedResult getAggAll() throws IOException {
        final long currLogLength = getLength();

        if (cache != null && currLogLength == cache.fileLength) {
            return cache;
        }

        if (currLogLength == 0) return null;
        // Dropping the cache frees the old aggregation once the log outgrows the limit.
        if (currLogLength > MAX_CACHED_LOG_SIZE) {
            cache = null;
            return AggregatedResult.LARGE;
        }

        return calcAggAll();
    }

    private AggregatedResult calcAggAll() throws IOException {
        ReadResult allLines = readAll();
        // aggregate results by commit id and issue key, then group valid ones by commit id
        Map<Pair<String, String>, CommitIssueChange> allChangesMap = allLines.changes.stream()
                .collect(Collectors.toMap(
                        e -> new ImmutablePair<>(e.getCommitHash(), e.issueKey),
                        e -> e,
                        CommitIssueChange::add
                ));

        allChangesMap = allChangesMap.entrySet().stream()
                .filter(e -> e.getValue().isValid())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<String, List<CommitIssueChange>> allChangesMapByCommitId = allChangesMap.values().stream()
                .collect(Collectors.groupingBy(CommitIssueChange::getCommitHash));

        // The length is the one seen during the read. If a write lands after the read, the next
        // getAggAll sees a different length and recomputes.
        AggregatedResult res = new AggregatedResult(allChangesMapByCommitId, allLines.fileLength);

        cache = res;

        return res;
    }

    @Override
    public ReadResult readAll() throws IOException {
        return readTail(0);
    }

    @Override
    public ReadResult readTail(long numberOfSkippedBytes) throws IOException {
        File changesLog = getChangesLogFile();
        DeserializeOperation operation = new DeserializeOperation(changesLog, numberOfSkippedBytes);

        // On interrupt or I/O failure, the result stays null and callers get null. The interrupt
        // flag is restored for the caller.
        try {
            Util.lockFileWithRetryStrategy(changesLog, operation, log);
        } catch (InterruptedException e) {
            log.error("Thread was interrupted. Can not read/parse {}", changesLog != null ? changesLog.getAbsolutePath() : "null");
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            log.error("Can not read/parse {}", changesLog != null ? changesLog.getAbsolutePath() : "null");
        }

        return operation.result;
    }

    private static class DeserializeOperation implements RepositoryOperation {
        private final File file;
        private final long numberOfSkippedBytes;
        public ReadResult result = null;

        public DeserializeOperation(File file, long numberOfSkippedBytes) {
            this.file = file;
            this.numberOfSkippedBytes = numberOfSkippedBytes;
        }

        @Override
        public void execute() throws IOException {
            // A missing file leaves result null, not an empty list.
            if (!file.exists()) {
                log.warn("Can't read commit issue changes log file. File {} doesn't exist.", file.getAbsolutePath());
                return;
            }
            try (FileInputStream fin = new FileInputStream(file)) {
                long skipped = fin.skip(numberOfSkippedBytes);
                // skip may stop short. It only counts as failure when the file is long enough for
                // the full skip, so an offset past the end yields an empty list.
                if (skipped < Math.min(numberOfSkippedBytes, file.length())) {
                    log.warn("Can't skip {} bytes in a change log file. The change log file size is {}, skipped {}.",
                            numberOfSkippedBytes, file.length(), skipped);
                    return;
                }

                // Reading uses the platform charset, the same one writeChange encodes with.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(fin))) {
                    try (Stream<String> stream = reader.lines()) {
                        List<CommitIssueChange> changes = stream
                                .map(line -> {
                                    // A line that fails to parse becomes null and is dropped. This
                                    // includes the empty first line produced by the leading
                                    // newline of each record.
                                    ObjectMapper objectMapper = new ObjectMapperWithEscapes();
                                    try {
                                        return objectMapper.readValue(line, CommitIssueChange.class);
                                    } catch (Throwable ex) {
                                        return null;
                                    }
                                })
                                .filter(line -> line != null && line.isValid())
                                .collect(Collectors.toList());
                        // The length is taken while the file lock is held, so it matches the lines
                        // just read.
                        result = new ReadResult(changes, file.length());
                    }
                } catch (Throwable parseException) {
                    log.error("Can not parse {}", file.getAbsolutePath());
                }

            }
        }
    }

    @Override
    public boolean writeChange(String author, String issueKey, String commitHash, boolean isAdditionOrDeletion, int commitTime) throws IOException {
        // Each record starts with a newline, so appends need no trailing separator. "time" is in
        // milliseconds, while commitTime is in seconds.
        String commitIssueChangeStr = "\n{" +
                "\"time\":" + System.currentTimeMillis() +
                ",\"author\":\"" + StringEscapeUtils.escapeJava(author) +
                "\",\"issueKey\":\"" + StringEscapeUtils.escapeJava(issueKey) +
                "\",\"changeStr\":\"" + (isAdditionOrDeletion ? "a" : "d") + ":" + StringEscapeUtils.escapeJava(commitHash) +
                "\",\"commitTime\":" + commitTime +
                "}";

        File changesLogFile = getChangesLogFile();
        AppendOperation operation = new AppendOperation(changesLogFile, commitIssueChangeStr);
        try {
            // The lock call runs the operation before operation.result is read. The outcome is
            // true only if both the lock and the write succeeded.
            operation.result = Util.lockFileWithRetryStrategy(changesLogFile, operation, log) && operation.result;
        } catch (InterruptedException e) {
            log.error("Thread was interrupted. Can not save the commit issue change permanently", e);
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            log.error("Can not save the commit issue change permanently", e);
        }

        return operation.result;
    }

    private static class AppendOperation implements RepositoryOperation {
        private final File fileToAppend;
        private final String str;
        private boolean result = false;

        public AppendOperation(File fileToAppend, String str) {
            this.fileToAppend = fileToAppend;
            this.str = str;
        }

        @Override
        public void execute() {
            result = executeImpl();
        }

        private boolean executeImpl() {
            try {
                // APPEND without CREATE requires the file to exist, which getChangesLogFile
                // ensures.
                Files.write(fileToAppend.toPath(), str.getBytes(), StandardOpenOption.APPEND);
                return true;
            } catch (IOException ex) {
                log.error("Can not write to file {}", fileToAppend.getAbsolutePath(), ex);
                return false;
            }
        }
    }

    private File getChangesLogFile() throws IOException {
        File file = new File(getChangesLogPath());
        if (!file.exists()) {
            // Returns null when the file can't be created. Callers treat null as an empty log.
            if (!file.createNewFile()) {
                log.warn("Can't create file {}. Please check file permissions.", file.getAbsolutePath());
                return null;
            }
        }

        return file;
    }

    @VisibleForTesting
    protected String getChangesLogPath() {
        return getChangesLogPath(jiraHome);
    }

    public static String getChangesLogPath(JiraHome jiraHome) {
        // For example, <data dir>/git-plugin/issueCommitChanges.txt.
        return jiraHome.getDataDirectory().getAbsolutePath() + File.separator + "git-plugin" + File.separator + COMMIT_ISSUE_CHANGES_LOG_FILENAME;
    }
}
