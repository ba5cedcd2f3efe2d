package com.alnodex.common.git;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.slf4j.Logger;

/**
 * Git helpers shared by the repository managers.
 */
public final class Util {

    /**
     * Suffix of the lock file kept beside the locked file, e.g. "issueCommitChanges.txt.gitforjira.lock".
     */
    public static final String LOCK_FILE_SUFFIX = ".gitforjira.lock";

    private static final int DEFAULT_ATTEMPTS = 10;
    private static final long FIRST_WAIT_MILLIS = 100;
    private static final long MAX_WAIT_MILLIS = 5000;

    /**
     * One lock per lock file within this JVM: file locks are held by the whole JVM, so threads
     * must be kept apart by these.
     */
    private static final ConcurrentMap<String, ReentrantLock> THREAD_LOCKS = new ConcurrentHashMap<>();

    private Util() {
    }

    /**
     * Runs the operation while holding the lock file of {@code file}, trying {@value #DEFAULT_ATTEMPTS} times.
     *
     * @return true if the lock was taken and the operation ran, false if the lock could not be taken
     */
    public static boolean lockFileWithRetryStrategy(File file, RepositoryOperation operation, Logger log)
            throws IOException, InterruptedException {
        return lockFileWithRetryStrategy(file, operation, log, DEFAULT_ATTEMPTS);
    }

    /**
     * Runs the operation while holding the lock file of {@code file} ({@code <file>.gitforjira.lock}).
     * The lock is taken both within this JVM and on the file system (for nodes sharing the
     * folder); between attempts the wait doubles, up to 5 seconds.
     *
     * @param attempts number of attempts to take the lock (at least one is made)
     * @return true if the lock was taken and the operation ran, false if the lock could not be taken
     * @throws IOException          the lock file can't be opened or the operation failed
     * @throws InterruptedException interrupted while waiting for the lock
     */
    public static boolean lockFileWithRetryStrategy(File file, RepositoryOperation operation, Logger log, int attempts)
            throws IOException, InterruptedException {
        if (file == null) {
            throw new IOException("No file to lock");
        }
        final File lockFile = new File(file.getAbsolutePath() + LOCK_FILE_SUFFIX);
        final ReentrantLock threadLock = THREAD_LOCKS.computeIfAbsent(lockFile.getAbsolutePath(), k -> new ReentrantLock());
        long wait = FIRST_WAIT_MILLIS;
        for (int attempt = 1; ; attempt++) {
            if (threadLock.tryLock(wait, TimeUnit.MILLISECONDS)) {
                try {
                    if (threadLock.getHoldCount() > 1) {
                        // this thread already holds the file lock further up the stack
                        operation.execute();
                        return true;
                    }
                    try (FileChannel channel = FileChannel.open(lockFile.toPath(),
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                        FileLock fileLock = null;
                        try {
                            fileLock = channel.tryLock();
                        } catch (OverlappingFileLockException e) {
                            fileLock = null;
                        }
                        if (fileLock != null) {
                            try {
                                operation.execute();
                                return true;
                            } finally {
                                if (fileLock.isValid()) {
                                    fileLock.release();
                                }
                            }
                        }
                    }
                } finally {
                    threadLock.unlock();
                }
            }
            if (attempt >= attempts) {
                if (log != null) {
                    log.warn("Can't lock {} after {} attempts", lockFile.getAbsolutePath(), attempts);
                }
                return false;
            }
            if (log != null) {
                log.debug("{} is locked, attempt {} of {}", lockFile.getAbsolutePath(), attempt, attempts);
            }
            Thread.sleep(wait);
            wait = Math.min(wait * 2, MAX_WAIT_MILLIS);
        }
    }

    /**
     * @param root a git directory (bare or ".git") or a working tree that holds one
     * @return the URL of the remote "origin", or null when there is none
     * @throws IOException the folder holds no repository or can't be read
     */
    public static String getOriginByRoot(String root) throws IOException {
        if (root == null) {
            throw new IOException("Repository root is not set");
        }
        File rootFolder = new File(root);
        RepositoryBuilder builder = new RepositoryBuilder();
        if (RepositoryCache.FileKey.isGitRepository(rootFolder, FS.DETECTED)) {
            builder.setGitDir(rootFolder);
        } else {
            builder.addCeilingDirectory(rootFolder.getParentFile()).findGitDir(rootFolder);
        }
        if (builder.getGitDir() == null) {
            throw new IOException(rootFolder.getAbsolutePath() + " is not git directory");
        }
        try (Repository repository = builder.build()) {
            return repository.getConfig().getString(ConfigConstants.CONFIG_REMOTE_SECTION, "origin",
                    ConfigConstants.CONFIG_KEY_URL);
        }
    }

    /**
     * JGit runs an automatic gc after each fetch; it is turned off for every repository by
     * setting {@code gc.auto} and {@code gc.autopacklimit} to 0 in the user level configuration
     * that JGit reads (kept in memory and set again whenever JGit reloads that file). The plug-in
     * runs gc itself, from its own job; explicit gc calls are not affected.
     */
    public static synchronized void disableAutoGcOnFetch() {
        SystemReader current = SystemReader.getInstance();
        if (!(current instanceof NoAutoGcSystemReader)) {
            try {
                // repositories opened before the switch keep this configuration as their base
                disableAutoGc(current.getUserConfig());
            } catch (IOException | ConfigInvalidException e) {
                // unreadable user configuration: repositories opened from now on still get the setting
            }
            SystemReader.setInstance(new NoAutoGcSystemReader(current));
        }
    }

    private static void disableAutoGc(Config config) {
        config.setInt(ConfigConstants.CONFIG_GC_SECTION, null, ConfigConstants.CONFIG_KEY_AUTO, 0);
        config.setInt(ConfigConstants.CONFIG_GC_SECTION, null, ConfigConstants.CONFIG_KEY_AUTOPACKLIMIT, 0);
    }

    /**
     * Walks the log from {@code rev} of the commits that change {@code path} (all commits when the
     * path is empty), newest first.
     *
     * @param skip  number of matching commits to skip, null for none
     * @param count maximal number of commits to visit, null for all
     */
    public static void visitLogEntriesOfPath(Repository repository, String rev, String path, Integer skip,
                                             Integer count, Consumer<RevCommit> visitor) throws IOException {
        ObjectId start = repository.resolve(rev);
        if (start == null) {
            throw new IOException("Can't resolve revision " + rev);
        }
        LogCommand logCommand = Git.wrap(repository).log().add(start);
        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            logCommand.addPath(path.startsWith("/") ? path.substring(1) : path);
        }
        if (skip != null && skip > 0) {
            logCommand.setSkip(skip);
        }
        if (count != null) {
            if (count <= 0) {
                return;
            }
            logCommand.setMaxCount(count);
        }
        try {
            for (RevCommit commit : logCommand.call()) {
                visitor.accept(commit);
            }
        } catch (GitAPIException e) {
            throw new IOException(e);
        }
    }

    /**
     * Hands out the user configuration with automatic gc turned off; all else is left to the
     * reader it wraps.
     */
    private static final class NoAutoGcSystemReader extends SystemReader {
        private final SystemReader delegate;

        private NoAutoGcSystemReader(SystemReader delegate) {
            this.delegate = delegate;
        }

        @Override
        public FileBasedConfig openUserConfig(Config parent, FS fs) {
            File file = delegate.openUserConfig(parent, fs).getFile();
            return new FileBasedConfig(parent, file, fs) {
                @Override
                public void load() throws IOException, ConfigInvalidException {
                    super.load();
                    disableAutoGc(this);
                }
            };
        }

        @Override
        public FileBasedConfig openSystemConfig(Config parent, FS fs) {
            return delegate.openSystemConfig(parent, fs);
        }

        @Override
        public FileBasedConfig openJGitConfig(Config parent, FS fs) {
            return delegate.openJGitConfig(parent, fs);
        }

        @Override
        public String getHostname() {
            return delegate.getHostname();
        }

        @Override
        public String getenv(String variable) {
            return delegate.getenv(variable);
        }

        @Override
        public String getProperty(String key) {
            return delegate.getProperty(key);
        }

        @Override
        public long getCurrentTime() {
            return delegate.getCurrentTime();
        }

        @Override
        public int getTimezone(long when) {
            return delegate.getTimezone(when);
        }
    }
}
