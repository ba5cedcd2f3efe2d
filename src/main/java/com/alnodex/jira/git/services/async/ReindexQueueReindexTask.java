/*
 * Reindexes the single repository id held by this queue item, choosing the work by the kind of git
 * manager found. doRun looks the manager up, loading it through the cluster-node manager when it
 * is not present, removes disabled repositories from the queue, activates the rest and dispatches
 * to a visit overload through accept. Single and sub managers have their revision index updated
 * and an audit entry written. Aggregated managers are scanned against their external service:
 * persisted child repositories are reconciled with the scan by removing duplicates and vanished
 * ones and deploying new ones, then every enabled child is queued for its own reindex one priority
 * step above this item. Every outcome is reported through the repository status manager under the
 * same queue item id.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RefSpecProperties;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;
import com.alnodex.jira.git.services.gitmanager.visitors.SetExternalRepositoryProps;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own visitor, so gitManager.accept(this) selects the overload below that matches the
 * concrete manager type.
 */
public class ReindexQueueReindexTask extends ReindexQueueTask implements Visitor {
  private static final Logger log = LoggerFactory.getLogger(ReindexQueueReindexTask.class);

  /**
   * Id of the repository this item reindexes; also used in the start and end log texts.
   */
  private final int repoId;
  private final int operationFlags;
  private final ReindexSource reindexSource;
  private final long timeToStart;
  /**
   * Child items queued for an aggregated repository use priority + 1.
   */
  private final int priority;

  private final ReindexQueueManager reindexQueueManager;
  private final MultipleGitRepositoryManager multipleGitRepositoryManager;
  private final MultipleGitRepositoryManagerForClusterNode multipleClusterRepositoryManager;
  private final RevisionIndexUpdater indexUpdater;
  /**
   * May be null; setExternalProperties fires update events only when it is present.
   */
  private final EventService eventService;
  private final ExternalServiceFactory factory;
  private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
  private final AuditManager auditManager;

  public ReindexQueueReindexTask(
                                 String myQueueItemId,
                                 int repoId,
                                 int operationFlags,
                                 ReindexSource reindexSource,
                                 long timeToStart,
                                 int priority,
                                 ReindexQueueManager reindexQueueManager,
                                 MultipleGitRepositoryManager multipleGitRepositoryManager,
                                 MultipleGitRepositoryManagerForClusterNode multipleClusterRepositoryManager,
                                 RevisionIndexUpdater indexUpdater,
                                 EventService eventService,
                                 ExternalServiceFactory factory,
                                 RepositoryStatusManager repositoryStatusManager,
                                 GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                 AuditManager auditManager,
                                 I18nManager i18nManager, Locale locale) {
    super(myQueueItemId, repositoryStatusManager, i18nManager, locale);
    this.repoId = repoId;
    this.operationFlags = operationFlags;
    this.reindexSource = reindexSource;
    this.timeToStart = timeToStart;
    this.priority = priority;

    this.reindexQueueManager = reindexQueueManager;
    this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    this.multipleClusterRepositoryManager = multipleClusterRepositoryManager;
    this.indexUpdater = indexUpdater;
    this.eventService = eventService;
    this.factory = factory;
    this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
    this.auditManager = auditManager;
  }

  @Override
  public String getLogMsgOnStart(I18nManager i18nManager, Locale locale) {
    return i18nManager.getText(locale, "bbb.gp.reindex.task.started", String.valueOf(repoId));
  }

  @Override
  public String getLogMsgOnEnd(I18nManager i18nManager, Locale locale) {
    return i18nManager.getText(locale, "bbb.gp.reindex.task.finished", String.valueOf(repoId));
  }

  /**
   * Flow: lookup, fallback load, then null gives NOT_INDEXED, disabled gives queue removal,
   * inactive gives ERROR, and only an active manager is visited.
   */
  @Override
  public void doRun() {
    GitManager gitManager = multipleGitRepositoryManager.getGitManager(repoId);
    if (null == gitManager) {
      log.info("GitManager is NULL for repoId={}. Loading it..", repoId);

      gitManager = multipleClusterRepositoryManager.loadGitManager(repoId);
    }
    // Second check covers the case where the cluster load also found nothing.
    if (null == gitManager) {
      log.info("GitManager is NULL for repoId={}", repoId);

      repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.NOT_INDEXED);
    } else {
      // Boolean.TRUE.equals treats a null disabled flag as enabled.
      if (Boolean.TRUE.equals(gitManager.isDisabled())) {
        log.info("GitManager is DISABLED for repoId={}", repoId);

        // A disabled repository is dropped from the queue rather than given a status.
        reindexQueueManager.removeFromQueue(myQueueItemId);
      } else {
        // Activation is attempted first; the isActive check afterwards decides whether it
        // succeeded.
        gitManager.activate();

        if (gitManager.isActive()) {
          gitManager.accept(this);
        } else {
          log.info("The repository {} is NOT active", LogUtils.getStdRepoLogString(gitManager));

          final String errorMessage = gitManager.getInactiveMessage();
          // The manager's inactive message becomes both the status message and the only log entry,
          // flagged true.
          repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.ERROR, errorMessage, Collections.singletonList(new ReindexLogEntry(errorMessage, true)));
        }
      }
    }
  }

  @Override
  public void visit(SingleGitManager singleGitManager) {
    doRepositoryUpdate(singleGitManager);
  }

  @Override
  public void visit(SubGitManager subGitManager) {
    doRepositoryUpdate(subGitManager);
  }

  /**
   * Catches Throwable so any sync failure, including one escaping the stream collectors, is
   * recorded as an error status instead of propagating.
   */
  @Override
  public void visit(AggregatedGitManager aggregatedGitManager) {
    try {
      doSynchronizationOfAggregatedRepo(aggregatedGitManager);
    } catch (Throwable ex) {
      repositoryStatusManager.setRepositoryStatus(myQueueItemId, i18nManager.getText(locale, "git.errors.scan.base-error"), LogUtils.getStdRepoLogString("Can't synchronize", aggregatedGitManager), ex);
    }
  }


  /**
   * Key used to match persisted children against the scan's URIs: origin when present, else the
   * absolute root.
   */
  private static String getExternalRepoUID(SingleGitManager manager) {
    return manager.getOrigin() != null ? manager.getOrigin() : manager.getAbsoluteRoot();
  }

  /**
   * Second argument for removeRepository: true only for fetch-enabled repositories that are not
   * hosted.
   */
  private boolean isIncludeFiles(GitManager manager) {
    return manager.getEnableFetches() && !manager.isHosted();
  }

  @VisibleForTesting
  void doSynchronizationOfAggregatedRepo(AggregatedGitManager aggregatedRepo) {
    log.info(LogUtils.getStdRepoLogString("Starting sync", aggregatedRepo));

    // SCANNING is reported through the main-node variant of the status call; later statuses use
    // the plain one.
    repositoryStatusManager.setRepositoryStatusAsMainNode(myQueueItemId, RepositoryStatus.Type.SCANNING, i18nManager.getText(locale, "git.scann.scanning", aggregatedRepo.getDisplayName()));

    Set<ExternalRepository> actualRepositories;
    try {
      // On a scan failure nothing is removed, added or queued.
      actualRepositories = multipleGitRepositoryManager.scan(aggregatedRepo);
    } catch (Exception ex) {
      repositoryStatusManager.setRepositoryStatus(myQueueItemId, i18nManager.getText(locale, "git.errors.scan.scanning"), LogUtils.getStdRepoLogString("Error scanning repositories for", aggregatedRepo), ex);
      return;
    }

    // Collectors.toMap throws IllegalStateException if the scan returns two repositories with the
    // same URI; that reaches the catch in visit.
    Map<String, ExternalRepository> actualExternalRepos = actualRepositories.stream().collect(Collectors.toMap(ExternalRepository::getUri, Function.identity()));
    Set<String> actualPaths = actualExternalRepos.keySet();
    
    List<ReindexLogEntry> warnings = new ArrayList<>();

    // Children sharing a key are merged here, and the merge function removes a repository as a
    // side effect while collecting.
    Map<String, SingleGitManager> persistedRepos = aggregatedRepo.getRepositories().stream()
        .collect(Collectors.toMap(ReindexQueueReindexTask::getExternalRepoUID, Function.identity(), (repo1, repo2) -> {
          // E.g. ids 5 and 9 share an origin: 9 is removed (files per isIncludeFiles), 5 stays in
          // the map and a warning is recorded.
          final SingleGitManager repoToDelete = (repo1.getId() < repo2.getId()) ? repo2 : repo1; // we will always delete the repository with bigger id
          multipleGitRepositoryManager.removeRepository(repoToDelete.getId(), isIncludeFiles(repoToDelete));
          String errStr = "Found duplicated repositories: " + LogUtils.getStdRepoLogString(repo1) + " and " + LogUtils.getStdRepoLogString(repo2);
          warnings.add(new ReindexLogEntry(errStr, true));
          return (repo1.getId() < repo2.getId()) ? repo1 : repo2;
        }));
    // keySet is a live view, so removals below shrink it; the removed paths are absent from the
    // scan, so pathsToAdd is unaffected.
    Set<String> persistedPaths = persistedRepos.keySet();

    // Paths persisted but missing from the scan; collected into a list first so the loop can
    // remove from the map safely.
    List<String> pathsToDelete = persistedPaths.stream().filter(p -> !actualPaths.contains(p)).collect(Collectors.toList());
    if (!pathsToDelete.isEmpty()) {
      reindexQueueManager.addMessageToReindexQueueItem(
              myQueueItemId,
              i18nManager.getText(
                    locale,
                    "git.scann.tracked-folders.rm-sub-repos",
                    pathsToDelete.size()
              )
      );
    }
    // Removed entries leave persistedRepos, so what remains in it are the children to reindex.
    for (String path : pathsToDelete) {
      log.debug("Removing repository under {}", path);
      SingleGitManager manager = persistedRepos.remove(path); // remove the repo from the map
      if (manager != null) { // safety check
        multipleGitRepositoryManager.removeRepository(manager.getId(), isIncludeFiles(manager));
      }
    }

    // repos to update index for
    List<SingleGitManager> reposToReindex = new ArrayList<>(persistedRepos.values());

    // repositories that has been added in the scan - new repos to deploy
    List<String> pathsToAdd = actualExternalRepos.keySet().stream().filter(p -> !persistedPaths.contains(p)).collect(Collectors.toList());
    // Paths found by the scan with no persisted child are deployed one by one.
    if (!pathsToAdd.isEmpty()) {
      reindexQueueManager.addMessageToReindexQueueItem(
              myQueueItemId,
              i18nManager.getText(
                      locale,
                      "git.scann.tracked-folders.add-sub-repos",
                      pathsToAdd.size()
              )
      );

      IntegrationType theIntegrationType = aggregatedRepo.getIntegrationType();
      for (String path : pathsToAdd) {
        // Checked before each deployment; if the parent becomes disabled the sync stops at once
        // with NOT_INDEXED, and nothing is queued, including children already deployed in this
        // loop.
        if (Boolean.TRUE.equals(aggregatedRepo.isDisabled())) {
          log.info("GitManager is DISABLED for repoId={}, the sub-repositories creation loop is cancelled", repoId);
          repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.NOT_INDEXED);
          return;
        }
        ExternalRepository externalRepository = actualExternalRepos.get(path);
        ImmutablePair<SingleGitManager, Boolean> managerPair = createNewSubRepository(aggregatedRepo, path, theIntegrationType, externalRepository, warnings);
        // right is true when the parent vanished during deployment: the remaining paths are
        // skipped but the permission update and queueing below still run.
        if (Boolean.TRUE.equals(managerPair.right)) {
          break;
        }
        // left is null when deployment failed; the warning was already added by
        // createNewSubRepository.
        if (managerPair.left == null) {
          continue;
        }
        setExternalProperties(managerPair.left, externalRepository);
        reposToReindex.add(managerPair.left);
      }
      // Permission cache refresh is requested only when at least one new path was found.
      gitRepositoryPermissionManager.requestCacheUpdate(aggregatedRepo.getId());
    }
    repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.INDEXING);
    // refresh the external properties of every repository to reindex, even unchanged ones
    reposToReindex.forEach(mng -> setExternalProperties(mng, actualExternalRepos.get(mng.getOrigin())));

    // enqueue the enabled repositories for reindexing
    reindexQueueManager.putToQueue(
            myQueueItemId,
            reposToReindex.stream().filter(GitManagerRegistryImpl.ENABLED_FILTER).map(GitManager::getId).collect(Collectors.toList()),
            1,
            operationFlags,
            reindexSource,
            timeToStart,
            priority + 1
    );

    // Any collected warning, from duplicates or failed deployments, turns the final status into
    // WARNING with those entries; otherwise UPDATED.
    if (!warnings.isEmpty()) {
      repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.WARNING, i18nManager.getText(locale, "git.scann.error.cant-add-new-tracked-repositories"), warnings);
    } else {
      repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.UPDATED);
    }

    // Set on both the WARNING and the UPDATED outcome; early returns leave it unchanged.
    aggregatedRepo.setLastIndexedDate(new Date());

    log.info("Finished sync for integration '{}' (repoId={})", aggregatedRepo.getDisplayName(), aggregatedRepo.getId());
  }

  private void setExternalProperties(SingleGitManager singleGitManager, ExternalRepository externalRepository) {
    // Applies only when the external API support flag is non-null and fetches are enabled;
    // otherwise the call does nothing.
    if (singleGitManager.isExternalRepoApiSupported() != null && Boolean.TRUE.equals(singleGitManager.getEnableFetches())) {
        singleGitManager.accept(new SetExternalRepositoryProps(externalRepository));
        if (eventService != null) {
          eventService.fireEvent(Event.update(singleGitManager.getId()));
        }
    }
  }


  /**
   * Returns a pair of the deployed manager (null if deployment failed) and a cancel flag that is
   * true only when the parent disappeared.
   */
  @VisibleForTesting
  ImmutablePair<SingleGitManager, Boolean> createNewSubRepository(AggregatedGitManager aggregatedRepo, String path, IntegrationType theIntegrationType, ExternalRepository externalRepositoryProps, List<ReindexLogEntry> warnings) {
    SingleGitManager subRepository = null;
    try {
      log.debug("Adding new repository from {}", path);

      String group = externalRepositoryProps.getNamespace();
      String displayName = externalRepositoryProps.getName();
      // Full name comes from namespace and name, with the manager's default display name for the
      // path as the supplied fallback; it is only used for the progress message.
      String fullDisplayName = B3StringUtils.getFullDisplayName(group, displayName, () -> multipleGitRepositoryManager.getDefaultDisplayName(path));
      reindexQueueManager.addMessageToReindexQueueItem(
            myQueueItemId,
            i18nManager.getText(
                    locale,
                    "git.repository.cloning",
                    fullDisplayName
            )
      );

      GProperties subRepositoryProperties = new GitProperties();
      // Ref specs are taken from the parent so the child fetches the same kinds of refs.
      RefSpecProperties refSpecProperties = new RefSpecProperties(aggregatedRepo.isRefSpecHeads(), aggregatedRepo.isRefSpecTags(), aggregatedRepo.isRefSpecNotes(), aggregatedRepo.isRefSpecChanges(), aggregatedRepo.getRefSpecCustom());

      // Deploys with the parent's credentials, SSH key, SSL setting and id; the main branch is
      // read from the freshly built properties before the parent's properties are cloned into them
      // below.
      subRepository = multipleGitRepositoryManager.deployRepository(path, aggregatedRepo.getUsername(), aggregatedRepo.getPassword(), aggregatedRepo.getPat(), new ReindexProgressMonitor(),
          aggregatedRepo.getSshKeyId(), aggregatedRepo.getId(), aggregatedRepo.isDisableSslVerification(), true, subRepositoryProperties.getMainBranch(), group, refSpecProperties);

      // update properties
      GProperties.Util.cloneProperties(aggregatedRepo.getEntity(), subRepositoryProperties);

      WebLink webLink = factory.buildWebLinking(theIntegrationType, externalRepositoryProps);

      // The external name replaces the display name only when the service supplied one.
      if (displayName != null) {
        subRepositoryProperties.setDisplayName(displayName);
      }
      // The child is mapped to the same projects as its parent.
      Set<Long> parentProjects = multipleGitRepositoryManager.getMappingProjectsForRepository(aggregatedRepo.getId());
      multipleGitRepositoryManager.updateRepository(subRepository.getId(), subRepositoryProperties, webLink, parentProjects);

      // in case aggregated repository was deleted, break the repo scanning
      log.debug("Added new repository from {}", path);
      // Checked after the child is fully set up, so a child deployed just as the parent vanished
      // still exists.
      if (null == multipleGitRepositoryManager.getGitManager(aggregatedRepo.getId())) {
        log.warn(LogUtils.getStdRepoLogString("Base repository is not present anymore, cancel scanning of", aggregatedRepo));
        return new ImmutablePair<>(null, true);
      }

    } catch (Throwable ex) {
      log.error("Error creating repository from {}", path, ex);
      warnings.add(new ReindexLogEntry("Can't auto-deploy a new repository '" + path + "'", ex));
    }
    return new ImmutablePair<>(subRepository, false);
  }


  /**
   * Reports FETCHING, runs the main-node index update and records any Throwable as an error
   * status, so one failing repository does not end the task.
   */
  private void doRepositoryUpdate(SingleGitManager singleGitManager) {
    log.info(LogUtils.getStdRepoLogString("Starting update for", singleGitManager));
    repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.FETCHING, i18nManager.getText(locale, "git.repository.indexing", singleGitManager.getFullDisplayName()));
    try {
      indexUpdater.updateIndexMainNode(myQueueItemId, singleGitManager, new ReindexProgressMonitor(), locale, operationFlags, isTaskOptional());
    } catch (Throwable ex) {
      repositoryStatusManager.setRepositoryStatus(myQueueItemId, i18nManager.getText(locale, "git.errors.indexing"), LogUtils.getStdRepoLogString("Error updating", singleGitManager), ex);
    } finally {
      // In finally, so the reindex is audited whether the update succeeded or failed.
      auditManager.auditRepositoryReIndexed(singleGitManager, reindexSource);
    }
    log.info(LogUtils.getStdRepoLogString("Finished update for", singleGitManager));
    
  }

   @Override
  public boolean ignoreDbErrorsForStatus() {
       return false;
   }

  // utility methods

  private boolean isTaskOptional() {
    // A task is optional only when its source trigger is BRANCH_OPERATION; the flag is passed to
    // the index updater.
    return ReindexSource.BRANCH_OPERATION.equals(reindexSource.getTrigger());
  }
}
