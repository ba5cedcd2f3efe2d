/*
 * Decides whether one repository needs Git garbage collection and records the outcome under this
 * task's queue item id. doRun looks up the repository's manager and stops early if it is missing,
 * disabled or inactive. Otherwise it hands itself to the manager, and the visit overload for the
 * manager's type does the work. Single and sub managers run gc when a statistics threshold is
 * reached and end as UPDATED, or with an error status if gc throws. Aggregated managers instead
 * queue child GC items for their enabled member repositories.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.jiraservices.jobs.GitStatistics;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.LogUtils;

import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Git GC for a repository when it has accumulated enough loose objects or pack files.
 */
public class ReindexQueueGCTask extends ReindexQueueTask implements Visitor {
    private static final Logger log = LoggerFactory.getLogger(ReindexQueueGCTask.class);

    /**
     * The repository this task works on; operationFlags, reindexSource and timeToStart are only
     * passed on unchanged to child items in the aggregated case.
     */
    private final int repoId;
    private final int operationFlags;
    private final ReindexSource reindexSource;
    private final long timeToStart;
    private final int priority;

    private final ReindexQueueManager reindexQueueManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;

    /**
     * Both limits are inclusive: with a limit of 1000, exactly 1000 loose objects is enough to
     * trigger GC.
     */
    private final int gcJobMaxLooseObjectsCount;
    private final int gcJobMaxPackFilesCount;

    /**
     * Create new GIT GC task
     */
    public ReindexQueueGCTask(
            String myQueueItemId, int repoId, int operationFlags, ReindexSource reindexSource, long timeToStart,
            int priority, ReindexQueueManager reindexQueueManager, MultipleGitRepositoryManager multipleGitRepositoryManager,
            RepositoryStatusManager repositoryStatusManager, int gcJobMaxLooseObjectsCount, int gcJobMaxPackFilesCount,
            I18nManager i18nManager, Locale locale
    ) {
        super(myQueueItemId, repositoryStatusManager, i18nManager, locale);
        this.repoId = repoId;
        this.operationFlags = operationFlags;
        this.reindexSource = reindexSource;
        this.timeToStart = timeToStart;
        this.priority = priority;
        this.reindexQueueManager = reindexQueueManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gcJobMaxLooseObjectsCount = gcJobMaxLooseObjectsCount;
        this.gcJobMaxPackFilesCount = gcJobMaxPackFilesCount;
    }

    @Override
    public String getLogMsgOnStart(I18nManager i18nManager, Locale locale) {
        return i18nManager.getText(locale, "bbb.gp.gc.task.started", String.valueOf(this.repoId));
    }

    @Override
    public String getLogMsgOnEnd(I18nManager i18nManager, Locale locale) {
        return i18nManager.getText(locale, "bbb.gp.gc.task.finished", String.valueOf(this.repoId));
    }

    @Override
    public void doRun() {
        GitManager gitManager = multipleGitRepositoryManager.getGitManager(repoId);
        // A missing manager is reported as NOT_INDEXED rather than as an error, and no GC is
        // attempted.
        if (null == gitManager) {
            log.info("GitManager is NULL for repoId={}", repoId);
            this.repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.NOT_INDEXED);
            return;
        } else if (Boolean.TRUE.equals(gitManager.isDisabled())) {
            log.info("GitManager is DISABLED for repoId={}", repoId);
            this.reindexQueueManager.removeFromQueue(myQueueItemId);
            return;
        } else if (!gitManager.isActive()) {
            log.info("GitManager is NOT ACTIVE for repoId={}", repoId);
            this.repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.NOT_INDEXED);
            return;
        }
        // The manager's concrete type picks which visit overload below runs.
        gitManager.accept(this);
    }

    @Override
    public void visit(SingleGitManager singleGitManager) {
        // Repositories that neither fetch nor are hosted skip the statistics check entirely and go
        // straight to UPDATED.
        if (singleGitManager.getEnableFetches() || singleGitManager.isHosted()) {
            log.debug("Checking if Git GC is required for repository {}", LogUtils.getStdRepoLogString(singleGitManager));
            if (isGcMakeSense(singleGitManager)) {
                try {
                    log.info("Starting Git GC for repository {}", LogUtils.getStdRepoLogString(singleGitManager));
                    // SCANNING marks the item as busy while gc runs, which can take long on large
                    // repositories.
                    this.repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.SCANNING);
                    singleGitManager.gc();
                    log.info("Finished Git GC for repository {}", LogUtils.getStdRepoLogString(singleGitManager));
                } catch (Throwable ex) {
                    // Any failure, including Errors, is recorded with its message and exception,
                    // and the return keeps the UPDATED status below from overwriting it.
                    this.repositoryStatusManager.setRepositoryStatus(myQueueItemId, "Can't perform GC operation",
                            LogUtils.getStdRepoLogString("Can't perform GC operation for", singleGitManager), ex);
                    return;
                }
            }
        }
        this.repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.UPDATED);
    }

    @Override
    public void visit(SubGitManager subGitManager) {
        // A sub manager gets exactly the same handling as a single repository.
        this.visit((SingleGitManager) subGitManager);
    }

    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) {
        // Each enabled member becomes a child item of this one with type 2 and priority one
        // higher, e.g. 5 becomes 6; disabled members are filtered out.
        this.reindexQueueManager.putToQueue(
                myQueueItemId,
                aggregatedGitManager.getRepositories().stream()
                        .filter(GitManagerRegistryImpl.ENABLED_FILTER)
                        .map(GitManager::getId)
                        .collect(Collectors.toList()),
                2,
                operationFlags, reindexSource, timeToStart, priority + 1);
        // The parent is marked UPDATED as soon as the children are queued, without waiting for
        // them to run.
        this.repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.UPDATED);
    }

    private boolean isGcMakeSense(SingleGitManager singleGitManager) {
        try {
            // Failing to read statistics yields false, so GC is skipped and the item still ends
            // UPDATED.
            GitStatistics statistics = singleGitManager.getRepositoryStatistic();
            // Either threshold alone is enough: with limits 500 and 50, a repository with 10 loose
            // objects but 50 pack files still gets GC.
            return (statistics.numberOfLooseObjects >= gcJobMaxLooseObjectsCount || statistics.numberOfPackFiles >= gcJobMaxPackFilesCount);
        } catch (GitAPIException ex) {
            log.warn("Can't read repository statistics for {}", LogUtils.getStdRepoLogString(singleGitManager), ex);
            return false;
        }
    }

    @Override
    public boolean ignoreDbErrorsForStatus() {
        return false;
    }

}
