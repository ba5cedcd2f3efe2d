/*
 * Receives reindex webhooks, finds the Git managers they refer to and queues reindexing for them,
 * doing the matching on a small shared thread pool. reindex() sends AWS CodeCommit messages down
 * their own path and handles all others together. Generic hooks are matched by external repository
 * id or by origin URL. AWS notifications are matched by repository ARN, and subscription
 * confirmations run as their own task. Matched managers go through putToReindexQueueWithSleep,
 * which delays each one by the webhook's sleeping time. When nothing matches, the hook either
 * falls back to a broader reindex or is dropped, depending on the webhook's ignore-unmatching
 * setting.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;
import com.alnodex.jira.git.services.gitmanager.visitors.SubManagersCollector;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.webhook.settings.WebHook;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.alnodex.jira.git.utils.concurrent.JiraAdaptedThreadFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReindexWebhookManagerImpl implements ReindexWebhookManager {

    /**
     * Maximal number of webhook handler threads. Additional incoming tasks (when maximal number of
     * threads are active) will be queued.
     */
    public static final int MAX_WEBHOOK_THREADS = 5;

    /**
     * Maximal webhooks queue length. If too many tasks are incoming - new tasks will be rejected. Note: queued task is not
     * a hook itself, but a single handler.
     */
    public static final int WEBHOOK_QUEUE_SIZE = 1000;

    private static final Logger log = LoggerFactory.getLogger(ReindexWebhookManagerImpl.class);

    private final ReindexQueueManager reindexQueueManager;
    private final RepositoryStatusManager repositoryStatusManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;

    private final ThreadPoolExecutor executor;

    public ReindexWebhookManagerImpl(
            final ReindexQueueManager reindexQueueManager,
            final RepositoryStatusManager repositoryStatusManager,
            final MultipleGitRepositoryManager multipleGitRepositoryManager,
            final ExecutorManager executorManager) {
        this.reindexQueueManager = reindexQueueManager;
        this.repositoryStatusManager = repositoryStatusManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        // With AbortPolicy, once the 1000-slot queue is full and every thread is busy, execute
        // throws RejectedExecutionException. executeTask catches and logs it, so that webhook is
        // lost. Threads are daemon threads built through JiraAdaptedThreadFactory and numbered by
        // the name format.
        this.executor = executorManager.register("ReindexWebhookExecutor", new ThreadPoolExecutor(
                1, // at least 1 thread
                MAX_WEBHOOK_THREADS, // but no more than 5
                1L, // keep threads above the core size alive for 1 hour
                TimeUnit.HOURS,
                new ArrayBlockingQueue<Runnable>(WEBHOOK_QUEUE_SIZE),
                new ThreadFactoryBuilder()
                        .setNameFormat("alnodex-gitplugin-webhook:thread - %d")
                        .setThreadFactory(new JiraAdaptedThreadFactory())
                        .setDaemon(true)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy()
        ));
    }

    @Override
    public void reindex(final RepositoryInfo info, final WebHook webHook) {
        // A null info falls to the generic branch, where it yields no URLs, no id and no types.
        if (info != null && info.getIntegrationType().contains(IntegrationType.AWS)) {
            processAwsWebhook(info, webHook);
        } else {
            // URLs, id and types are read on the calling thread and captured as finals, so the
            // pool task works on a fixed snapshot of the request.
            final Collection<String> urls = getUrls(info);
            final String repositoryExternalId = info != null ? info.repositoryId : null;
            final Set<IntegrationType> types = info != null ? info.getIntegrationType() : Collections.<IntegrationType>emptySet();
            executeTask(new Runnable() {
                @Override
                public void run() {
                    // Catching Throwable keeps any failure in matching or queuing inside run(),
                    // where it is logged.
                    try {
                        log.info("WEBHOOK arrived. External ID = '{}', Types = '{}', URLs = '{}'", repositoryExternalId, types, urls);

                        Pair<Collection<GitManager>, Boolean> data = getRepositoriesByUrls(repositoryExternalId, types, urls);
                        // A null pair means the ignore-unmatching setting dropped the hook. TRUE
                        // means one reindex-all request. FALSE means only the listed managers are
                        // queued, with the sleep delay.
                        if (data != null) {
                            if (Boolean.TRUE.equals(data.getRight())) {
                                reindexQueueManager.putToQueueReindex(0, ReindexSource.WEB_HOOK, 22);
                            } else {
                                putToReindexQueueWithSleep(data.getLeft(), webHook, repositoryStatusManager, reindexQueueManager);
                            }
                        }
                    } catch (Throwable ex) {
                        log.error("Error while calling start reindex webhook", ex);
                    }
                }

                // Returns the managers to reindex plus a reindex-all flag, or null when the hook
                // is ignored. A request with no URL, id or type is treated as unmatched from the
                // start. Example: types are given, no origin matches and ignoring is off, so the
                // result holds the top managers of those types or with no type, flagged FALSE and
                // delayed like real matches.
                private Pair<Collection<GitManager>, Boolean> getRepositoriesByUrls(String repoExternalId, Set<IntegrationType> types, Collection<String> urls) {
                    Collection<GitManager> allGitManagers = multipleGitRepositoryManager.getTopManagersList();
                    if (urls.isEmpty() && StringUtils.isBlank(repoExternalId) && types.isEmpty()) {
                        if (unmatchingWebhooksShouldBeIgnored(webHook)) {
                            return null;
                        }
                        return new ImmutablePair<Collection<GitManager>, Boolean>(allGitManagers, true);
                    }

                    Collection<GitManager> reposToBeIndexed = new ArrayList<GitManager>();
                    // Only top-level managers are scanned. Aggregated ones have each sub
                    // repository checked, single ones are compared by origin, and a manager that
                    // is neither adds nothing.
                    for (GitManager manager : allGitManagers) {
                        // check if it's aggregated repo and if we can find sub repo by External ID
                        if (manager instanceof AggregatedGitManager) {
                            List<SingleGitManager> repositories = manager.getRepositories();
                            for (SingleGitManager repository : repositories) {
                                // An external-id match needs the webhook's type set to contain the
                                // parent aggregated manager's type; otherwise the sub repository
                                // still gets the origin check.
                                if (isGitManagerSearchedByExternalId(repository, manager.getIntegrationType(), types, repoExternalId)) {
                                    reposToBeIndexed.add(repository);
                                } else if (isGitManagerSearchedByOrigin(repository, urls)) {
                                    reposToBeIndexed.add(repository);
                                }
                            }
                        }
                        // check links to single repositories
                        if (manager instanceof SingleGitManager) {
                            if (isGitManagerSearchedByOrigin(manager, urls)) {
                                reposToBeIndexed.add(manager);
                            }
                        }
                    }
                    if (!reposToBeIndexed.isEmpty()) {
                        return new ImmutablePair<Collection<GitManager>, Boolean>(reposToBeIndexed, false);
                    }
                    if (unmatchingWebhooksShouldBeIgnored(webHook)) {
                        return null;
                    }

                    // If here - request is addressed to an unknown repository.
                    // If integration types were provided in the web hook call - we REINDEX all managers of these types
                    // (and those without a type). If nothing provided - we REINDEX ALL.
                    if (!types.isEmpty()) {
                        return new ImmutablePair<Collection<GitManager>, Boolean>(allGitManagers.stream()
                                .filter(git -> git.getIntegrationType() == null || types.contains(git.getIntegrationType()))
                                .collect(Collectors.toList()), false);
                    } else {
                        // The TRUE flag leads to the single reindex-all request, where the
                        // sleeping time plays no part.
                        return new ImmutablePair<Collection<GitManager>, Boolean>(allGitManagers, true);
                    }
                }
            });
        }
    }

    /**
     * Rejections from the bounded pool, and any other exception from execute, are logged here and
     * never reach the webhook caller.
     */
    private void executeTask(Runnable task) {
        try {
            executor.execute(task);
        } catch (Exception ex) {
            log.error("Error executing webhook operation", ex);
        }
    }

    /**
     * With a positive sleeping time, each manager that passes ENABLED_FILTER is queued on its own,
     * with a start time in epoch milliseconds. If it is indexing, the start is now plus the sleep;
     * if not, its last indexed date plus the sleep; if never indexed, 0. Example: a 10-minute
     * sleep with the last index 3 minutes ago starts 7 minutes from now. With zero or negative
     * sleep, all ids go in one putToQueueReindex call.
     */
    private void putToReindexQueueWithSleep(
            final Collection<GitManager> repositories,
            final WebHook webHook,
            final RepositoryStatusManager repositoryStatusManager,
            final ReindexQueueManager reindexQueueManager
    ) {
        if (webHook.getSleepingTime() > 0) {
            repositories.stream().filter(GitManagerRegistryImpl.ENABLED_FILTER).forEach(manager -> {
                long timeToStart = 0L;
                RepositoryStatus repoStatus =
                        repositoryStatusManager.getRepositoryStatus(manager.getId());
                // A running index moves the start to the sleep length after the hook's arrival.
                if (repoStatus != null && repoStatus.isIndexingInProgress()) {
                    timeToStart =
                            DateUtils.addMinutes(new Date(), webHook.getSleepingTime()).getTime();
                } else if (manager.getLastIndexedDate() != null) {
                    // Measuring from the last indexed date means a hook soon after an index waits
                    // only the rest of the sleep window, and one arriving much later gets a start
                    // time in the past.
                    timeToStart =
                            DateUtils.addMinutes(manager.getLastIndexedDate(), webHook.getSleepingTime()).getTime();
                }
                reindexQueueManager.putToQueue(
                        manager.getId().intValue(),
                        1,
                        0,
                        ReindexSource.WEB_HOOK,
                        timeToStart,
                        22
                );
            });
        } else {
            reindexQueueManager.putToQueueReindex(
                    null,
                    repositories.stream().map(GitManager::getId).collect(Collectors.toList()),
                    ReindexSource.WEB_HOOK,
                    22
            );
        }
    }

    /**
     * Collects the HTTP, SSH and clone URLs, in that order, each through JGitUtils.cutGitSuffix,
     * the same call applied to origins in isGitManagerSearchedByOrigin. Blank values are skipped,
     * and a null info gives an empty list.
     */
    private Collection<String> getUrls(final RepositoryInfo info) {
        List<String> urls = new ArrayList<String>();
        if (info != null) {
            if (StringUtils.isNoneBlank(info.getGitHttpUrl())) {
                urls.add(JGitUtils.cutGitSuffix(info.getGitHttpUrl()));
            }
            if (StringUtils.isNoneBlank(info.getGitSshUrl())) {
                urls.add(JGitUtils.cutGitSuffix(info.getGitSshUrl()));
            }
            if (StringUtils.isNoneBlank(info.getGitCloneUrl())) {
                urls.add(JGitUtils.cutGitSuffix(info.getGitCloneUrl()));
            }
        }
        return urls;
    }

    /**
     * @param gitManagerIntegrationType git manager integration type
     * @return true if gitManager is a sub repository of one of the webhook integration types and its external
     * repository id equals the webhook one.
     */
    private boolean isGitManagerSearchedByExternalId(GitManager gitManager,
                                                     IntegrationType gitManagerIntegrationType,
                                                     Set<IntegrationType> webHookTypes,
                                                     String webHookRepoExternalId) {
        // The blank check and the instanceof test come first, so the cast only runs on a
        // SubGitManager and a blank id never matches.
        return StringUtils.isNotBlank(webHookRepoExternalId) &&
                gitManager instanceof SubGitManager &&
                webHookTypes.contains(gitManagerIntegrationType) &&
                webHookRepoExternalId.equals(((SubGitManager) gitManager).getExternalRepositoryId());
    }

    /**
     * @return true if external webhook urls contain gitManager's repository url.
     */
    private boolean isGitManagerSearchedByOrigin(GitManager gitManager, Collection<String> urls) {
        // The exact comparison runs first, and decoding is tried only if it finds nothing.
        final String origin = JGitUtils.cutGitSuffix(gitManager.getOrigin());
        for (String url : urls) {
            if (url.equals(origin)) {
                return true;
            }
        }
        // Also compare URL-decoded forms, e.g. "%20" against a space.
        String decodedOrigin = getDecodedOrigin(origin);
        // Decoding also turns '+' into a space. A malformed percent escape gives null, so that
        // side is not compared.
        if (decodedOrigin != null) {
            for (String url : urls) {
                // Each URL is decoded too, and one that fails to decode gives null and never
                // matches. Example: origin "team/my%20repo" against URL "team/my+repo" fails the
                // exact pass, but both decode to "team/my repo".
                if (decodedOrigin.equals(getDecodedOrigin(url))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for null input, on the encoding failure or for a malformed percent escape.
     * UTF-8 is always supported by the JVM, so only malformed input is expected to give null.
     */
    @VisibleForTesting
    String getDecodedOrigin(String origin) {
        if (origin != null) {
            try {
                return URLDecoder.decode(origin, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                log.error("The repository origin url can not be decoded: {}", origin, ex);
                return null;
            }
        }
        return null;
    }


    // ##########################################################################
    //
    //     AWS CodeCommit specific methods
    //
    // ##########################################################################


    private void processAwsWebhook(RepositoryInfo info, WebHook webHook) {
        // The event type picks the action. info must be the subtype its case casts to, or a
        // ClassCastException is thrown on the calling thread before any task is queued.
        final String eventType = info.getEvent();

        // I. Run confirmation in background if needed:
        if (eventType != null) {
            switch (eventType) {
                case "SubscriptionConfirmation":
                    executeTask(new ConfirmAwsWebhookSubscription(
                            (AWSCodeCommitSnsSubscriptionConfirmationRepositoryInfo) info));
                    break;

                // II. AWS CodeCommit reindex specificity: ARNs are required to match AWS repositories
                //     against sub repositories. ARNs come as an array of records.
                case "Notification":
                    AWSCodeCommitSnsNotificationRepositoryInfo awsNotificationMsg = (AWSCodeCommitSnsNotificationRepositoryInfo) info;
                    // ARNs are read here on the calling thread; matching and queuing happen in the
                    // task that reindexAws submits.
                    reindexAws(awsNotificationMsg.getAwsMessage(), awsNotificationMsg.unsubscribeURL, webHook);
                    break;

                default:
                    if (log.isWarnEnabled()) {
                        log.warn("Unknown AWS CodeCommit event type: {}", LogUtils.sanitizeUserData(info.getEvent()));
                    }
                    break;
            }
        } else {
            log.warn("NULL AWS CodeCommit event type");
        }
    }

    /**
     * Unknown ARNs are logged first, so they are reported even when the hook is then ignored. With
     * no match and ignoring off, every aggregated manager of type AWS is queued in one
     * putToQueueReindex call with no sleep delay. Matched sub repositories go through
     * putToReindexQueueWithSleep.
     */
    private void reindexAws(final AWSCodeCommitSnsNotificationRepositoryInfo.AwsMessage awsNotificationMsg,
                            final String unsubscribeUrl,
                            final WebHook webHook) {
        final List<String> reposArns = grabRepositoriesArns(awsNotificationMsg);
        executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    log.info("WEBHOOK arrived. Type = 'AWS', ARNs = '{}'", reposArns);
                    Set<String> notFoundArns = new HashSet<>();
                    // notFoundArns is filled as a side effect of this call, so it is read only
                    // after it returns.
                    Collection<GitManager> repositories = new ArrayList<>(getRepositoriesByArns(reposArns, notFoundArns));
                    notifyAboutNotFoundArns(notFoundArns);
                    if (repositories.isEmpty()) {
                        if (unmatchingWebhooksShouldBeIgnored(webHook)) {
                            return;
                        }
                        reindexQueueManager.putToQueueReindex(
                                null,
                                multipleGitRepositoryManager.getAggregatedGitManagerList().stream()
                                        .filter(manager -> manager.getIntegrationType() == IntegrationType.AWS)
                                        .map(GitManager::getId)
                                        .collect(Collectors.toList()),
                                ReindexSource.WEB_HOOK,
                                22
                        );
                    } else {
                        putToReindexQueueWithSleep(repositories, webHook, repositoryStatusManager, reindexQueueManager);
                    }
                } catch (Throwable ex) {
                    log.error("Error while calling start reindex webhook", ex);
                }
            }

            // Seeds notFoundArns with every ARN and removes each one a sub manager claims, leaving
            // only the unknown ones. Example: ARNs [A, B] with one sub manager whose external id
            // is A gives that manager, and notFoundArns becomes {B}. An empty list returns at
            // once, with no warnings.
            private Collection<SubGitManager> getRepositoriesByArns(final List<String> arns, Set<String> notFoundArns) {
                if (arns.isEmpty()) {
                    return Collections.emptyList();
                }
                notFoundArns.addAll(arns);
                // Scans getGitManagerList() through SubManagersCollector, not the top-level list
                // used for URL matching.
                Collection<GitManager> allManagers = multipleGitRepositoryManager.getGitManagerList();
                SubManagersCollector getSubManagersByExternalId = new SubManagersCollector(subGitManager -> {
                    String repositoryArn = subGitManager.getExternalRepositoryId();
                    if (arns.contains(repositoryArn)) {
                        notFoundArns.remove(repositoryArn);
                        return true;
                    }

                    return false;
                });
                getSubManagersByExternalId.visit(allManagers);
                return getSubManagersByExternalId.getResult();
            }

            private void notifyAboutNotFoundArns(Set<String> notFoundArns) {
                for (String notFoundArn : notFoundArns) {
                    log.warn(String.format("SNS notification from an unknown AWS CodeCommit repository (arn = %s) has been received and ignored. " +
                                    "It's worthwhile to remove the Git add-on webhook subscription. UnsubscribeURL = %s.",
                            notFoundArn, unsubscribeUrl));
                }
            }
        });
    }

    /**
     * Returns one ARN per record, in record order. A null message or null or empty records give an
     * empty list, which sends reindexAws to its fallback.
     */
    private List<String> grabRepositoriesArns(AWSCodeCommitSnsNotificationRepositoryInfo.AwsMessage awsNotification) {
        if (awsNotification != null) {
            if (awsNotification.records != null) {
                if (!awsNotification.records.isEmpty()) {
                    return awsNotification.records.stream()
                            .map(AWSCodeCommitSnsNotificationRepositoryInfo.AwsRecord::getRepositoryARN)
                            .collect(Collectors.toList());
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Used by both webhook paths. When the setting is on it logs a warning and returns true, and
     * the caller then drops the hook instead of widening the reindex.
     */
    private boolean unmatchingWebhooksShouldBeIgnored(WebHook webHook) {
        if (webHook.isIgnoreUnmatchingWebhooks()) {
            log.warn("WEBHOOK requested the 'Reindex all', ignored!");
            return true;
        }
        return false;
    }
}
