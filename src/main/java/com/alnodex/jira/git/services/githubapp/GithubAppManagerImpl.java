/*
 * Receives GitHub App webhook deliveries and applies installation events to the plugin's
 * repository integrations. It also exposes lookup and deletion of pending app registrations stored
 * through GithubAppDao. processWebhookEvent hands each delivery to a bounded background executor.
 * That task resolves the target as an existing aggregated manager whose app secret matches, or as
 * a pending registration. It then verifies the signature with the decrypted webhook secret, parses
 * the payload and routes installation events to doAction. A pending registration becomes a new
 * integration on its "created" event and is then deleted from the DAO; existing integrations get
 * their installation id, suspension flag or sub-repositories updated, or are reindexed.
 */
package com.alnodex.jira.git.services.githubapp;

import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.exceptions.external.NoSuchGithubAppException;
import com.alnodex.jira.git.exceptions.internal.InternalGitPluginErrorException;
import com.alnodex.jira.git.exceptions.repository.InvalidProjectMappingException;
import com.alnodex.jira.git.exceptions.repository.InvalidRefSpecException;
import com.alnodex.jira.git.rest.repository.ProjectMappingData;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RefSpecProperties;
import com.alnodex.jira.git.services.gitmanager.visitors.SubManagersCollector;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.WebHookUtil;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.alnodex.jira.git.utils.concurrent.JiraAdaptedThreadFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service which keeps GithubApp creating data in the database.
 */
public class GithubAppManagerImpl implements GithubAppManager {

    /**
     * Shared by every webhook task for both tree parsing and typed mapping of the stored JSON
     * settings.
     */
    private static final ObjectMapper om = new ObjectMapper();
    private final static Logger log = LoggerFactory.getLogger(GithubAppManagerImpl.class);

    private final GithubAppDao githubAppDao;
    private final MultipleGitRepositoryManager gitRepositoryManager;
    /**
     * Runs webhook processing off the caller's thread, so processWebhookEvent returns before any
     * database or repository work happens.
     */
    private final ThreadPoolExecutor executorService;
    private final ReindexQueueManager reindexQueueManager;

    public GithubAppManagerImpl(GithubAppDao githubAppDao, MultipleGitRepositoryManager gitRepositoryManager,
                                ExecutorManager executorManager, ReindexQueueManager reindexQueueManager) {
        this.githubAppDao = githubAppDao;
        this.gitRepositoryManager = gitRepositoryManager;
        // ThreadPoolExecutor only grows past its single core thread once the 1000-slot queue is
        // full. Deliveries therefore run one at a time until 1000 are waiting. When the queue is
        // full and all 5 threads are busy, AbortPolicy makes execute throw
        // RejectedExecutionException back to the caller of processWebhookEvent.
        this.executorService = executorManager.register("GithubAppWebhookExecutor",
                new ThreadPoolExecutor(1, 5,
                        1, TimeUnit.HOURS,
                        new ArrayBlockingQueue<>(1000),
                        new ThreadFactoryBuilder()
                                .setNameFormat("alnodex-gitplugin-githubapp-webhook:thread - %d")
                                .setThreadFactory(new JiraAdaptedThreadFactory())
                                .setDaemon(true).build(),
                        new ThreadPoolExecutor.AbortPolicy())
        );
        this.reindexQueueManager = reindexQueueManager;
    }

    @Override
    public GithubAppProperties getGithubAppPropertiesByAppId(long appId) {
        // Returns whatever the DAO returns for the id, with no existence check, unlike the delete
        // method below.
        return githubAppDao.githubAppPropsByAppId(appId);
    }

    @Override
    public void deleteGithubAppPropertiesByAppId(long appId) {
        // The lookup is done first so that an unknown id is reported as NoSuchGithubAppException
        // instead of reaching deleteByAppId.
        GithubAppProperties ghapp = githubAppDao.githubAppPropsByAppId(appId);
        if (ghapp == null) {
            throw new NoSuchGithubAppException(appId);
        }

        githubAppDao.deleteByAppId(appId);
    }

    @Override
    public void processWebhookEvent(String event, String appSecret, String payload, String signature) {
        // Everything inside this lambda runs later on the executor, so its exceptions never reach
        // the webhook caller.
        executorService.execute(() -> {
            // Picks the first aggregated manager whose stored GitHub App secret equals the secret
            // in the request, or null when none matches.
            AggregatedGitManager gitManager = gitRepositoryManager
                    .getAggregatedGitManager(GitManager::getGithubAppSecret, Predicate.isEqual(appSecret))
                    .findFirst().orElse(null);

            // A delivery may match an existing integration, a pending registration, both, or
            // neither; the pending properties are looked up even when a manager was found.
            GithubAppProperties appProps = friendFoeCheck(appSecret, payload, gitManager);
            // With neither target known there is no webhook secret to verify against, so the
            // delivery is dropped after the warning logged by friendFoeCheck.
            if (appProps == null && gitManager == null) {
                return;
            }

            // An existing integration's secret wins over a pending registration's. The ternary
            // cannot dereference a null appProps here, because the check above guarantees at least
            // one of the two is non-null.
            String encryptedSecret = (gitManager != null) ? gitManager.getGithubAppWebhookSecret() : appProps.getWebhookSecret();
            String secret = new EncryptedString(encryptedSecret).decrypt();

            // ping events are accepted without signature verification
            if (!"ping".equals(event) && !WebHookUtil.checkGithubSignature(secret, payload, signature)) {
                // Non-ping deliveries whose signature does not match the decrypted secret stop
                // here, before the payload is even parsed.
                log.info("Can't verify webhook signature. It is ignored");
                return;
            }

            try {
                // Only JSON parse failures are caught here; failures during processing are caught
                // inside processEvent.
                processEvent(appSecret, event, om.readTree(payload), appProps, gitManager);
            } catch (IOException e) {
                log.error("Can't parse webhook payload.", e);
            }
        });
    }

    private GithubAppProperties friendFoeCheck(String appSecret, String payload, AggregatedGitManager gitManager) {
        // Returns the pending registration for this secret; the warning below fires only when
        // neither a pending registration nor an existing integration is known.
        GithubAppProperties appProps = githubAppDao.getGhAppPropsByAppSecret(appSecret);
        if (appProps == null && gitManager == null) {
            String installationUrl = "'N/A url'";
            try {
                // Best effort: if the payload has no installation.html_url or is not JSON, the
                // exception is swallowed and the placeholder text is logged instead.
                installationUrl = om.readTree(payload).get("installation").get("html_url").asText();
            } catch (Exception ignore) {
            }
            log.warn("It's detected unknown GitHub Application which is configured for the current Jira instance. It " +
                    "has at least one installation and it produces events on webhook endpoint. One of such events has " +
                    "arrived right now. The installation is accessible at {}", installationUrl);
        }
        return appProps;
    }

    private void processEvent(String appSecret, String event, JsonNode json, GithubAppProperties appProps, AggregatedGitManager gitManager) {
        try {
            // Event types other than ping, installation and installation_repositories are accepted
            // and silently ignored.
            switch (event) {
                case "ping":
                    log.info("GitHub App PING event: {}", json.get("zen").asText());
                    break;
                case "installation":
                case "installation_repositories":
                    // Both installation event types share one handler that branches on the
                    // payload's "action" field.
                    doAction(appSecret, json, appProps, gitManager);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Catching Throwable turns the NoSuchGithubAppException and
            // InternalGitPluginErrorException thrown by the action handlers into log entries, so
            // one bad delivery cannot kill the executor thread.
            log.error("Something went wrong with GitHub App webhook processing", e);
        }
    }

    private void doAction(String appSecret, JsonNode json, GithubAppProperties appProps, AggregatedGitManager gitManager) {
        // Every branch except "created" needs an existing integration and throws
        // NoSuchGithubAppException when gitManager is null.
        String action = json.get("action").asText();

        JsonNode installation = json.get("installation");

        switch (action) {
            case "created":
                // "created" is the only action that can work from a pending registration alone.
                ghAppInstalled(appProps, gitManager, installation);
                break;
            case "added":
                if (null == gitManager) {
                    throw new NoSuchGithubAppException(appSecret);
                }

                // Repositories added to the installation are not created here; a webhook-sourced
                // reindex of the whole integration is queued instead.
                reindex(gitManager);
                break;
            case "removed":
                if (null == gitManager) {
                    throw new NoSuchGithubAppException(appSecret);
                }

                removeRepositories(gitManager, json.get("repositories_removed"));
                break;
            case "suspend":
                // The suspension flag is set only when installation.suspended_by.type is "bot"
                // (case-insensitive); suspensions by any other type fall through with no change.
                if ("bot".equalsIgnoreCase(installation.get("suspended_by").get("type").asText())) {
                    if (null == gitManager) {
                        throw new NoSuchGithubAppException(appSecret);
                    }

                    gitRepositoryManager.updateGithubAppInstallationSuspended(gitManager, true);
                }
                break;
            case "unsuspend":
                // Unsuspend is applied only when the sender's type is "bot". The flag is cleared
                // even if the payload still names a suspender, which is only logged.
                if ("bot".equalsIgnoreCase(json.get("sender").get("type").asText())) {
                    JsonNode suspendedBy = installation.get("suspended_by");
                    // isNull is true for an explicit JSON null, the case where nothing is reported
                    // as still suspending the installation.
                    if (!suspendedBy.isNull()) {
                        // the installation is still reported as suspended by someone
                        String appHtmlUrl = json.get("sender").get("html_url").asText();
                        log.warn("The installation of GitHub App {} still is suspended by {}.", appHtmlUrl, suspendedBy.get("login").asText());
                    }
                    if (null == gitManager) {
                        throw new NoSuchGithubAppException(appSecret);
                    }

                    gitRepositoryManager.updateGithubAppInstallationSuspended(gitManager, false);
                }
                break;
            case "deleted":
                if (null == gitManager) {
                    throw new NoSuchGithubAppException(appSecret);
                }

                // Uninstalling keeps the integration but clears its installation id.
                ghAppUninstalled(gitManager);
                break;
            default:
                // Unknown actions are logged and otherwise ignored.
                log.error("Unimplemented case for GitHub App action: {}", action);
        }
    }

    /**
     * Sub repositories deletion
     */
    private void removeRepositories(AggregatedGitManager integration, JsonNode repositories) {
        List<String> toDeleteByExternalIds = new ArrayList<>();
        // GitHub numeric ids are turned into decimal strings so they can be compared with
        // getExternalRepositoryId; for example an id of 123 becomes "123".
        repositories.getElements().forEachRemaining(repo -> {
            String externalId = String.valueOf(repo.get("id").asLong());
            toDeleteByExternalIds.add(externalId);
        });
        // The collector gathers only sub-managers whose external id appears in the removed list;
        // contains is a linear scan per sub-manager.
        SubManagersCollector toDeleteCollector = new SubManagersCollector(subGitManager -> {
            String externalId = subGitManager.getExternalRepositoryId();
            return toDeleteByExternalIds.contains(externalId);
        });
        toDeleteCollector.visit(integration.getRepositories());
        // Each matching sub-repository is removed by its internal id, not its external one.
        toDeleteCollector.getResult().forEach(repo -> gitRepositoryManager.removeRepository(repo.getId(), true));
    }

    private void reindex(AggregatedGitManager manager) {
        reindexQueueManager.putToQueue(manager.getId(), 1, 0, ReindexSource.WEB_HOOK, 0L, 22);
    }

    private void ghAppUninstalled(AggregatedGitManager gitManager) {
        // A null installation id marks the integration as no longer installed.
        gitRepositoryManager.updateGithubAppInstallationId(gitManager, null);
    }

    private void ghAppInstalled(GithubAppProperties appProps, AggregatedGitManager gitManager, JsonNode installation) {
        // The installation id is read as an int and passed on as either the new integration's id
        // or the updated one.
        int installationId = installation.get("id").asInt();

        if (appProps != null) {
            // Pending GH App registration: create a new integration from it.
            addIntegrationByAppInstallation(appProps, installationId);
        } else {
            // Existing integration: update its installation id.
            if (gitManager == null) {
                // Unreachable from processWebhookEvent, which returns early when both targets are
                // null.
                throw new InternalGitPluginErrorException("Developer error: either appProps or gitManager has to be non-null.");
            }

            gitRepositoryManager.updateGithubAppInstallationId(gitManager, installationId);
        }

    }

    private void addIntegrationByAppInstallation(GithubAppProperties appProps, int installationId) {
        // All connection and credential fields come from the pending registration, and the PEM,
        // client secret and webhook secret are wrapped in EncryptedString.
        ExternalServiceFactory.ExternalServiceProperties properties = new ExternalServiceFactory.ExternalServiceProperties(
                appProps.getType(),
                appProps.getHostUrl(),
                appProps.getAppId(),
                appProps.getSecret(),
                new EncryptedString(appProps.getPem()),
                appProps.getAppName(),
                appProps.getAppHtmlUrl(),
                installationId,
                false,
                appProps.getOrganizationName(),
                appProps.getAppSlug(),
                appProps.getClientId(),
                new EncryptedString(appProps.getClientSecret()),
                new EncryptedString(appProps.getWebhookSecret()),
                null, null, null, null, null, appProps.getApiFilter(),
                null, null, null, null

        );

        // Project mapping and ref specs are parsed from JSON stored with the registration. A parse
        // failure throws, which leaves the pending row in place.
        gitRepositoryManager.addAggregatedManager(
                properties,
                parseProjectsMapping(appProps.getProjectMappingJson()),
                parseRefSpecs(appProps.getRefSpecJson())
        );
        // The pending registration is deleted only after the integration was added, so a failed
        // add does not lose the registration data.
        githubAppDao.deleteByAppId(appProps.getAppId());
    }

    private ProjectMappingData parseProjectsMapping(String projectMappingJson) {
        try {
            ProjectMappingData mappings = om.readValue(projectMappingJson, ProjectMappingData.class);

            // A global mapping, or one with no project ids, is normalised to an empty id array.
            if (mappings.getProjectsIds() == null || mappings.isGlobal()) {
                mappings.setProjectsIds(new Long[0]);
            }

            return mappings;
        } catch (IOException e) {
            // Any JSON read failure is reported as an invalid mapping with an empty detail list,
            // dropping the IOException.
            throw new InvalidProjectMappingException(Collections.emptyList());
        }
    }

    private RefSpecProperties parseRefSpecs(String refSpecJson) {
        try {
            return om.readValue(refSpecJson, RefSpecProperties.class);
        } catch (IOException e) {
            // Same handling as for project mappings: read errors become InvalidRefSpecException
            // with no details.
            throw new InvalidRefSpecException(Collections.emptyList());
        }
    }

}
