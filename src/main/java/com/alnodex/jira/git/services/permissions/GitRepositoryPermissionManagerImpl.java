/*
 * Caches, per repository and user PAT, whether the user may see that repository, answering checks
 * from the cache and filling it in the background. A check in secure mode looks up the user's PAT
 * and builds a key from the repository id and the encrypted PAT. On a miss it queues a load and
 * answers null; the load lists the user's repositories through the external API and writes an
 * entry for every repository of the integration. Two single-thread executors with bounded,
 * discarding queues run the loads: one for misses, the other for renewals and for the cleanup the
 * scheduler starts every five minutes. Cleanup trims the map to the configured size, renews
 * entries past two thirds of their age and deletes stale ones.
 */
package com.alnodex.jira.git.services.permissions;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.alnodex.jira.git.utils.concurrent.JiraAdaptedThreadFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches repository permissions per user.
 * PAT availability is used to check if the user has permission.
 */
public class GitRepositoryPermissionManagerImpl implements GitRepositoryPermissionManager {

	/**
	 * Capacity of each of the two work queues; once a queue is full, the discard policy drops
	 * further jobs without any error.
	 */
	private static final int PERMISSION_QUEUE_SIZE = 10000;
	/**
	 * Each executor has exactly one thread, so jobs of one kind run one after another in queue
	 * order.
	 */
	private static final int MAX_PERMISSIONS_THREADS = 1;
	private static final int CACHE_CHECK_INTERVAL_IN_MINUTES = 5;
	/**
	 * Pause after each scheduled load, which keeps scheduled loads at least a second apart.
	 */
	private static final long DELAY_BETWEEN_SCHEDULED_CALLS = 1000; // in milliseconds

	private static final Logger log = LoggerFactory.getLogger(GitRepositoryPermissionManagerImpl.class);
	/**
	 * Both the job key and the runner key come from the interface's fully qualified class name.
	 */
	private static final String JOB_KEY = GitRepositoryPermissionManager.class.getName();
	private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(JOB_KEY);

	/**
	 * Shared source of jitter for the renewal decisions made during cleanup.
	 */
	private static final Random RANDOM = new Random();

	// ================================================================================================================

	@Override
	public JobRunnerKey getJobRunnerKey() {
		return JOB_RUNNER_KEY;
	}

	@Override
	public String getKey() {
		return JOB_KEY;
	}

	@Override
	public long getRunInterval() {
		return TimeUnit.MINUTES.toMillis(CACHE_CHECK_INTERVAL_IN_MINUTES); // every 5-minutes
	}

	@Override
	public long getFirstRunInterval() {
		// The first run waits a full interval, five minutes after start, rather than running at
		// once.
		return getRunInterval();
	}

	@Override
	public RunMode getRunMode() {
		// The scheduler runs the job on each node, which matches the node-local map it cleans.
		return RunMode.RUN_LOCALLY;
	}

	@Nullable
	public JobRunnerResponse runJob(@Nullable JobRunnerRequest jobRunnerRequest) {
		// Outside secure mode, checks never read the cache, so no cleanup is queued.
		if (Boolean.TRUE.equals(globalSettingsManager.getSecureMode())) {
			Runnable cleanupJob = new CleanupRunnable();
			// All CleanupRunnable instances are equal, so this skips queuing while another cleanup
			// still waits in the queue; a cleanup that is already running has left the queue and
			// does not block a new one.
			if (!queueScheduled.contains(cleanupJob)) {
				log.debug("Scheduled the clean up job!");
				executorScheduled.execute(cleanupJob);
			}
		}
		// The job always reports null as its response.
		return null;
	}

	// ================================================================================================================

	/**
	 * State of one permission check: the secure-mode setting read once at its start and the PATs loaded so far.
	 * It is passed from function to function so that all checks of one request use the same settings.
	 */
	private static class PermissionCheckStateImpl implements PermissionCheckState {
		/**
		 * PATs already loaded during this check, keyed by integration id and user key, so many
		 * repositories of one integration need one PAT lookup.
		 */
		private final Map<String, UserPatView> userPats = new HashMap<>();
		private final boolean gitPermissionsEnabled;
		/**
		 * Held only for its stack trace; it is created in secure mode with debug logging on, so
		 * the first permission log of a check shows where the check came from.
		 */
		private final Exception fakeEx;
		/**
		 * Set after the first log of a check, so each state logs the request only once.
		 */
		private boolean isLogged;

		protected PermissionCheckStateImpl(boolean gitPermissionsEnabled, Exception fakeEx) {
			this.gitPermissionsEnabled = gitPermissionsEnabled;
			this.fakeEx = fakeEx;
		}

		@Override
		public boolean isGitPermissionsEnabled() {
			return gitPermissionsEnabled;
		}
	}

	// value of the permissions cache
	@VisibleForTesting
	static class PermissionCacheData {
		@Nonnull
		private final ApplicationUser user;

		@Nonnull
		private final AggregatedGitManager integration;
		@Nonnull
		private final SingleGitManager singleGitManager;

		/**
		 * Whether the user's repository list contained this repository at the last load.
		 */
		private boolean hasAccess;
		/**
		 * When the answer was last loaded; cleanup decides renewal by this time.
		 */
		private long updateTime;
		/**
		 * When a check last read the entry; cleanup deletes by this time and, when the map is too
		 * large, evicts the entries read longest ago first.
		 */
		private long lastAccessTime;

		/**
		 * Both times start at now, so a new entry counts as freshly loaded and recently read.
		 */
		PermissionCacheData(@Nonnull ApplicationUser user, @Nonnull AggregatedGitManager integration, @Nonnull SingleGitManager singleGitManager, boolean hasAccess) {
			this.user = user;
			this.integration = integration;
			this.singleGitManager = singleGitManager;
			this.hasAccess = hasAccess;

			long currentTime = System.currentTimeMillis();
			updateTime = currentTime;
			lastAccessTime = currentTime;
		}

		@VisibleForTesting
		PermissionCacheData(@Nonnull ApplicationUser user, @Nonnull AggregatedGitManager integration, @Nonnull SingleGitManager singleGitManager, boolean hasAccess, long updateTime, long lastAccessTime) {
			this.user = user;
			this.integration = integration;
			this.singleGitManager = singleGitManager;
			this.hasAccess = hasAccess;
			this.updateTime = updateTime;
			this.lastAccessTime = lastAccessTime;
		}
	}

	// ================================================================================================================

	private abstract class BasePermissionCacheQueuedRunnable implements Runnable {
		@Nonnull
		private final ApplicationUser user;
		@Nonnull
		private final AggregatedGitManager integration;
		@Nonnull
		private final SingleGitManager singleGitManager;

		public BasePermissionCacheQueuedRunnable(@Nonnull ApplicationUser user, @Nonnull AggregatedGitManager integration, @Nonnull SingleGitManager singleGitManager) {
			this.user = user;
			this.integration = integration;
			this.singleGitManager = singleGitManager;
		}

		/**
		 * Equality needs the same runnable class, user key and integration id. The repository is
		 * ignored because one load refreshes every repository of the integration. The duplicate
		 * checks on the queues and executingTasks rely on this.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			BasePermissionCacheQueuedRunnable that = (BasePermissionCacheQueuedRunnable) o;
			return user.getKey().equals(that.user.getKey()) &&
					integration.getId().equals(that.integration.getId());
		}

		@Override
		public int hashCode() {
			return Objects.hash(user.getKey(), integration.getId());
		}

		@Nullable
		private Set<String> getUserRepositoryPaths(@Nonnull ApplicationUser user,
		                                           @Nonnull AggregatedGitManager integration,
		                                           @Nonnull SingleGitManager singleGitManager,
		                                           @Nonnull UserPatView userPat) {
			try {
				// Collects the URIs of all repositories the PAT can reach; any failure is logged
				// and turned into null.
				return singleGitManager
						.getExternalRepoApi(userPat)
						.getUserRepositories()
						.stream()
						.map(ExternalRepository::getUri)
						.collect(Collectors.toSet());

			} catch (Exception e) {
				log.warn("Error getting repository permissions for user='{}' and integration ID={}", user.getKey(), integration.getId(), e);
				return null;
			}
		}

		protected void doRun() {
			// Marks the job as running, so the duplicate checks also see jobs already taken off
			// the queue; the finally block removes the mark even when loading throws.
			GitRepositoryPermissionManagerImpl.this.executingTasks.add(this);
			try {
				UserPatView userPat = userPatsManager.getPat(integration.getId(), user);
				// Without a usable PAT nothing is cached, so the next check misses again and
				// queues another load.
				if (userPat == null || userPat.isEmpty()) {
					return;
				}

				log.info("Loading repositories for user='{}' and integration ID={}", user.getKey(), integration.getId());

				Set<String> userRepoPaths = getUserRepositoryPaths(user, integration, singleGitManager, userPat);
				// A failed listing caches nothing, so the entries already cached keep their answers.
				if (userRepoPaths == null) {
					return;
				}
				// One timestamp is shared by all entries this load updates.
				long updateTime = System.currentTimeMillis();

				integration.getRepositories().forEach(repo -> {
					// A repository matches by origin, or by absolute root when it has no origin.
					boolean hasAccess = userRepoPaths.contains(repo.getOrigin() != null ? repo.getOrigin() : repo.getAbsoluteRoot());

					// Built the same way as on the check path, so an entry written here is found
					// by a later check made with the same PAT.
					String cacheKey = makePermCacheKey(repo, userPat);
					// compute updates each key atomically. An existing entry keeps its
					// lastAccessTime, so a renewal does not count as a user read. A new entry
					// starts with both of its times at now.
					userPermissionsCache.compute(cacheKey, (k, v) -> {
						if (v == null) {
							return new PermissionCacheData(user, integration, repo, hasAccess);
						} else {
							v.hasAccess = hasAccess;
							v.updateTime = updateTime;
							return v;
						}
					});
					log.debug("Repository repoId={} -- {}", repo.getId(), hasAccess ? "TRUE" : "false");
				});
				log.debug("Repositories are loaded");

			} finally {
				GitRepositoryPermissionManagerImpl.this.executingTasks.remove(this);
			}
		}
	}

	// ================================================================================================================

	private class PermissionCacheQueuedImmediateRunnable extends BasePermissionCacheQueuedRunnable {

		public PermissionCacheQueuedImmediateRunnable(@Nonnull ApplicationUser user, @Nonnull AggregatedGitManager integration, @Nonnull SingleGitManager singleGitManager) {
			super(user, integration, singleGitManager);
		}

		@Override
		public void run() {
			// Loads at once with no pause, since checks keep answering null for this user until
			// the load finishes.
			doRun();
		}
	}

	private class PermissionCacheQueuedScheduledRunnable extends BasePermissionCacheQueuedRunnable {

		public PermissionCacheQueuedScheduledRunnable(@Nonnull ApplicationUser user, @Nonnull AggregatedGitManager integration, @Nonnull SingleGitManager singleGitManager) {
			super(user, integration, singleGitManager);
		}

		@Override
		public void run() {
			// After each load the thread sleeps a second before it takes the next scheduled job.
			doRun();
			try {
				Thread.sleep(DELAY_BETWEEN_SCHEDULED_CALLS); //NOSONAR
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the executor thread still sees the interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	// ================================================================================================================

	private static class Min {
		/**
		 * Long.MAX_VALUE marks that no value has been seen yet, so hasValue stays false until
		 * checkMin receives a smaller number.
		 */
		private long minVal = Long.MAX_VALUE;

		void checkMin(long val) {
			if (minVal > val) {
				minVal = val;
			}
		}

		long get() {
			return minVal;
		}

		boolean hasValue() {
			return minVal != Long.MAX_VALUE;
		}
	}

	private class CleanupRunnable implements Runnable {
		/**
		 * Per-run counters and clock shared by run and its two helper methods.
		 */
		private int numberOfInvalidatedValues = 0;
		private int numberOfLoops = 0;
		/**
		 * Fixed at the start of each run, so every age in one pass is measured against the same
		 * instant.
		 */
		private long currentTime = System.currentTimeMillis();

		/**
		 * A constant hash together with class-only equality makes every cleanup job equal to every
		 * other, which the queue check in runJob depends on.
		 */
		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			return o != null && getClass() == o.getClass();
		}

		@Override
		public void run() {
			log.info("Cleanup routine started");
			numberOfInvalidatedValues = 0;
			numberOfLoops = 0;
			currentTime = System.currentTimeMillis();

			// These three settings are unboxed below, so each must be set when cleanup runs.
			Integer userPermissionsCacheMaxSize = globalSettingsManager.getPermissionCacheMaxSize();
			Integer userPermissionCacheInvalidationPercent = globalSettingsManager.getPermissionCacheInvalidationPercent();
			Integer permissionCacheMaxAge = globalSettingsManager.getPermissionCacheMaxAge();

			long expiration = TimeUnit.HOURS.toMillis(permissionCacheMaxAge);
			int cacheSizeAtTheStart = userPermissionsCache.size();
			// Example: a max size of 1000 and a percent of 20 give 1000*80/100 = 800; a map of
			// 1200 entries is trimmed toward 800, while a map of 900 is not trimmed at all.
			double expectedSizeAtTheEndDouble = userPermissionsCacheMaxSize * (100-userPermissionCacheInvalidationPercent)/100d;
			boolean reduceSize = cacheSizeAtTheStart > userPermissionsCacheMaxSize;
			int expectedSizeAtTheEnd = reduceSize ? (int) expectedSizeAtTheEndDouble : cacheSizeAtTheStart;

			if (reduceSize) {
				decreaseCacheSize(expiration, expectedSizeAtTheEnd);
			}

			// Example with a max age of 24 hours: expiration is 86,400,000 ms, renewal may start
			// 16 hours after an update, and unread entries are deleted after 14 days, or after 2
			// days when the map was over its limit.
			long expirationGap = expiration * 2/3; // time since the last update after which renewal may start
			long deletionGap = expiration * (reduceSize? 2: 14); // entries not accessed for this long are deleted
			actualizeOutdatedPermissions(expiration, expirationGap, deletionGap);


			// The summary is logged only when the limit was exceeded or an entry was removed.
			if (reduceSize || numberOfInvalidatedValues > 0) {
				log.info(
						"The cache has been invalidated. \n" +
								"\t global settings: cacheMaxSize={}, cacheInvalidationPercent={}, cacheMaxAgeInHours={}\n" +
								"\t number of elements at the start: {}, at the end: {}\n" +
								"\t % of invalidated elements: {}%\n" +
								"\t number of PATs in db: {}\n" +
								"\t number of loops: {}{}",
						userPermissionsCacheMaxSize,
						userPermissionCacheInvalidationPercent,
						permissionCacheMaxAge,
						cacheSizeAtTheStart,
						userPermissionsCache.size(),
						100 * numberOfInvalidatedValues/cacheSizeAtTheStart,
						userPatsManager.getPatsCount(),
						numberOfLoops,
						reduceSize ? "\n\t an exceed of the cache limit was detected." : ""
				);
			}
			log.info("Cleanup routine finished");
		}

		/**
		 * Evicts the entries read longest ago, in passes, until the map reaches the target size.
		 * Each pass removes entries unread for at least deletionGap, which starts at twice the max
		 * age. The gap then drops to the age of the oldest surviving read, minus two hours.
		 * Example with a 24-hour max age: the first pass removes entries unread for 48 hours. If
		 * the oldest survivor was read 10 hours ago, the next pass uses 8 hours.
		 */
		void decreaseCacheSize(long expiration, int expectedSizeAtTheEnd) {
			numberOfLoops = 0;
			long deletionGap = expiration * 2;
			while (userPermissionsCache.size() > expectedSizeAtTheEnd && deletionGap > 0) {
				++numberOfLoops;
				Min minLastAccess = new Min();

				for (Iterator<Map.Entry<String, PermissionCacheData>> it = userPermissionsCache.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, PermissionCacheData> entry = it.next();
					PermissionCacheData entryData = entry.getValue();

					if (currentTime - entry.getValue().lastAccessTime >= deletionGap) {
						log.debug("Delete permissions for user='{}' and repo ID={}", entryData.user.getKey(), entryData.singleGitManager.getId());
						it.remove();
						userPermissionsCache.remove(entry.getKey());
						++numberOfInvalidatedValues;

					} else {
						// collect statistics
						minLastAccess.checkMin(entry.getValue().lastAccessTime);
					}
				}
				// If no entry survived, Min has no value and the gap keeps its previous value
				// before the two hours are subtracted.
				deletionGap = Math.min(deletionGap, minLastAccess.hasValue() ? currentTime - minLastAccess.get(): Long.MAX_VALUE);
				deletionGap -= TimeUnit.HOURS.toMillis(2);
				// A negative gap means even entries read within the last two hours would have to
				// go, so the whole map is dropped; the negative gap also ends the loop.
				if (deletionGap < 0) {
					log.warn("Either it's a Dos Attack or permission cache settings are wrong. Permission cache max size is not large enough to accommodate all users-developers logged during the last 2 hours.");
					numberOfInvalidatedValues += userPermissionsCache.size();
					// Swaps in a new empty map, which the counters record as all entries
					// invalidated.
					resetCache();
				}
			}
		}

		/**
		 * Each entry past the renewal point is renewed or deleted, but only once a random
		 * threshold is passed, so the renewals spread over several runs instead of all landing
		 * together.
		 */
		void actualizeOutdatedPermissions(long expiration, long expirationGap, long deletionGap) {
			final int MAX_RANDOM = 1024;
			for (Iterator<Map.Entry<String, PermissionCacheData>> it = userPermissionsCache.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, PermissionCacheData> entry = it.next();
				PermissionCacheData entryData = entry.getValue();
				long timeSinceExpiration = currentTime - entryData.updateTime - expirationGap;

				log.debug("Check expiration for user='{}' and repo ID={} -- {} ms", entryData.user.getKey(), entryData.singleGitManager.getId(), timeSinceExpiration);
				// Example with a 24-hour max age: the threshold is 4 hours times r/1024, for r
				// from 0 to 1023. An entry updated 17 hours ago is 1 hour past the 16-hour point
				// and acts only if r is below 256. Any entry updated more than 20 hours ago acts
				// on every pass.
				if (timeSinceExpiration > 0 && timeSinceExpiration > expiration/6 * RANDOM.nextInt(MAX_RANDOM)/MAX_RANDOM) {

					//noinspection SimplifiableConditionalExpression
					UserPatView actualUserPat = currentTime - entryData.lastAccessTime < deletionGap ? userPatsManager.getPat(entryData.integration.getId(), entryData.user): null;
					// Renewal needs all of these: a read within deletionGap, a non-empty PAT whose
					// key still equals this entry's key, and a repository and integration both
					// still known to the manager. A changed PAT gives a different key, so the old
					// entry is deleted.
					if (currentTime - entryData.lastAccessTime < deletionGap &&
							actualUserPat != null && !actualUserPat.isEmpty() && entry.getKey().equals(makePermCacheKey(entryData.singleGitManager, actualUserPat)) &&
							multipleGitRepositoryManager.getSingleGitManager(entryData.singleGitManager.getId()) != null &&
							multipleGitRepositoryManager.getGitManager(entryData.integration.getId()) != null) {

						log.info("Renew permissions for user='{}' and repo ID={}", entryData.user.getKey(), entryData.singleGitManager.getId());
						// re-caching
						queueUniqueScheduled(entryData.user, entryData.integration, entryData.singleGitManager);

					} else {
						// stale entry: no recent access, PAT changed or repository removed
						log.info("Delete permissions for user='{}' and repo ID={}", entryData.user.getKey(), entryData.singleGitManager.getId());
						it.remove();
						userPermissionsCache.remove(entry.getKey());
						++numberOfInvalidatedValues;
					}
				}
			}
		}

	}

	// ================================================================================================================

	/** cache key: singleGitManager.getId() + _ + encrypted PAT */
	private Map<String, PermissionCacheData> userPermissionsCache = new ConcurrentHashMap<>();
	/**
	 * Jobs currently running, kept so that duplicates are not queued while a load is in progress.
	 */
	private final Set<BasePermissionCacheQueuedRunnable> executingTasks = ConcurrentHashMap.newKeySet();

	private final UserPatsManager userPatsManager;
	private final GlobalSettingsManager globalSettingsManager;
	private final MultipleGitRepositoryManager multipleGitRepositoryManager;

	/**
	 * Fair queues, kept as fields so the duplicate checks can search the pending jobs.
	 */
	private final ArrayBlockingQueue<Runnable> queueImmediate = new ArrayBlockingQueue<>(PERMISSION_QUEUE_SIZE, true);
	private final ThreadPoolExecutor executorImmediate;
	private final ArrayBlockingQueue<Runnable> queueScheduled = new ArrayBlockingQueue<>(PERMISSION_QUEUE_SIZE, true);
	private final ThreadPoolExecutor executorScheduled;

	public GitRepositoryPermissionManagerImpl(UserPatsManager userPatsManager,
	                                          ExecutorManager executorManager,
	                                          GlobalSettingsManager globalSettingsManager,
	                                          MultipleGitRepositoryManager multipleGitRepositoryManager) {

		this.userPatsManager = userPatsManager;
		this.globalSettingsManager = globalSettingsManager;
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;

		// Replaces the map made at the field declaration and logs the current cache settings.
		createCache();

		// One thread, no keep-alive and a discard policy, so a job offered to a full queue is
		// silently dropped.
		executorScheduled = executorManager.register(
				"GitPermissionScheduledExecutor",
				new ThreadPoolExecutor(
						MAX_PERMISSIONS_THREADS,  MAX_PERMISSIONS_THREADS, 0, TimeUnit.MILLISECONDS,
                        queueScheduled,
                        new ThreadFactoryBuilder()
                                .setNameFormat("alnodex-gitplugin-permission-scheduled-queue:thread - %d")
                                .setThreadFactory(new JiraAdaptedThreadFactory())
                                .setDaemon(true)
                                .build(),
                        new ThreadPoolExecutor.DiscardPolicy()
				)
		);

		executorImmediate = executorManager.register(
				"GitPermissionImmediateExecutor",
				new ThreadPoolExecutor(
						MAX_PERMISSIONS_THREADS,  MAX_PERMISSIONS_THREADS, 0, TimeUnit.MILLISECONDS,
						queueImmediate,
						new ThreadFactoryBuilder()
								.setNameFormat("alnodex-gitplugin-permission-immediate-queue:thread - %d")
								.setThreadFactory(new JiraAdaptedThreadFactory())
								.setDaemon(true)
								.build(),
						new ThreadPoolExecutor.DiscardPolicy()
				)
		);
	}

	@VisibleForTesting
	GitRepositoryPermissionManagerImpl(UserPatsManager userPatsManager,
							   ExecutorManager executorManager,
							   GlobalSettingsManager globalSettingsManager,
	                           MultipleGitRepositoryManager multipleGitRepositoryManager,
	                           Map<String, PermissionCacheData> inUserPermissionsCache) {
		// The normal constructor runs first and creates the map; the given entries are then copied
		// into it.
		this(userPatsManager, executorManager, globalSettingsManager, multipleGitRepositoryManager);
		userPermissionsCache.putAll(inUserPermissionsCache);
	}

	private void createCache() {
		log.info(
				"Recreating permissions cache with expiration time {} hours, max size {} and invalidation percent {}",
				globalSettingsManager.getPermissionCacheMaxAge(),
				globalSettingsManager.getPermissionCacheMaxSize(),
				globalSettingsManager.getPermissionCacheInvalidationPercent()
		);

		// Swaps in a new empty map; iterators already walking the old map keep walking it.
		userPermissionsCache = new ConcurrentHashMap<>();
	}

	@VisibleForTesting
	protected int getCacheSize() {
		return userPermissionsCache.size();
	}

	// ======================================================================================

	@Override
	@Nonnull
	public PermissionCheckState startRepositoryPermissionCheck() {
		// Secure mode is read once here, and every check made with this state uses that value even
		// if the setting changes in the meantime.
		boolean isSecureMode = Boolean.TRUE.equals(globalSettingsManager.getSecureMode());
		return new PermissionCheckStateImpl(isSecureMode, (isSecureMode && log.isDebugEnabled()) ? new Exception("Test exception to write stack-trace into the log") : null);
	}

	/**
	 * Returns true outside secure mode. Returns false for a missing user, integration or PAT.
	 * Returns the cached answer on a hit, or null on a miss after queuing a load.
	 */
	@Override
	public Boolean checkRepositoryPermissionForAUser(@Nonnull PermissionCheckState state,
	                                                 @Nonnull SingleGitManager singleGitManager,
	                                                 @Nullable ApplicationUser user) {

		PermissionCheckStateImpl stateImpl = (PermissionCheckStateImpl) state;
		if (!stateImpl.gitPermissionsEnabled) {
			return true;
		}
		if (!stateImpl.isLogged) {
			// The message has no placeholder, so SLF4J treats the trailing exception as a
			// throwable and prints its stack trace; when it is null only the message is written.
			log.info("Permissions are requested", stateImpl.fakeEx);
			stateImpl.isLogged = true;
		}

		if (user == null) {
			return false;

		} else {
			// The tracked folder id serves as the integration id for the lookups below.
			Integer integrationId = singleGitManager.getTrackedFolderId();
			if (integrationId == null) {
				return false;
			}
			AggregatedGitManager integration = multipleGitRepositoryManager.getAggregatedGitManager(integrationId);
			if (integration == null) {
				return false;
			}

			log.debug("Check repository permissions for user='{}' and repo ID={}", user.getKey(), singleGitManager.getId());

			// computeIfAbsent on a HashMap stores nothing when the lookup returns null, so a
			// missing PAT is looked up again for each repository in the same check.
			UserPatView userPat = stateImpl.userPats.computeIfAbsent(makePatCacheKey(integration, user), k -> userPatsManager.getPat(integrationId, user));
			if (userPat != null && !userPat.isEmpty()) {
				String permCacheKey = makePermCacheKey(singleGitManager, userPat);
				PermissionCacheData userPerm = userPermissionsCache.get(permCacheKey);
				if (userPerm != null) {
					log.debug("   --- FOUND: {}", userPerm.hasAccess);
					// Records the read, so cleanup keeps this entry and renews it rather than
					// deleting it.
					userPerm.lastAccessTime = System.currentTimeMillis();
					return userPerm.hasAccess;
				}
				// The queued load covers all repositories of the integration; null tells the
				// caller the answer is not known yet.
				queueUniqueImmediately(user, integration, singleGitManager);
				return null;

			} else {
				log.debug("   --- no PAT");
				return false;
			}
		}
	}

	@Override
	public boolean safeCheckRepositoryPermissionForAUser(@Nonnull PermissionCheckState state,
	                                                     @Nonnull SingleGitManager singleGitManager,
	                                                     @Nullable ApplicationUser user
	) {
		// Maps the unknown answer to false, so a cache miss denies access until the load finishes.
		return Boolean.TRUE.equals(checkRepositoryPermissionForAUser(state, singleGitManager, user));
	}

	@Override
	public boolean checkSingleRepositoryPermissionForAUser(@Nonnull SingleGitManager singleGitManager,
	                                                       @Nullable ApplicationUser user) {
		// A one-off check with a fresh state, so it reads the secure-mode setting again.
		return safeCheckRepositoryPermissionForAUser(startRepositoryPermissionCheck(), singleGitManager, user);
	}

	@Override
	public void resetCache() {
		// Drops all cached answers at once.
		createCache();
	}

	@Override
	public void invalidateCache() {
		// Does not clear the map: it queues a cleanup, and only in secure mode.
		runJob(null);
	}

	// ======================================================================================

	@Override
	public void requestCacheUpdate(int integrationId, @Nonnull ApplicationUser user) {
		// Queues an immediate load for one user; the repository taken by fillIntegrationData only
		// fills the job, since the load refreshes the whole integration.
		IntegrationData integrationData = new IntegrationData();
		if (fillIntegrationData(integrationId, integrationData)) {
			queueUniqueImmediately(user, integrationData.integration, integrationData.singleGitManager);
		}
	}

	@Override
	public void requestCacheUpdate( int integrationId) {
		IntegrationData integrationData = new IntegrationData();
		if (fillIntegrationData(integrationId, integrationData)) {
			// Refreshes each distinct user who has at least one entry for this integration, with
			// one scheduled load per user; users without entries are not loaded.
			userPermissionsCache.values()
					.stream()
					.unordered()
					.filter(e -> integrationId == e.integration.getId())
					.map(e -> e.user)
					.distinct()
					.forEach(user -> queueUniqueScheduled(user, integrationData.integration, integrationData.singleGitManager));
		}
	}

	private static class IntegrationData {
		AggregatedGitManager integration;
		SingleGitManager singleGitManager;
	}

	/**
	 * Returns false outside secure mode, for an unknown integration, or for one with no
	 * repositories; otherwise both fields are filled.
	 */
	private boolean fillIntegrationData(int integrationId, IntegrationData integrationData) {
		if (!Boolean.TRUE.equals(globalSettingsManager.getSecureMode())) {
			return false;
		}

		log.debug("Request repository permission cache update for all users and integration ID={}", integrationId);
		integrationData.integration = multipleGitRepositoryManager.getAggregatedGitManager(integrationId);
		if (integrationData.integration == null) {
			return false;
		}
		integrationData.singleGitManager = integrationData.integration.getRepositories().stream().findAny().orElse(null);
		return integrationData.singleGitManager != null;
	}

	// ======================================================================================

	private void queueUniqueImmediately(@Nonnull ApplicationUser user, @Nonnull AggregatedGitManager integration, @Nonnull SingleGitManager singleGitManager) {
		// Skips a job equal to one waiting on the immediate queue or running; a job offered while
		// the queue is full is discarded.
		log.debug("Queue repository permission request for user='{}' and repo ID={}", user.getKey(), singleGitManager.getId());

		PermissionCacheQueuedImmediateRunnable job = new PermissionCacheQueuedImmediateRunnable(user, integration, singleGitManager);
		if (!queueImmediate.contains(job) && !executingTasks.contains(job)) {
			log.debug("Queued!");
			executorImmediate.execute(job);
			queueScheduled.remove(job); // if this one is scheduled
		}
	}

	private void queueUniqueScheduled(@Nonnull ApplicationUser user, @Nonnull AggregatedGitManager integration, @Nonnull SingleGitManager singleGitManager) {
		// Skips a job that an equal job already covers, found by the same equality used
		// throughout; scheduled jobs also wait behind the one-second pauses.
		log.debug("Schedule repository permission request for user='{}' and repo ID={}", user.getKey(), singleGitManager.getId());

		PermissionCacheQueuedScheduledRunnable job = new PermissionCacheQueuedScheduledRunnable(user, integration, singleGitManager);
		if (!queueImmediate.contains(job) && !queueScheduled.contains(job) && !executingTasks.contains(job)) {
			log.debug("Scheduled!");
			executorScheduled.execute(job);
		}
	}

	@VisibleForTesting
	protected CountDownLatch waitForCompletion() {
		// Each executor runs its jobs in order on one thread, so each countdown runs after every
		// job queued before it, and the latch reaches zero once both queues drain up to this
		// point. A full queue discards the countdown task, and the latch then stays above zero.
		CountDownLatch latch = new CountDownLatch(2);
		executorScheduled.execute(latch::countDown);
		executorImmediate.execute(latch::countDown);
		return latch;
	}

	// ======================================================================================

	private String makePatCacheKey(@Nonnull AggregatedGitManager integration, @Nonnull ApplicationUser user) {
		// Example: integration 7 and user key u1 give "7_u1", which is unique per integration and
		// user within one check.
		return integration.getId() + "_" + user.getKey();
	}

	@VisibleForTesting
	protected static String makePermCacheKey(@Nonnull SingleGitManager singleGitManager, @Nonnull UserPatView userPat) {
		// Example: repository id 42 gives "42_" followed by the encrypted PAT, so the same
		// repository has one entry for each distinct PAT.
		return singleGitManager.getId() + "_" + userPat.getEncryptedPat().get();
	}

}
