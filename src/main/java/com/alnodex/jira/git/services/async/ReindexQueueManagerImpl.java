/*
 * Runs a queue of reindex, garbage-collection and repository-removal work that is stored through
 * the DAO. Callers add items, and a single-thread executor runs doRun, which takes locked items
 * one at a time, builds a task from each item's repository id and operation type, runs it and
 * marks it finished. When only future-dated items remain, the loop schedules a one-off cluster
 * job, and runJob later restarts the loop. On Data Center, adding items fires a cluster event so
 * that handleEvent wakes the loop on other nodes. The volatile selfIndexing flag, set in
 * updateSelfIndexing, decides whether this node processes the queue at all.
 */
package com.alnodex.jira.git.services.async;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.ao.dao.ReindexQueueDaoImpl;
import com.alnodex.jira.git.ao.dao.ReindexQueueLockedItem;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.alnodex.jira.git.utils.concurrent.JiraAdaptedThreadFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the queue API and as the scheduler JobRunner for the delayed wake-up job that
 * doRun schedules under JOB_KEY.
 */
public class ReindexQueueManagerImpl implements ReindexQueueManager, JobRunner {

	/**
	 * Sets both the pool size and the capacity of the hand-off queue, so at most one doRun is
	 * running and one more is waiting.
	 */
	private static final int MAX_INDEXING_THREADS = 1;
	private static final String JOB_KEY = ReindexQueueManager.class.getName();
	private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(JOB_KEY);
	private static final Logger log = LoggerFactory.getLogger(ReindexQueueManagerImpl.class);

	private final MultipleGitRepositoryManager multipleGitRepositoryManager;
	private final GithubAppDao githubAppDao;
	private final MultipleGitRepositoryManagerForClusterNode multipleClusterRepositoryManager;
	private final GlobalSettingsManager globalSettingsManager;
	private final RevisionIndexUpdater indexUpdater;
	private final ReindexQueueDao reindexQueueDao;
	private final EventService eventService;
	private final SchedulerService schedulerService;
	private final JiraUtils jiraUtils;
	private final ExternalServiceFactory externalServiceFactory;
	private final ProjectSettingsManager projectSettingsManager;
	private final ProjectMappingManager projectMappingManager;
	private final UserPatsManager userPatsManager;
	private final RepositoryStatusManager repositoryStatusManager;
	private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
	private final AuditManager auditManager;
	private final JiraPropertySetFactory jiraPropertySetFactory;
	private final I18nManager i18nManager;
	private final I18nHelper i18nHelper;

	private final String myNodeId;
	private final boolean isDataCenter;
	/**
	 * Limits how often sendReindexQueueUpdatedEvent checks for live indexing nodes.
	 */
	private static final long NODE_CHECK_INTERVAL = 10 * 60 * 1000; // 10 min
	/**
	 * Starts at construction time, so the first live-node check can happen only after a full
	 * interval has passed.
	 */
	private long lastNodesCheck = System.currentTimeMillis();
	/**
	 * Volatile because updateSelfIndexing writes it on a caller thread while doRun reads it on the
	 * executor thread. It starts as true until start recomputes it.
	 */
	private volatile boolean selfIndexing = true;

	/**
	 * With one worker busy and this slot full, later doRun submissions are dropped by the
	 * DiscardPolicy. That loses no work, because the waiting run will read the stored queue
	 * anyway.
	 */
	private final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(MAX_INDEXING_THREADS);
	private final ThreadPoolExecutor executor;

	public ReindexQueueManagerImpl(
			MultipleGitRepositoryManager multipleGitRepositoryManager,
			GithubAppDao githubAppDao,
			MultipleGitRepositoryManagerForClusterNode multipleClusterRepositoryManager,
			GlobalSettingsManager globalSettingsManager,
			RevisionIndexUpdater indexUpdater,
			ReindexQueueDao reindexQueueDao,
			EventServiceFactory eventServiceFactory,
			SchedulerService schedulerService,
			JiraUtils jiraUtils,
			ExternalServiceFactory externalServiceFactory,
			ProjectSettingsManager projectSettingsManager,
			ProjectMappingManager projectMappingManager,
			UserPatsManager userPatsManager,
			RepositoryStatusManager repositoryStatusManager,
			GitRepositoryPermissionManager gitRepositoryPermissionManager,
			AuditManager auditManager,
			JiraPropertySetFactory jiraPropertySetFactory,
			I18nManager i18nManager,
			I18nHelper i18nHelper,
			ExecutorManager executorManager
	) {
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.githubAppDao = githubAppDao;
		this.multipleClusterRepositoryManager = multipleClusterRepositoryManager;
		this.globalSettingsManager = globalSettingsManager;
		this.indexUpdater = indexUpdater;
		this.reindexQueueDao = reindexQueueDao;
		this.eventService = eventServiceFactory.getService();
		this.schedulerService = schedulerService;
		this.jiraUtils = jiraUtils;
		this.externalServiceFactory = externalServiceFactory;
		this.projectSettingsManager = projectSettingsManager;
		this.projectMappingManager = projectMappingManager;
		this.userPatsManager = userPatsManager;
		this.repositoryStatusManager = repositoryStatusManager;
		this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
		this.auditManager = auditManager;
		this.jiraPropertySetFactory = jiraPropertySetFactory;
		this.i18nManager = i18nManager;
		this.i18nHelper = i18nHelper;


		// This id is compared with the dedicated-node settings, both in updateSelfIndexing and in
		// the live-node check.
		myNodeId = jiraUtils.getNodeIdForDatabase();
		isDataCenter = jiraUtils.isDataCenter();

		// Threads are daemon threads, and extra submissions are discarded silently rather than
		// rejected with an exception.
		executor = executorManager.register("ReindexQueueExecutor", new ThreadPoolExecutor(
				MAX_INDEXING_THREADS,
				MAX_INDEXING_THREADS,
				0L,
				TimeUnit.MILLISECONDS,
				queue,
				new ThreadFactoryBuilder()
						.setNameFormat("alnodex-gitplugin-reindex-queue:thread - %d")
						.setThreadFactory(new JiraAdaptedThreadFactory())
						.setDaemon(true)
						.build(),
				new ThreadPoolExecutor.DiscardPolicy()));
	}


	/**
	 * Loops while this node may index. It exits when nothing is due, or after it has scheduled a
	 * wake-up for the nearest future item.
	 */
	private void doRun() {
		while (selfIndexing) {
			// Try-with-resources closes the locked item on every pass, including the passes that
			// end in break.
			try (ReindexQueueLockedItem item = reindexQueueDao.getNextFromQueue()) {
				if (item == null) {
					// No item is due now, so the loop looks at the nearest item that is due later.
					final ReindexQueueEntity futureEntity = reindexQueueDao.getNearestFutureFromQueue();
					if (futureEntity != null) {
						// The item became due between the two DAO calls, so the loop goes round
						// again instead of scheduling a job for a time already passed.
						if (futureEntity.getTimeToStart() < System.currentTimeMillis()) {
							// continue loop...
						} else {
							try {
								// RUN_ONCE_PER_CLUSTER means a single node receives runJob at the
								// item's start time.
								schedulerService.scheduleJob(JobId.of(JOB_KEY), JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
										.withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
										.withSchedule(Schedule.runOnce(new Date(futureEntity.getTimeToStart()))));
							} catch (SchedulerServiceException e) {
								log.error("Error while scheduling ReindexQueueManager job", e);
							}
							// The loop resumes when the scheduled job fires, when an item is
							// added, or when a cluster event arrives.
							break; // out of the self-indexing loop
						}
					} else {
						log.debug("The Reindexing Queue is empty");
						break; // out of the self-indexing loop
					}
				} else {
					ReindexQueueEntity entity = item.getEntity();
					// Stays false if building the task throws or no task is returned.
					boolean ignoreErrors = false;
					try {
						// Returns null for ignored or unknown operations. The item still reaches
						// markTaskFinished in the finally block.
						ReindexQueueTask task = getTaskForOperation(entity);
						if (task != null) {
							ignoreErrors = task.ignoreDbErrorsForStatus();
							task.run();
						}
					} catch (Throwable e) {
						log.error("Error processing reindexing queue entity: {}", ReindexQueueDaoImpl.getStringRepresentation(entity), e);
					} finally {
						// Runs for every item taken from the queue, whether the task succeeded,
						// failed or was never built.
						reindexQueueDao.markTaskFinished(entity.getEntityId(), ignoreErrors);
					}
				}
			}
		}
	}

	/**
	 * Repository id 0 selects the whole-set variants. Operation 1 is reindex, 2 is GC and 3 is
	 * removal. For example, repository 0 with operation 1 gives ReindexQueueReindexAllTask, and
	 * repository 7 with operation 3 gives ReindexQueueRmRepoTask.
	 */
	private ReindexQueueTask getTaskForOperation(ReindexQueueEntity entity) {
		if (entity.getRepositoryId() == 0) {
			switch (entity.getOperationType()) {
				case 1:
					return new ReindexQueueReindexAllTask(
							multipleGitRepositoryManager,
							this,
							jiraUtils,
							repositoryStatusManager,
							jiraPropertySetFactory,
							entity.getEntityId(),
							entity.getOperationFlags(),
							entity.getReindexSource(),
							i18nManager,
							i18nHelper.getLocale(),
							entity.getTimeToStart(),
							entity.getPriority());

				case 2:
					return new ReindexQueueGCAllTask(
							multipleGitRepositoryManager,
							githubAppDao,
							this,
							projectSettingsManager,
							projectMappingManager,
							userPatsManager,
							repositoryStatusManager,
							entity.getEntityId(),
							entity.getReindexSource(),
							i18nManager,
							i18nHelper.getLocale(),
							entity.getTimeToStart(),
							entity.getPriority());

				// Removing every repository through the queue is refused. The item is only logged
				// and then finished.
				case 3:
					log.error("Called operation to remove all repositories. Ignored.");
					return null;
				default:
					log.warn("Unknown operation {} for all repositories. Ignored.", entity.getOperationType());
					return null;
			}
		}

		// Per-repository operations, where the entity's repository id is passed to the task.
		switch (entity.getOperationType()) {
			case 1:
				return new ReindexQueueReindexTask(
						entity.getEntityId(),
						entity.getRepositoryId(),
						entity.getOperationFlags(),
						entity.getReindexSource(),
						entity.getTimeToStart(),
						entity.getPriority(),
						this,
						multipleGitRepositoryManager,
						multipleClusterRepositoryManager,
						indexUpdater,
						eventService,
						externalServiceFactory,
						repositoryStatusManager,
						gitRepositoryPermissionManager,
						auditManager,
						i18nManager,
						i18nHelper.getLocale());

			case 2:
				// The GC thresholds are read from global settings when each task is built, so a
				// changed setting applies to later items.
				return new ReindexQueueGCTask(
						entity.getEntityId(),
						entity.getRepositoryId(),
						entity.getOperationFlags(),
						entity.getReindexSource(),
						entity.getTimeToStart(),
						entity.getPriority(),
						this,
						multipleGitRepositoryManager,
						repositoryStatusManager,
						globalSettingsManager.getGcJobMaxLooseObjectsCount(),
						globalSettingsManager.getGcJobMaxPackFilesCount(),
						i18nManager,
						i18nHelper.getLocale());

			case 3:
				return new ReindexQueueRmRepoTask(
						entity.getEntityId(),
						entity.getRepositoryId(),
						(entity.getOperationFlags() & 1) > 0,
						multipleGitRepositoryManager,
						repositoryStatusManager,
						i18nManager,
						i18nHelper.getLocale());

			default:
				log.warn("Unknown operation {} in the queue. Ignored", entity.getOperationType());
				return null;
		}
	}


	// -------------------------------------
	// Life cycle
	// -------------------------------------

	@Override
	public void start() {
		// The flag is computed, and the loop may start, before the job runner is registered.
		updateSelfIndexing();
		schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
	}

	@Override
	public void destroy() {
		// The pending wake-up job is unscheduled before its runner is unregistered.
		schedulerService.unscheduleJob(JobId.of(JOB_KEY));
		schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
	}

	@Override
	public void updateSelfIndexing() {
		// A non-Data Center node always indexes. On Data Center a node indexes if all nodes are
		// allowed or its id is in the dedicated set. For example, with the dedicated set {node1}
		// and all-nodes off, node2 gets false.
		selfIndexing = !isDataCenter ||
				Boolean.TRUE.equals(globalSettingsManager.getIndexingAllowAllNodes()) ||
				globalSettingsManager.getIndexingDedicatedNodes().contains(myNodeId);

		// Setting the flag to false submits nothing. A loop that is already running exits at its
		// next check of the flag.
		if (selfIndexing) {
			executor.execute(this::doRun);
		}
	}


	// -------------------------------------
	// Interface api
	// -------------------------------------


	@Override
	public void handleEvent(final Event event) {
		try {
			log.debug("Received REINDEX_QUEUE_UPDATED");
			// This does not check selfIndexing itself. A node that may not index gets a doRun that
			// exits at once on the loop condition.
			executor.execute(this::doRun);
		} catch (final Throwable e) {
			log.error("Error in REINDEX_QUEUE_UPDATED event processing", e);
		}
	}

	@Override
	public Event.Type getEventType() {
		return Event.Type.REINDEX_QUEUE_UPDATED;
	}

	@Override
	public String putToQueue(int repoId, int operationType, int operationFlags, ReindexSource reindexSource,
	                         long timeToStart, int priority) {
		// The item is stored before the loop is woken, so the run started next can find it.
		String queueItemId = reindexQueueDao.putToQueue(repoId, operationType, operationFlags, reindexSource,
				timeToStart, priority);
		executor.execute(this::doRun);
		// Lets the other nodes start their own loops, for when this node is not an indexing node.
		sendReindexQueueUpdatedEvent();
		return queueItemId;
	}

	@Override
	public void putToQueue(String parentQueueItemId, List<Integer> repoIds, int operationType, int operationFlags,
	                       ReindexSource reindexSource, long timeToStart, int priority) {
		// Same order as the single-item put: store, wake the local loop, notify the cluster.
		reindexQueueDao.putToQueue(parentQueueItemId, repoIds, operationType, operationFlags,reindexSource, timeToStart, priority);
		executor.execute(this::doRun);
		sendReindexQueueUpdatedEvent();
	}

	private void sendReindexQueueUpdatedEvent() {
		// Cluster notification happens only on Data Center and only when an event service exists.
		if (eventService != null && isDataCenter) {
			eventService.fireEvent(Event.reindexQueueUpdated());

			// The check is skipped when all nodes may index, because then any live node, this one
			// included, can process the queue.
			if (shouldCheckNodes() && !Boolean.TRUE.equals(globalSettingsManager.getIndexingAllowAllNodes())) {
				final Set<String> dedicatedNodes = globalSettingsManager.getIndexingDedicatedNodes();
				// An error is logged only when this node is not dedicated and no live node is
				// dedicated, which means queued items would wait indefinitely.
				if (!dedicatedNodes.contains(myNodeId) && jiraUtils.findLiveNodes().stream().noneMatch(n -> dedicatedNodes.contains(n.getNodeId()))) {
					log.error("There are no alive indexing nodes found!  The set of indexing nodes is '{}'", dedicatedNodes);
				}
			}
		}
	}

	/**
	 * Synchronized so that the compare and the update happen together, and only one caller per
	 * interval gets true. For example, with the last check at time t, a call at t plus 601000 ms
	 * returns true and moves lastNodesCheck to that time.
	 */
	private synchronized boolean shouldCheckNodes() {
		final long currentTime = System.currentTimeMillis();

		if (currentTime - lastNodesCheck > NODE_CHECK_INTERVAL) {
			lastNodesCheck = currentTime;
			return true;
		}

		return false;
	}

	@Nullable
	@Override
	public ReindexingQueueItem getReindexQueueItem(String reindexId) {
		return reindexQueueDao.getIndexingStatus(reindexId);
	}

	@Nonnull
	@Override
	public ReindexingQueueItem getReindexQueueItem(ReindexQueueEntity reindexTask, boolean recursive) {
		return reindexQueueDao.getIndexingStatus(reindexTask, recursive);
	}

	@Nonnull
	@Override
	public Map<String, String> getNodeIdsByReindexIds(@Nonnull Set<String> reindexIds) {
		return reindexQueueDao.getMainNodeIdsByReindexIds(reindexIds);
	}

	@Nonnull
	@Override
	public List<ReindexQueueEntity> getItems(Integer offset, int limit, Status status, ReindexSource trigger, Integer operation,
	                                         String node, String filter
	) {
		return reindexQueueDao.getReindexQueueItems(offset, limit, status, trigger, operation, node, filter);
	}

	@Override
	public int getItemsCount(Status status, ReindexSource trigger, Integer operation, String node, String filter) {
		return reindexQueueDao.getReindexQueueItemsCount(status, trigger, operation, node, filter);
	}

	@Override
	public int getProcessingItemsCount() {
		// Counts items with INDEXING status, with no filters, across the whole stored queue.
		return reindexQueueDao.getReindexQueueItemsCount(Status.INDEXING, null, null, null, null);
	}

	@Override
	public int getQueuedItemsCount() {
		// Counts items with QUEUED status, with the same empty filters.
		return reindexQueueDao.getReindexQueueItemsCount(Status.QUEUED, null, null, null, null);
	}

	@Override
	public void addMessageToReindexQueueItem(String reindexId, String message) {
		reindexQueueDao.addIndexingMessage(reindexId, new ReindexLogEntry(message));
	}

	@Override
	public void removeFromQueue(String reindexId) {
		reindexQueueDao.removeFromQueue(reindexId);
	}

	@Override
	public void clearQueuedItems() {
		reindexQueueDao.clearQueuedItems();
	}

	@Override
	public boolean cancel(String taskId) {
		return reindexQueueDao.cancel(taskId);
	}

	@Override
	public boolean top(String taskId) {
		return reindexQueueDao.top(taskId);
	}

	@Nullable
	public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
		try {
			log.debug("Received scheduled job signal");
			executor.execute(this::doRun);
			if (eventService != null) {
				eventService.fireEvent(Event.reindexQueueUpdated());
			}
			return JobRunnerResponse.success();
		} catch (final Throwable th) {
			log.error("Error in the scheduled job processing", th);
			// The failure is reported back to the scheduler rather than thrown.
			return JobRunnerResponse.failed(th);
		}
	}
}
