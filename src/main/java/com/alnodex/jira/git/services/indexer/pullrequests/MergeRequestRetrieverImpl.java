/*
 * Keeps the stored merge/pull requests of one repository in step with the Git server's API, along
 * with their commit lists and their object registrations. updateMergeRequests is the entry point:
 * it reads per-repository timestamps from the repository params table and runs either a full pass
 * or an incremental pass. A full pass compares every stored row with the complete list from the
 * server. An incremental pass fetches only requests changed since a back-dated time, and falls
 * back to a full pass when the API cannot filter by time. Both passes create or update rows, sync
 * commits, and fire script and automation triggers through the same helpers. Both also share a
 * bounded tolerance for database errors through safeRunIgnoreDBEx.
 */
package com.alnodex.jira.git.services.indexer.pullrequests;

import com.alnodex.jira.git.ao.dao.MergeRequestDao;
import com.alnodex.jira.git.ao.dao.ObjectRegistrationDao;
import com.alnodex.jira.git.ao.dao.ObjectRegistrationDaoImpl;
import com.alnodex.jira.git.ao.dao.RepositoryParamsDao;
import com.alnodex.jira.git.ao.model.MergeRequestCommitEntity;
import com.alnodex.jira.git.ao.model.MergeRequestEntity;
import com.alnodex.jira.git.ao.model.ObjectRegistration;
import com.alnodex.jira.git.exceptions.MergeRequestsNotEnabledException;
import com.alnodex.jira.git.services.automation.AutomationTriggersHive;
import com.alnodex.jira.git.services.automation.AutomationTriggersHiveFactory;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.scripting.ScriptTriggersHive;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merge and pull requests indexer (interacting with external API).
 */
public class MergeRequestRetrieverImpl implements MergeRequestRetriever {

    /**
     * Time intervals are in milliseconds: 24 * 3600 * 1000 = 86,400,000, which is small enough to
     * compute in int arithmetic.
     */
    private static final long FULL_MERGE_REINDEX_INTERVAL = 24 * 3600 * 1000; // 24 hours
    /**
     * This is 172,800,000 ms. The incremental pass asks for changes since the last reindex minus
     * this gap, so updates near the previous run are fetched again.
     */
    private static final long SINCE_MERGE_REQUEST_GAP = 48 * 3600 * 1000; // 48 hours
    /**
     * This limit applies to one pass, full or incremental. Past it, safeRunIgnoreDBEx rethrows
     * instead of skipping.
     */
    private static final int MAX_DATABASE_EXCEPTIONS = 20;
    
    /**
     * Keys used for 'repository_params' table.
     */
    private static final String MERGE_REQUEST_LAST_REINDEX_TIME = "MERGE_REQUEST_LAST_REINDEX_TIME";
    private static final String MERGE_REQUEST_LAST_FULL_REINDEX_TIME = "MERGE_REQUEST_LAST_FULL_REINDEX_TIME";
    /**
     * Holds "1" once a pass has completed for the repository. While it is unset or zero, no script
     * or automation triggers fire, so the first import of existing requests stays silent.
     */
    private static final String MERGE_REQUEST_INSTALLED = "MERGE_REQUEST_INSTALLED";

    /**
     * Both converters write the same key set, so the old and new JSON handed to scripts can be
     * compared key by key.
     */
    private static final String JSON_DATA_REQUEST_ID = "requestId";
    private static final String JSON_DATA_REQUEST_STATE = "requestState";
    private static final String JSON_DATA_TITLE = "title";
    private static final String JSON_DATA_DESCRIPTION = "description";
    private static final String JSON_DATA_SOURCE_BRANCH = "sourceBranch";
    private static final String JSON_DATA_TARGET_BRANCH = "targetBranch";
    private static final String JSON_DATA_INDEXER_OLD_REPO_ID = "repoId"; // old format
    private static final String JSON_DATA_INDEXER_REPO_ID = "repositoryId"; // new format
    private static final String JSON_DATA_URL = "url";
    
    private static final Logger log = LoggerFactory.getLogger(MergeRequestRetrieverImpl.class);

    /**
     * These collaborators come in through the constructor, and the class keeps no other mutable
     * state between calls.
     */
    private final MergeRequestDao mergeRequestDao;
    private final RepositoryParamsDao repositoryParamsDao;
    private final ObjectRegistrationDao objectRegistrationDao;
    private final ScriptTriggersHive scriptTriggersHive;
    private final AutomationTriggersHiveFactory automationTriggersHiveFactory;
    private final GlobalSettingsManager globalSettingsManager;

    public MergeRequestRetrieverImpl(MergeRequestDao mergeRequestDao, RepositoryParamsDao repositoryParamsDao,
                                     ObjectRegistrationDao objectRegistrationDao, ScriptTriggersHive scriptTriggersHive,
                                     AutomationTriggersHiveFactory automationTriggersHiveFactory,
                                     GlobalSettingsManager globalSettingsManager) {
        
        this.mergeRequestDao = mergeRequestDao;
        this.repositoryParamsDao = repositoryParamsDao;
        this.objectRegistrationDao = objectRegistrationDao;
        this.scriptTriggersHive = scriptTriggersHive;
        this.automationTriggersHiveFactory = automationTriggersHiveFactory;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public void updateMergeRequests(SingleGitManager singleGitManager) {
        // Only an explicit FALSE stops indexing here, so a null setting lets the pass run.
        // updateMergeRequestCommits is stricter and requires TRUE.
        if (Boolean.FALSE.equals(globalSettingsManager.getIndexingMergeRequestsAPI())) {
            return;
        }

        // A repository with no external API, or whose API gives no grouping key, is not indexed.
        if (singleGitManager.isExternalRepoApiSupported() == null 
                || singleGitManager.isExternalRepoApiSupported().transformToGroupingKey() == null) {
            return;
        }

        int repoId = singleGitManager.getId();
        // Both timestamps default to 0 when absent, so the first run always takes the full path.
        long lastReindexTime = repositoryParamsDao.getLongValueWithDefault(repoId, MERGE_REQUEST_LAST_REINDEX_TIME, 0);
        long lastFullReindexTime = repositoryParamsDao.getLongValueWithDefault(repoId, MERGE_REQUEST_LAST_FULL_REINDEX_TIME, 0);
        long currentTime = System.currentTimeMillis();

        RepoApi repoApi = singleGitManager.getExternalRepoApi();
        AutomationTriggersHive automationTriggersHive = automationTriggersHiveFactory.getService();
        int mrInstalled = repositoryParamsDao.getIntValueWithDefault(repoId, MERGE_REQUEST_INSTALLED, 0);
        // This reads the installed flag before the pass, so the pass that first sets it still runs
        // without triggers.
        boolean triggerScripts = mrInstalled > 0;

        try {
            // The full-reindex time is stored only after a completed full pass. If that pass
            // throws, the next run tries a full pass again.
            if (isFullUpdateRequired(lastFullReindexTime, currentTime)) {
                updateMergeRequestsFull(singleGitManager, repoApi, automationTriggersHive, currentTime, triggerScripts);
                repositoryParamsDao.setValue(repoId, MERGE_REQUEST_LAST_FULL_REINDEX_TIME, Long.toString(currentTime));
            } else {
                // For example, lastReindexTime = 1,000,000,000 gives 827,200,000. A value of 0 or
                // any value up to the gap is used unchanged, so nothing goes negative.
                Date useUpdateTime = new Date(lastReindexTime > SINCE_MERGE_REQUEST_GAP ? 
                                              lastReindexTime - SINCE_MERGE_REQUEST_GAP : lastReindexTime);
                // When this pass falls back to a full update, MERGE_REQUEST_LAST_FULL_REINDEX_TIME
                // is not advanced.
                updateMergeRequestsSince(singleGitManager, repoApi, automationTriggersHive, currentTime, useUpdateTime, triggerScripts);
            }

            // These writes sit inside the try block, so a MergeRequestsNotEnabledException leaves
            // both timestamps and the installed flag unchanged.
            repositoryParamsDao.setValue(repoId, MERGE_REQUEST_LAST_REINDEX_TIME, Long.toString(currentTime));
            if (mrInstalled <= 0) {
                repositoryParamsDao.setValue(repoId, MERGE_REQUEST_INSTALLED, "1");
            }
        } catch (MergeRequestsNotEnabledException ex) {
            log.warn("Unable to retrieve merge/pull requests for repository {} because they aren't enabled on the Git server",
                    LogUtils.getStdRepoLogString(singleGitManager));
        }
    }

    /**
     * For example, lastReindexTime = 0 is always due. A value of 1,000 becomes due once
     * currentTime exceeds 86,401,000.
     */
    private boolean isFullUpdateRequired(long lastReindexTime, long currentTime) {
        return lastReindexTime + FULL_MERGE_REINDEX_INTERVAL < currentTime;
    }

    @VisibleForTesting
    void updateMergeRequestsFull(SingleGitManager singleGitManager, RepoApi repoApi, AutomationTriggersHive automationTriggersHive,
            long currentTime, boolean triggerScripts) {
        long startTime = System.currentTimeMillis();
        
        // This keys the server's list by external ID. When two entries share an ID, the first one
        // is kept.
        Map<String, MergeRequest> receivedRequests = repoApi.getMergeRequests().stream()
                .collect(Collectors.toMap(MergeRequest::getId, x -> x, (x1, x2) ->  x1));
        log.debug("Received merge request full list: {} items ({} ms)", receivedRequests.size(), System.currentTimeMillis() - startTime);
                
        // A one-element array lets the lambdas increment the counter. The same counter covers both
        // the update loop and the create loop, so together they tolerate at most 20 skipped
        // database errors.
        int[] exCounter = new int[]{ 0 };

        mergeRequestDao.streamByRepoId(singleGitManager.getId(), item -> {
            MergeRequestEntity entity = (MergeRequestEntity) item;
            // A null result means the server no longer returns this stored request.
            MergeRequest mergeRequest = receivedRequests.get(entity.getExternalId());
            if (!safeRunIgnoreDBEx(exCounter, singleGitManager, mergeRequest, () -> {
                        if (mergeRequest != null) {
                            if (hasDifference(entity, mergeRequest)) {
                                // The streamed entity is kept unchanged and passed on as the
                                // previous state. The row is fetched again by ID to get the
                                // instance that the DAO update writes to.
                                MergeRequestEntity editableEntity = mergeRequestDao.get(entity.getID());
                                updateMergeRequest(singleGitManager, editableEntity, entity, mergeRequest, currentTime,
                                        triggerScripts, repoApi, automationTriggersHive);
                            } else {
                                // When nothing changed, registrations are still refreshed, so
                                // triggers can run for requests whose script or automation window
                                // now covers them.
                                updateObjectRegistrations(singleGitManager, entity, mergeRequest, currentTime, triggerScripts,
                                        automationTriggersHive);
                            }
                            // Removing a matched request leaves only unseen requests in the map
                            // for the create loop below.
                            receivedRequests.remove(entity.getExternalId());
                        } else if (!Boolean.TRUE.equals(entity.isRemoved())) {
                            // API no longer returns this MR - mark it as 'removed'
                            mergeRequestDao.delete(entity.getID(), currentTime);
                            // The no-op callback means no trigger fires for the deletion.
                            objectRegistrationDao.doDelete(singleGitManager.getId(), entity.getExternalId(), updateState -> {});
                        }
                    }
            )) {
                // A request whose database work failed is also dropped from the map. Otherwise the
                // create loop would try to insert a duplicate row for it.
                receivedRequests.remove(entity.getExternalId());
            }
        });

        for (MergeRequest mergeRequest : receivedRequests.values()) {
            if (!safeRunIgnoreDBEx(exCounter, singleGitManager, mergeRequest, () ->
                        createMergeRequest(singleGitManager, mergeRequest, currentTime, triggerScripts, repoApi, automationTriggersHive)
                    )) {
                // Removes whatever a failed create may have left, such as a row without its
                // commits.
                mergeRequestDao.removeByRepoIdAndExternalId(singleGitManager.getId(), mergeRequest.getId());
            }
        }
    }
    
    @VisibleForTesting
    void updateMergeRequestsSince(SingleGitManager singleGitManager, RepoApi repoApi, AutomationTriggersHive automationTriggersHive,
            long currentTime, Date lastUpdate, boolean triggerScripts) {
        try {
            long startTime = System.currentTimeMillis();
            // An API that cannot filter by time throws UnsupportedOperationException, which the
            // catch below turns into a full pass.
            Collection<MergeRequest> receivedRequests = repoApi.getMergeRequestsUpdatedSince(lastUpdate);
            log.debug("Received merge request updates list: {} items ({} ms)", receivedRequests.size(), System.currentTimeMillis() - startTime);

            int[] exCounter = new int[]{ 0 };

            for (MergeRequest mergeRequest : receivedRequests) {
                // The result is ignored because a skipped request has nothing to undo. An
                // unchanged stored request is left alone here, with no registration refresh,
                // unlike the full pass.
                safeRunIgnoreDBEx(exCounter, singleGitManager, mergeRequest, () -> {
                        MergeRequestEntity entity = mergeRequestDao.getByRepoIdAndExternalId(singleGitManager.getId(), 
                                mergeRequest.getId());
                        if (entity != null) {
                            if (hasDifference(entity, mergeRequest)) {
                                updateMergeRequest(singleGitManager, mergeRequestDao.get(entity.getID()), entity, mergeRequest,
                                        currentTime, triggerScripts, repoApi, automationTriggersHive);
                            }
                        } else {
                            createMergeRequest(singleGitManager, mergeRequest, currentTime, triggerScripts, repoApi, 
                                    automationTriggersHive);
                        }
                    }
                );
            }
        } catch (UnsupportedOperationException ex) {
            // Not supported by API - need to do full update
            updateMergeRequestsFull(singleGitManager, repoApi, automationTriggersHive, currentTime, triggerScripts);
        }
    }

    private void createMergeRequest(SingleGitManager singleGitManager, MergeRequest mergeRequest, long currentTime, 
            boolean triggerScripts, RepoApi repoApi, AutomationTriggersHive automationTriggersHive) {
        // A request without an ID cannot be matched on later passes, so it is logged and not
        // stored.
        if (StringUtils.isNotEmpty(mergeRequest.getId())) {
            mergeRequestDao.create(singleGitManager.getId(), mergeRequest, currentTime);
            updateMergeRequestCommits(repoApi, singleGitManager.getId(), mergeRequest.getId());
            
            // Triggers fire only for requests created after the repository's init date, and a null
            // init date admits all of them. updateObjectRegistrations then checks the last-update
            // time against the same date.
            boolean afterInitDate = singleGitManager.getInitDate() == null 
                    || singleGitManager.getInitDate().getTime() < mergeRequest.getCreationTime();
            // A null previous entity means scripts receive null as the old JSON.
            updateObjectRegistrations(singleGitManager, null, mergeRequest, currentTime, triggerScripts && afterInitDate, 
                    automationTriggersHive);
        } else {
            log.warn("Received merge/pull request has no ID. Unable to index it. RepoId = {}, title = '{}', baseBranch = {}, compareBranch = {}",
                    singleGitManager.getId(), mergeRequest.getTitle(), mergeRequest.getBaseBranch(), mergeRequest.getCompareBranch());
        }
    }

    // The scripts receive the previous state: oldEntity is the row as read before the update of entity.
    private void updateMergeRequest(SingleGitManager singleGitManager, MergeRequestEntity entity, MergeRequestEntity oldEntity,
                                    MergeRequest mergeRequest, long currentTime, boolean triggerScripts, RepoApi repoApi,
                                    AutomationTriggersHive automationTriggersHive) {
        // The row is written first, then commits, then registrations. The script callbacks compare
        // against oldEntity, not against the freshly updated row.
        mergeRequestDao.update(entity, mergeRequest, currentTime);
        updateMergeRequestCommits(repoApi, singleGitManager.getId(), mergeRequest.getId());
        updateObjectRegistrations(singleGitManager, oldEntity, mergeRequest, currentTime, triggerScripts, automationTriggersHive);
    }
    
    private void updateObjectRegistrations(SingleGitManager singleGitManager, MergeRequestEntity entity, MergeRequest mergeRequest, 
                    long currentTime, boolean triggerScripts, AutomationTriggersHive automationTriggersHive) {
        if (triggerScripts) {
            // A request last updated at or before the init date gets no registration and no
            // trigger.
            boolean afterInitDate = singleGitManager.getInitDate() == null 
                    || singleGitManager.getInitDate().getTime() < mergeRequest.getLastUpdateTime();
            if (!afterInitDate) {
                return;
            }
            
            // This backdates the script timestamp by the automation max age. For example, a
            // timestamp of 1,000,000,000 ms with a 3,600 s max age gives 996,400,000, so a request
            // updated at 997,000,000 goes to the scripts.
            long scriptCorrectedTime = scriptTriggersHive.getMergeRequestScriptTimestamp() 
                    - globalSettingsManager.getAutomationMaxAgeCommitInSec() * 1000L;
            JSONObject pullreqJson = convertMRtoJson(singleGitManager, mergeRequest);
            // The hash of the current JSON is what doUpdate stores for the request, alongside
            // currentTime.
            String mrHash = ObjectRegistrationDaoImpl.getPullRequestData(pullreqJson.toString());

            if (scriptCorrectedTime < mergeRequest.getLastUpdateTime()) {
                objectRegistrationDao.doUpdate(singleGitManager.getId(), mergeRequest.getId(), 
                    mrHash, currentTime, updateState -> {
                    try {
                        // Script and automation failures are caught and logged inside the
                        // callbacks, so they never reach safeRunIgnoreDBEx or stop the pass.
                        JSONObject oldPullreqJson = entity == null ? null : convertMREntityToJson(singleGitManager, entity);
                        scriptTriggersHive.processMergeRequest(oldPullreqJson, pullreqJson, singleGitManager,
                                getMergeRequestTriggerState(updateState));
                    } catch (Exception e) {
                        log.error("Error calling script on merge request state change", e);
                    }
                });
            }

            // Days.daysBetween counts whole days only. For example, a request updated 2.5 days ago
            // counts as 2, which passes when the setting is 3.
            if (automationTriggersHive != null && Days.daysBetween(new DateTime(mergeRequest.getLastUpdateTime()), DateTime.now())
                    .getDays() < globalSettingsManager.getAutomationMaxAgeCommitInDays()) {
                objectRegistrationDao.doUpdate(singleGitManager.getId(), mergeRequest.getId(),
                    mrHash, currentTime, updateState -> {
                    try {
                        automationTriggersHive.processMergeRequest(mergeRequest, singleGitManager,
                                getMergeRequestTriggerState(updateState));
                    } catch (Exception e) {
                        log.error("Error calling automation on merge request state change", e);
                    }
                });
            }
        }
    }
    
    @Nonnull
    private MergeRequestTriggerState getMergeRequestTriggerState(@Nonnull ObjectRegistration.UpdateState updateState) {
        // Only OBJECT_CREATE maps to PULL_REQ_CREATED. Every other update state is reported as
        // PULL_REQ_UPDATED.
        return updateState == ObjectRegistration.UpdateState.OBJECT_CREATE
                ? MergeRequestTriggerState.PULL_REQ_CREATED
                : MergeRequestTriggerState.PULL_REQ_UPDATED;
    }

    /**
     * Compares merge request entity in database and received merge request.
     * @param entity entity in database
     * @param newEntry received entry
     * @return {@code true} in case of differences.
     */
    private boolean hasDifference(@Nonnull MergeRequestEntity entity, @Nonnull MergeRequest newEntry) {
        // Last-update times must match exactly. A stored row flagged as removed always counts as
        // different, so a request the server returns again goes through updateMergeRequest.
        return entity.getLastUpdateTime() != newEntry.getLastUpdateTime()
                || !Objects.equals(entity.getTitle(), newEntry.getTitle())
                || !Objects.equals(entity.getDescription(), newEntry.getDescription())
                || !Objects.equals(entity.getBaseBranch(), newEntry.getBaseBranch())
                || !Objects.equals(entity.getCompareBranch(), newEntry.getCompareBranch())
                || !Objects.equals(entity.getMergeRequestState(), newEntry.getState())
                || !Objects.equals(entity.getIssueWebPanelGroupingKey(), newEntry.getIssueWebPanelGroupingKey().name())
                || !Objects.equals(entity.getUrl(), newEntry.getUrl())
                || Boolean.TRUE.equals(entity.isRemoved());
    }

    @Override
    public void resetMergeRequests(int repoId) {
        // Setting both values to zero makes the next updateMergeRequests run a full pass.
        repositoryParamsDao.setValue(repoId, MERGE_REQUEST_LAST_REINDEX_TIME, "0");
        repositoryParamsDao.setValue(repoId, MERGE_REQUEST_LAST_FULL_REINDEX_TIME, "0");
    }
    
    @Override
    public void removeMergeRequests(int repoId) {
        // Rows and commits are deleted, then the timestamps are reset so the next run rebuilds
        // from the server. The installed flag is kept, so that rebuild runs with triggers enabled.
        mergeRequestDao.removeByRepoId(repoId);
        mergeRequestDao.removeCommitsByRepoId(repoId);
        resetMergeRequests(repoId);
    }

    /**
     * Package protected for tests.
     */
    @VisibleForTesting
    static JSONObject convertMRtoJson(SingleGitManager singleGitManager, MergeRequest request) {
        JSONObject pullRequestJson = new JSONObject();

        putRepoIdToJson(pullRequestJson, singleGitManager.getId());
        // The request ID is stored as given, while the URL is rendered through
        // MergeRequest.renderUrl from the repository and the stored URL.
        pullRequestJson.put(JSON_DATA_REQUEST_ID, request.getId());
        pullRequestJson.put(JSON_DATA_TITLE, request.getTitle());
        pullRequestJson.put(JSON_DATA_DESCRIPTION, request.getDescription());
        // The compare branch is written as the source and the base branch as the target. The
        // entity converter uses the same mapping.
        pullRequestJson.put(JSON_DATA_SOURCE_BRANCH, request.getCompareBranch());
        pullRequestJson.put(JSON_DATA_TARGET_BRANCH, request.getBaseBranch());
        pullRequestJson.put(JSON_DATA_REQUEST_STATE, request.getState());
        pullRequestJson.put(JSON_DATA_URL, MergeRequest.renderUrl(singleGitManager, request.getId(), request.getUrl()));

        return pullRequestJson;
    }

    private static JSONObject convertMREntityToJson(SingleGitManager singleGitManager, MergeRequestEntity entity) {
        // A null entity yields null, which matches how a created request has no previous state.
        if (entity == null) {
            return null;
        }

        JSONObject pullRequestJson = new JSONObject();

        // Here the repository ID comes from the stored row rather than from the manager.
        putRepoIdToJson(pullRequestJson, entity.getRepositoryId());
        pullRequestJson.put(JSON_DATA_REQUEST_ID, entity.getExternalId());
        pullRequestJson.put(JSON_DATA_TITLE, entity.getTitle());
        pullRequestJson.put(JSON_DATA_DESCRIPTION, entity.getDescription());
        pullRequestJson.put(JSON_DATA_SOURCE_BRANCH, entity.getCompareBranch());
        pullRequestJson.put(JSON_DATA_TARGET_BRANCH, entity.getBaseBranch());
        pullRequestJson.put(JSON_DATA_REQUEST_STATE, entity.getMergeRequestState());
        pullRequestJson.put(JSON_DATA_URL, MergeRequest.renderUrl(singleGitManager, entity.getExternalId(), entity.getUrl()));

        return pullRequestJson;
    }

    /**
     * Writes the ID in two forms. For example, repoId 7 gives "7-7" under "repoId" and 7 under
     * "repositoryId".
     */
    private static void putRepoIdToJson(JSONObject pullRequestJson, int repoId) {
        // Old format put string repoId of format "<id>-<id>"
        pullRequestJson.put(JSON_DATA_INDEXER_OLD_REPO_ID, String.format("%d-%d", repoId, repoId));
        // New format puts just id
        pullRequestJson.put(JSON_DATA_INDEXER_REPO_ID, repoId);
    }
    
    /**
     * Returns true when the runnable finishes and false when a tolerated DAO failure skipped it.
     * Any other exception propagates.
     */
    private boolean safeRunIgnoreDBEx(int[] counter, SingleGitManager singleGitManager, MergeRequest mergeRequest, 
            Runnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (UndeclaredThrowableException ex) {
            // An error counts as a DAO failure only when the class name of the second stack frame
            // equals the MergeRequestDao interface name. The counter is incremented only in that
            // case, so with the counter at 20 the next match makes it 21, which is rethrown.
            StackTraceElement[] exStack = ex.getStackTrace();
            // Ignore a limited number of exceptions thrown from the DAO layer
            if (exStack.length > 1 && MergeRequestDao.class.getName().equals(exStack[1].getClassName()) 
                    && ++counter[0] <= MAX_DATABASE_EXCEPTIONS) {
                log.error("Error #{} saving merge request ID: '{}' from repository {}. Ignoring the exception and skipping this merge request.", 
                        counter[0], mergeRequest == null ? null : mergeRequest.getId(), LogUtils.getStdRepoLogString(singleGitManager), ex);
                return false;
            } else {
                throw ex;
            }
                        
        }
    }
    
    private void updateMergeRequestCommits(RepoApi repoApi, int repoId, String externalId) {
        // Commits are synced only when both settings are exactly TRUE, so a null setting skips
        // them.
        if (!Boolean.TRUE.equals(globalSettingsManager.getIndexingMergeRequestsAPI()) || 
                !Boolean.TRUE.equals(globalSettingsManager.getIndexingMergeRequestsCommits())) {
            return;
        }
        
        Collection<MergeRequestCommitEntity> obsoleteCommitsDb = new ArrayList<>();
        // Duplicate revisions from the API collapse in the set, so each revision is created at
        // most once.
        Set<String> commitIdsApi = new HashSet<>(repoApi.getMergeRequestCommits(externalId));
        // Revisions already stored are removed from the set, and stored revisions the API no
        // longer lists are collected. For example, API {a, b, c} against stored {b, d} deletes d
        // and creates a and c.
        mergeRequestDao.streamCommitsByRepoIdAndExternalId(repoId, externalId, item -> {
            MergeRequestCommitEntity commitEntity = (MergeRequestCommitEntity) item;
            if (commitIdsApi.contains(commitEntity.getRevision())) {
                commitIdsApi.remove(commitEntity.getRevision());
            } else {
                obsoleteCommitsDb.add(commitEntity);
            }
        });
        
        // Deletions run after the stream ends, not inside the stream callback.
        mergeRequestDao.removeCommits(obsoleteCommitsDb);
        commitIdsApi.forEach(commitId ->
            mergeRequestDao.createCommit(repoId, externalId, commitId)
        );
    }

}
