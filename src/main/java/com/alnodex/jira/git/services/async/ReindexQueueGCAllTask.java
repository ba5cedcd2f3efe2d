/*
 * Queue task that cleans up stored plugin data and then queues a reindex of every top-level
 * repository. doRun marks its own queue item as scanning, logs index-file size against free heap,
 * runs the cleanups of project settings, project mappings and userPatsManager, queues the
 * repositories, marks the item updated and last runs the githubAppDao cleanup. Any throwable is
 * caught and recorded as the item's error status instead of propagating.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReindexQueueGCAllTask extends ReindexQueueTask {

    private static final Logger log = LoggerFactory.getLogger(ReindexQueueGCAllTask.class);

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GithubAppDao githubAppDao;
    private final ReindexQueueManager reindexQueueManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final ProjectMappingManager projectMappingManager;
    private final UserPatsManager userPatsManager;
    private final ReindexSource reindexSource;
    /**
     * Passed unchanged to putToQueue for every queued repository.
     */
    private final long timeToStart;
    private final int priority;

    /**
     * @param priority priority for restore all repos in reindex procedure
     */
    public ReindexQueueGCAllTask(MultipleGitRepositoryManager multipleGitRepositoryManager,
                                 GithubAppDao githubAppDao,
                                 ReindexQueueManager reindexQueueManager,
                                 ProjectSettingsManager projectSettingsManager,
                                 ProjectMappingManager projectMappingManager,
                                 UserPatsManager userPatsManager,
                                 RepositoryStatusManager repositoryStatusManager,
                                 String myQueueItemId,
                                 ReindexSource reindexSource,
                                 I18nManager i18nManager,
                                 Locale locale,
                                 long timeToStart,
                                 int priority) {
        super(myQueueItemId, repositoryStatusManager, i18nManager, locale);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.githubAppDao = githubAppDao;
        this.reindexQueueManager = reindexQueueManager;
        this.projectSettingsManager = projectSettingsManager;
        this.projectMappingManager = projectMappingManager;
        this.userPatsManager = userPatsManager;
        this.reindexSource = reindexSource;
        this.timeToStart = timeToStart;
        this.priority = priority;
    }

    @Override
    public String getLogMsgOnStart(I18nManager i18nManager, Locale locale) {
        // Start and end messages are resolved from i18n keys in the caller's locale.
        return i18nManager.getText(locale, "bbb.gp.gc.all.task.started");
    }

    @Override
    public String getLogMsgOnEnd(I18nManager i18nManager, Locale locale) {
        return i18nManager.getText(locale, "bbb.gp.gc.all.task.finished");
    }

    @Override
    public void doRun() {

        try {
            // Lock all repositories for the garbage collection procedure
            repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.SCANNING);

            printStatistics();

            projectSettingsManager.cleanup();

            projectMappingManager.cleanupProjects();
            userPatsManager.cleanup();

            // Queues every id from getTopRepositoryIds under this task's queue item with the
            // caller's source, start time and priority.
            reindexQueueManager.putToQueue(myQueueItemId,
                    multipleGitRepositoryManager.getTopRepositoryIds(),
                    2, 0, reindexSource, timeToStart, priority);

            // Reached only if every step above succeeded; an earlier throw goes to the catch,
            // which skips this and the githubAppDao cleanup.
            repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.UPDATED);

            githubAppDao.cleanup();

        } catch (Throwable ex) {
            // Catching Throwable records even errors as the item's status, so nothing escapes
            // doRun.
            repositoryStatusManager.setRepositoryStatus(myQueueItemId, "GC error", "Can't perform clean up routines", ex);
        }
    }

    /**
     * Prints statistics about size of memory consumption
     */
    private void printStatistics() {
        // With warn disabled, info is disabled too, so neither log line could appear and the file
        // walk is skipped.
        if (!log.isWarnEnabled()) return;

        // Only managers with a root path that are hosted or have fetches enabled are counted.
        long totalIdxSize = multipleGitRepositoryManager.getGitManagerList().stream()
                .filter(gitManager -> gitManager.getAbsoluteRoot() != null
                                && (gitManager.isHosted() || gitManager.getEnableFetches())
                )
                .flatMap(repository -> {
                    try {
                        // Walks the root recursively and keeps only files whose names end in
                        // ".idx".
                        return Files.walk(Paths.get(repository.getAbsoluteRoot()))
                                .filter(path -> path.toString().endsWith(".idx"));
                    } catch (SecurityException | IOException e) {
                        log.error(LogUtils.getStdRepoLogString("Can't obtain statistics of memory consumption for", repository), e);
                    }
                    // A root that cannot be walked is logged and contributes nothing, so one bad
                    // repository does not abort the statistics.
                    return Stream.empty();
                })
                .mapToLong((path) -> {
                    try {
                        BasicFileAttributes fileAttributes = Files.readAttributes(path, BasicFileAttributes.class);
                        return fileAttributes.size();
                    } catch (UnsupportedOperationException | SecurityException | IOException  e) {
                        log.error("Can't get file size of {}", path, e);
                    }
                    // A file whose size cannot be read counts as 0 bytes.
                    return 0L;
                }).sum();

        long jvmFreeMemory = Runtime.getRuntime().freeMemory();

        // Warns when free heap is under four times the index total: with 100 MB of .idx files,
        // less than 400 MB free logs at warn, otherwise at info.
        Consumer<String> logWithLevel = jvmFreeMemory < 4 * totalIdxSize ? log::warn : log::info;

        logWithLevel.accept("Statistics of memory consumption: Free memory on the JVM - " + jvmFreeMemory + " bytes; Total *.idx size - " + totalIdxSize + " bytes. ");
    }

    @Override
    public boolean ignoreDbErrorsForStatus() {
        return false;
    }
}
