/*
 * Serves the indexing queue view by passing most calls to ReindexQueueManager and building the
 * display rows itself. getItems fetches the filtered queue entities and pairs each with its queue
 * item. Each pair becomes a ViewReindexQueueTask through the nested TasksTransformer, and one
 * batch lookup then fills in node ids for tasks past the QUEUED state. Node counts come from
 * global settings and the cluster manager, schedule times from the job scheduler, and last
 * all-repository durations from the queue DAO.
 */
package com.alnodex.jira.git.services.indexingqueue;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.jiraservices.jobs.JobScheduler;
import com.alnodex.jira.git.rest.indexingqueue.ViewReindexQueueTask;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public class IndexingQueueServiceImpl implements IndexingQueueService {

    private final ReindexQueueManager reindexQueueManager;
    private final MultipleGitRepositoryManager multiManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final ClusterManager clusterManager;
    private final JobScheduler jobScheduler;
    private final ReindexQueueDao reindexQueueDao;

    public IndexingQueueServiceImpl(ReindexQueueManager reindexQueueManager,
                                    MultipleGitRepositoryManager multiManager,
                                    GlobalSettingsManager globalSettingsManager,
                                    ClusterManager clusterManager, JobScheduler jobScheduler,
                                    ReindexQueueDao reindexQueueDao) {
        this.reindexQueueManager = reindexQueueManager;
        this.multiManager = multiManager;
        this.globalSettingsManager = globalSettingsManager;
        this.clusterManager = clusterManager;
        this.jobScheduler = jobScheduler;
        this.reindexQueueDao = reindexQueueDao;
    }

    @Override
    public List<ViewReindexQueueTask> getItems(DateTimeFormatter systemTimeFormatter,
                                               Integer offset, Integer limit,
                                               ReindexQueueManager.Status status, ReindexSource trigger,
                                               Integer operation, String node, String filter) {
        // A new transformer is made per call and captures the caller's formatter; with a null
        // formatter the three tooltip time strings of every row are null.
        TasksTransformer transformer = new TasksTransformer(multiManager, systemTimeFormatter);
        final List<ViewReindexQueueTask> res = reindexQueueManager
                .getItems(offset, limit, status, trigger, operation, node, filter)
                .stream()
                .map(entity -> Pair.of(entity, reindexQueueManager.getReindexQueueItem(entity, false)))
                .map(transformer::transform)
                .collect(Collectors.toList());

        // Only tasks that have left the queue can have a processing node, so QUEUED rows are
        // excluded; rows hold their status as the enum name, hence the comparison with name().
        final Set<String> reindexTaskIdsWithNodeInfo = res
                .stream()
                .filter(e -> !ReindexQueueManager.Status.QUEUED.name().equals(e.getStatus())) // filter out QUEUED
                .map(ViewReindexQueueTask::getId)
                .collect(Collectors.toSet());

        // Skips the node lookup entirely when the page is empty or every row on it is still
        // QUEUED.
        if (reindexTaskIdsWithNodeInfo.isEmpty()) return res;

        // set node info
        final Map<String, String> nodeIdsByReindexIds = reindexQueueManager.getNodeIdsByReindexIds(reindexTaskIdsWithNodeInfo);
        // Rows whose id is absent from the returned map are left untouched, so only tasks with a
        // recorded node get one set here.
        res.forEach(e -> {
            if (nodeIdsByReindexIds.containsKey(e.getId())) {
                e.setNode(nodeIdsByReindexIds.get(e.getId()));
            }
        });
        return res;
    }

    @Override
    public int getItemsCount(ReindexQueueManager.Status status, ReindexSource trigger, Integer operation, String node, String filter) {
        return reindexQueueManager.getItemsCount(status, trigger, operation, node, filter);
    }

    @Override
    public int getProcessingItemsCount() {
        return reindexQueueManager.getProcessingItemsCount();
    }

    @Override
    public int getQueuedItemsCount() {
        return reindexQueueManager.getQueuedItemsCount();
    }

    @Override
    public int getIndexingNodesCount() {
        // A null or false allow-all setting counts only the dedicated nodes; otherwise every
        // cluster node counts, or 1 on a non-clustered instance. E.g. allow-all true on a
        // three-node cluster gives 3.
        return Boolean.TRUE.equals(globalSettingsManager.getIndexingAllowAllNodes())
                ? (clusterManager.isClustered() ? clusterManager.getAllNodes().size() : 1)
                : globalSettingsManager.getIndexingDedicatedNodes().size();
    }

    @Override
    @Nullable
    public Date getNextIndexingTime() {
        return jobScheduler.getNextIndexingTime();
    }

    @Override
    @Nullable
    public Date getNextGcTime() {
        return jobScheduler.getNextGcTime();
    }

    @Override
    public long getLastReindexAllDuration() {
        // Operation type 1 is the REINDEX operation and 2 is GIT_GC, matching the numbers in
        // toResponseOperationType.
        return getLastDurationOfAll(1);
    }

    @Override
    public long getLastGcAllDuration() {
        return getLastDurationOfAll(2);
    }

    /**
     * The task for all repositories has repository id 0; its duration runs from its start to the
     * last finish among the repository tasks it queued.
     */
    private long getLastDurationOfAll(int operationType) {
        ReindexingQueueItem item = reindexQueueDao.getIndexingStatus(0, operationType, true, false);
        // A missing task and one still running both yield -1, so callers cannot tell these two
        // cases apart from the value.
        return item != null && item.isFinished() ? item.getDuration() : -1;
    }

    @Override
    public void clear() {
        reindexQueueManager.clearQueuedItems();
    }

    @Override
    public boolean cancel(String taskId) {
        return reindexQueueManager.cancel(taskId);
    }

    @Override
    public boolean top(String taskId) {
        return reindexQueueManager.top(taskId);
    }

    @Override
    @Nullable
    public ReindexingQueueItem log(@Nonnull String taskId) {
        return reindexQueueManager.getReindexQueueItem(taskId);
    }

    /**
     * Turns one entity plus its queue item into a display row, using the repository manager for
     * name lookups and the formatter for tooltip times; each instance serves a single getItems
     * call.
     */
    private static class TasksTransformer {

        private final MultipleGitRepositoryManager multiManager;
        private final DateTimeFormatter tooltipTimeFormatter;

        public TasksTransformer(MultipleGitRepositoryManager multiManager, DateTimeFormatter logsDateTimeFormatter) {
            this.multiManager = multiManager;
            this.tooltipTimeFormatter = logsDateTimeFormatter;
        }

        public ViewReindexQueueTask transform(Pair<ReindexQueueEntity, ReindexingQueueItem> reindexTaskPair) {
            ReindexQueueEntity entity = reindexTaskPair.getLeft();
            // A zero time-to-start means no delayed start and gives delay 0; otherwise it is the
            // remaining milliseconds, negative once the time has passed, later divided by 1000.
            // E.g. 5500 ms ahead shows 5.
            final long delayInMSecs = entity.getTimeToStart() == 0L ? 0L
                    : entity.getTimeToStart() - System.currentTimeMillis();

            final ReindexQueueManager.Status theStatus = calcStatus(entity, reindexTaskPair.getRight());
            final long queuedTimeInMSecs = calcQueuedTimeInMSecs(entity);
            final long processingTimeInMSecs = calcProcessingTimeInMSecs(entity);
            final Pair<ViewReindexQueueTask.RepositoryShortInfo, ViewReindexQueueTask.IntegrationShortInfo> repoPair =
                    calcRepositoryInfo(entity);

            // A zero timestamp means that stage has not happened yet and becomes null rather than
            // a date at the epoch.
            final Date insertionTime = entity.getInsertionTime() != 0L ? new Date(entity.getInsertionTime()) : null;
            final Date startTime = entity.getStartTime() != 0L ? new Date(entity.getStartTime()) : null;
            final Date finishTime = entity.getFinishTime() != 0L ? new Date(entity.getFinishTime()) : null;
            // Integration info (the pair's value) comes before repository info (the pair's key) in
            // the arguments. Queued and processing spans go through ceilToSec, so any span under a
            // second shows as 1.
            return new ViewReindexQueueTask(
                    entity.getEntityId(),
                    entity.getParentId(),
                    Math.min(entity.getPriority(), 50), // priority is capped at 50
                    String.valueOf(entity.getOperationFlags()),
                    repoPair.getValue(),
                    repoPair.getKey(),
                    IndexingQueueService.toResponseOperationType(entity.getOperationType()),
                    delayInMSecs / 1000L,
                    IndexingQueueService.transformToTrigger(entity.getReindexSource()),
                    theStatus.name(),
                    null,
                    insertionTime != null && tooltipTimeFormatter != null ? tooltipTimeFormatter.format(insertionTime) : null,
                    startTime != null && tooltipTimeFormatter != null ? tooltipTimeFormatter.format(startTime) : null,
                    finishTime != null && tooltipTimeFormatter != null ? tooltipTimeFormatter.format(finishTime) : null,
                    IndexingQueueService.ceilToSec(queuedTimeInMSecs),
                    IndexingQueueService.ceilToSec(processingTimeInMSecs)
            );
        }

        ReindexQueueManager.Status calcStatus(ReindexQueueEntity entity, ReindexingQueueItem queueItem) {
            // Status by progress: no start time means QUEUED, a start time with the finished flag
            // still 0 means INDEXING, and anything else is INDEXED.
            ReindexQueueManager.Status res =
                    entity.getStartTime() == 0 ? ReindexQueueManager.Status.QUEUED
                            : entity.getFinished() == 0 ? ReindexQueueManager.Status.INDEXING
                            : ReindexQueueManager.Status.INDEXED;

            final RepositoryStatus.Type type = queueItem.getType();
            // An ERROR or WARNING repository status replaces the progress status with ERROR only
            // when ERROR is declared after it in the enum, so the later of the two by declaration
            // order wins.
            if (RepositoryStatus.Type.ERROR == type || RepositoryStatus.Type.WARNING == type) {
                return ReindexQueueManager.Status.ERROR.compareTo(res) > 0 ? ReindexQueueManager.Status.ERROR : res;
            } else {
                return res;
            }
        }

        long calcQueuedTimeInMSecs(ReindexQueueEntity entity) {
            // Unstarted tasks report the time waited so far; started tasks report the fixed wait
            // from insertion to start. E.g. inserted at 10000 and started at 13500 gives 3500 ms,
            // shown as 3.
            return entity.getStartTime() == 0 ? System.currentTimeMillis() - entity.getInsertionTime()
                : entity.getStartTime() - entity.getInsertionTime();
        }

        long calcProcessingTimeInMSecs(ReindexQueueEntity entity) {
            // Zero until started, then live elapsed time while the finish time is 0, then the
            // fixed start-to-finish span once finished.
            return entity.getStartTime() == 0 ? 0L
                : entity.getFinishTime() == 0 ? System.currentTimeMillis() - entity.getStartTime()
                : entity.getFinishTime() - entity.getStartTime();
        }

        Pair<ViewReindexQueueTask.RepositoryShortInfo, ViewReindexQueueTask.IntegrationShortInfo>
        calcRepositoryInfo(ReindexQueueEntity entity) {
            // Repository id 0, the all-repositories task, resolves to neither a repository nor an
            // integration.
            int repoId = entity.getRepositoryId();
            GitManager gitManager = repoId == 0 ? null : multiManager.getGitManager(repoId);
            // A plain repository's tracked folder id names its integration, which fills the second
            // half of the returned pair.
            Integer integrationId = gitManager != null ? gitManager.getTrackedFolderId() : null;
            AggregatedGitManager integrationManager =
                    integrationId != null ? multiManager.getAggregatedGitManager(integrationId) : null;
            // When the id resolves to an aggregated manager, the task belongs to the integration
            // itself, so that manager moves to the integration slot and the repository slot stays
            // null.
            if (gitManager instanceof AggregatedGitManager) {
                integrationManager = (AggregatedGitManager) gitManager;
                gitManager = null;
            }
            ViewReindexQueueTask.RepositoryShortInfo repo = gitManager != null
                    ? new ViewReindexQueueTask.RepositoryShortInfo(
                        gitManager.getId(), gitManager.getDisplayName(), gitManager.getGroup())
                    : null;
            ViewReindexQueueTask.IntegrationShortInfo integration = integrationManager != null
                    ? new ViewReindexQueueTask.IntegrationShortInfo(
                        integrationManager.getId(), integrationManager.getDisplayName(), integrationManager.getIntegrationType().name())
                    : null;
            return Pair.of(repo, integration);
        }

    }

    /** whole seconds, with a minimal value of 1sec */
    public static long ceilToSec(long inMSec) {
        // Same arithmetic as the interface's ceilToSec, which transform calls instead: 999 gives 1
        // and 2500 gives 2.
        return inMSec < 1000L ? 1L : inMSec / 1000L;
    }

}
