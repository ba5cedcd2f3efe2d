/*
 * Keeps loaded repository managers in one in-memory map keyed by row id, built from
 * GitRepositoryDao rows, and serves filtered and visitor-collected views of it; while the map is
 * null, most accessors throw GitManagersAreNotLoadedException. Each row goes through loadManager,
 * which seeds the indexed-revisions cache, then createManager, which picks the concrete class,
 * then migration and activation. The global single-manager list is cached under the object's lock
 * and dropped whenever the map changes, and each manager also gets the reset callback. init must
 * come first, since loadManager refuses to build without the SSH session factory.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.internal.InternalNoSuchRepoException;
import com.alnodex.jira.git.exceptions.operations.NotInitializedGitRepositoryException;
import com.alnodex.jira.git.services.gitmanager.visitors.AggregatedGitManagerCollector;
import com.alnodex.jira.git.services.gitmanager.visitors.HalfInitializedGitManagerCollector;
import com.alnodex.jira.git.services.gitmanager.visitors.SingleGitManagerCollector;
import com.alnodex.jira.git.services.gitmanager.visitors.SingleGlobalGitManagerCollector;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.indexer.revisions.LogEntryCache;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;
import com.alnodex.jira.git.services.tags.TagsManager;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;
import com.alnodex.jira.git.utils.JiraUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitManagerRegistryImpl implements GitManagerRegistry {
  /**
   * Calls equals on the constant, so a manager whose state is null is simply excluded.
   */
  public static final Predicate<GitManager> INITIALIZED_REPOSITORY = m -> GProperties.State.INITIALIZED.equals(m.getState());

  /**
   * A manager is top-level when it has no tracked folder id; null entries are rejected.
   */
  private static final Predicate<GitManager> TOP_FILTER = (m) -> {
        if (null == m) {
            return false;
        } else {
            return m.getTrackedFolderId() == null;
        }
    };

  /**
   * Both this and ENABLED_FILTER reject null managers before reading isDisabled.
   */
  public static final Predicate<GitManager> DISABLED_FILTER = (m) -> null != m && m.isDisabled();
  public static final Predicate<GitManager> ENABLED_FILTER = (m) -> null != m && !m.isDisabled();
  public static final Predicate<SingleGitManager> ACTIVE_AND_ENABLED_FILTER = (m) -> m.isActive() && !m.isDisabled();

  private static final Logger log = LoggerFactory.getLogger(GitManagerRegistryImpl.class);

  /**
   * Null until loadGitManagersFromDatabase assigns a fully built map; later loads and removals
   * change this map in place, and a full reload replaces it wholesale.
   */
  private ConcurrentHashMap<Integer, GitManager> managers = null;
  /**
   * Lazily filled by getGlobalSingleGitManagersList and set back to null by
   * resetGlobalSingleGitManagersListCache; both methods are synchronized, so this class reads and
   * clears the field under the object lock.
   */
  List<SingleGitManager> cacheOfGlobalSingleManagers = null;

  /**
   * Not a constructor argument: it is set later by init, and loadManager refuses to create
   * managers while it is null.
   */
  private SshSessionFactoryFactory sshSessionFactoryFactory;
  private final GitRepositoryDao repositoryDao;
  private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;
  private final JiraUtils jiraUtils;
  private final ApplicationProperties applicationProperties;
  private final WebLinkDao webLinkDao;
  private final DiffUtils diffUtils;
  private final TagsManager tagsManager;
  private final ExternalServiceFactory externalServiceFactory;
  private final I18nHelper i18nHelper;
  private final GlobalSettingsManager globalSettingsManager;
  private final RepositoryStatusManager repositoryStatusManager;
  private final LogEntryCache logEntryCache;

  public GitManagerRegistryImpl(final GitRepositoryDao repositoryDao,
                                final IndexedRevisionsCacheManager indexedRevisionsCacheManager,
                                final JiraUtils jiraUtils,
                                final ApplicationProperties applicationProperties,
                                final WebLinkDao webLinkDao,
                                final DiffUtils diffUtils,
                                final TagsManager tagsManager,
                                final ExternalServiceFactory externalServiceFactory,
                                final I18nHelper i18nHelper,
                                final GlobalSettingsManager globalSettingsManager,
                                final RepositoryStatusManager repositoryStatusManager,
                                final LogEntryCache logEntryCache) {
    this.repositoryDao = repositoryDao;
    this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
    this.jiraUtils = jiraUtils;
    this.applicationProperties = applicationProperties;
    this.webLinkDao = webLinkDao;
    this.diffUtils = diffUtils;
    this.tagsManager = tagsManager;
    this.externalServiceFactory = externalServiceFactory;
    this.globalSettingsManager = globalSettingsManager;
    this.repositoryStatusManager = repositoryStatusManager;
    this.i18nHelper = i18nHelper;
    this.logEntryCache = logEntryCache;
  }


  @Override
  public void init(SshSessionFactoryFactory sshSessionFactoryFactory) {
    this.sshSessionFactoryFactory = sshSessionFactoryFactory;
  }

  /**
   * Deactivates every loaded manager but keeps them in the map; does nothing if loading never
   * finished.
   */
  @Override
  public void close() {
    if (managers == null) {
      return;
    }
    for (GitManager m : managers.values()) {
      m.deactivate("onRegistryClose");
    }
  }

  /**
   * Here we load manager according to trackedFolderId and integrationType
   *
   * @return all loaded managers
   */
  @Override
  @Deprecated
  @Nonnull
  @VisibleForTesting
  public Map<Integer, GitManager> loadGitManagersFromDatabase() {

    // Built in a separate map, so readers keep using the previous set until the new one is
    // complete.
    ConcurrentHashMap<Integer, GitManager> tmpManagers = new ConcurrentHashMap<>();

    List<GitRepositoryView> allRepositories = repositoryDao.getAll();
    // Guava's uniqueIndex gives an id-to-row index, so each row's parent is found without another
    // query; it throws if two rows share an id.
    Map<Integer, GitRepositoryView> allReposById = Maps.uniqueIndex(allRepositories, GitRepositoryView::getID);

    for (GitRepositoryView repository : allRepositories) {
      // Top-level rows have a null tracked folder id and get a null parent here; a row that fails
      // to load is logged inside loadManager and left out rather than stopping the loop.
      loadManager(repository, allReposById.get(repository.getTrackedFolderId()), tmpManagers);
    }
    // switch to the fully loaded map in a single assignment
    managers = tmpManagers;
    // The new map may hold different global repositories, so the cached list is dropped after the
    // swap.
    resetGlobalSingleGitManagersListCache();
    // Passes the complete current row list to the indexed-revisions cache manager once the new map
    // is in place.
    indexedRevisionsCacheManager.invalidateIndexedRevisionsCacheEntriesRemovedByAnotherNode(allRepositories);

    return managers;
  }

  @Override
  @Nonnull
  public Set<Integer> getAllGitManagerIds() {
    // Reads ids from the database, not from the map, so it works before loading and can include
    // rows whose manager failed to load.
    return repositoryDao.getAllIds();
  }

  @Override
  public boolean areRepositoriesLoading() {
    // Only a null map signals loading; an empty map means loading has finished.
    return managers == null;
  }

  @Override
  @Nonnull
  public Collection<GitManager> getAllGitManagerList() {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    // Returns the map's live values view, so later adds and removes show through it; the filtered
    // getters below return copies instead.
    return managers.values();
  }

  @Override
  @Nonnull
  public Collection<GitManager> getGitManagerList() {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    // Copies out only the managers in state INITIALIZED.
    return managers.values()
        .stream()
        .filter(INITIALIZED_REPOSITORY)
        .collect(Collectors.toList());
  }

  @Override
  @Nonnull
  public Collection<GitManager> getTopManagersList() {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    // Same as getGitManagerList plus TOP_FILTER, so managers with a tracked folder id are left
    // out.
    return managers.values()
        .stream()
        .filter(INITIALIZED_REPOSITORY)
        .filter(TOP_FILTER)
        .collect(Collectors.toList());
  }

  @Override
  @Nonnull
  public Collection<SingleGitManager> getSingleGitManagerList() {
    // Fills the collector by passing it to every manager's accept, then returns what the collector
    // gathered.
    SingleGitManagerCollector singleManagers = new SingleGitManagerCollector();
    accept(singleManagers);
    return singleManagers.getResult();
  }

  @Override
  @Nonnull
  public Collection<GitManager> getHalfInitializedGitManagerList() {
    HalfInitializedGitManagerCollector halfInitializedGitManagerCollector = new HalfInitializedGitManagerCollector();
    accept(halfInitializedGitManagerCollector);
    return halfInitializedGitManagerCollector.getResult();
  }

  /**
   * Returns list of single opened for global access gitManagers
   *
   * @return Collection of global open single managers
   */
  @Override
  @Nonnull
  public synchronized Collection<SingleGitManager> getGlobalSingleGitManagersList() {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    // Collected at most once per reset; every caller then receives the same list instance until a
    // map change clears it, e.g. two calls with no add in between return the identical object.
    if (cacheOfGlobalSingleManagers == null) {
      SingleGlobalGitManagerCollector collector = new SingleGlobalGitManagerCollector();
      accept(collector);
      cacheOfGlobalSingleManagers = collector.getResult();
    }
    return cacheOfGlobalSingleManagers;
  }

  /**
   * Called on every map change and handed to each created manager as a callback, so the next read
   * rebuilds the list.
   */
  public synchronized void resetGlobalSingleGitManagersListCache() {
    cacheOfGlobalSingleManagers = null;
  }

  /**
   * Returns list of aggregated managers
   *
   * @return Collection of aggregated managers
   */
  @Override
  @Nonnull
  public Collection<AggregatedGitManager> getAggregatedGitManagerList(@Nullable Predicate<GitManager> predicate) {
    // A null predicate is passed through to the collector as is.
    AggregatedGitManagerCollector collector = new AggregatedGitManagerCollector(predicate);
    accept(collector);
    return collector.getResult();
  }

  /**
   * A GitPluginException from one manager is logged and the walk continues with the next, so one
   * failing manager does not empty the result; other exceptions propagate to the caller.
   */
  private void accept(Visitor collector) {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    for (GitManager gitmanager : managers.values()) {
      try {
        gitmanager.accept(collector);
      } catch (GitPluginException e) {
        log.error("Error while iterating managers");
      }
    }
  }

  @Override
  public void addRepository(GitManager repo) {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    // An existing manager with the same id is replaced without being deactivated.
    managers.put(repo.getId(), repo);
    resetGlobalSingleGitManagersListCache();
  }

  @Override
  public GitManager getGitManager(int id) {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    return managers.get(id);
  }


  @Override
  public SingleGitManager getSingleGitManager(int id) {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    final GitManager gitManager = managers.get(id);
    // instanceof is false for null, so a missing id and a manager of another kind both yield null.
    return gitManager instanceof SingleGitManager ? (SingleGitManager) gitManager : null;
  }

  @Override
  public AggregatedGitManager getAggregatedGitManager(int id) {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    final GitManager gitManager = managers.get(id);
    return gitManager instanceof AggregatedGitManager ? (AggregatedGitManager) gitManager : null;
  }

  @Override
  public void removeGitManager(int id) {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    final GitManager repository = managers.get(id);
    // Unknown ids are ignored without error.
    if (repository == null) {
      return;
    }

    // Deactivated with a localized reason while still reachable by id; then the list cache and the
    // per-id revisions cache entry are cleared.
    repository.deactivate(i18nHelper.getText("git.repository.inactive.reset"));
    managers.remove(id);
    resetGlobalSingleGitManagersListCache();
    indexedRevisionsCacheManager.remove(id);
  }

  @Override
  public GitManager loadGitManager(int repoId) {
    if (managers == null) {
      throw new GitManagersAreNotLoadedException();
    }
    // Reads the row fresh from the database; a missing row, or a missing parent row for a
    // tracked-folder child, throws InternalNoSuchRepoException.
    final GitRepositoryView repo = repositoryDao.getById(repoId);
    if (repo == null) {
      throw new InternalNoSuchRepoException(repoId);
    }
    GitRepositoryView parentRepo = null;
    if (repo.getTrackedFolderId() != null) {
      parentRepo = repositoryDao.getById(repo.getTrackedFolderId());
      if (parentRepo == null) {
        throw new InternalNoSuchRepoException(repo.getTrackedFolderId());
      }
    }
    // Goes through computeIfAbsent, so if the id is already in the map, the existing manager is
    // returned unchanged and the fresh row is not applied; a load failure returns null.
    final GitManager res = loadManager(repo, parentRepo, managers);
    resetGlobalSingleGitManagersListCache();

    return res;
  }

  @Override
  public void reloadGitManager(int repoId, boolean isUpdateOptional) {
    // Throws if nothing is loaded; an unknown id is skipped silently.
    final GitManager gitManager = getGitManager(repoId);
    if (gitManager != null) {
      gitManager.reload(isUpdateOptional);
    }
  }

  private GitManager loadManager(final GitRepositoryView repo,
                                 final GitRepositoryView parentRepo,
                                 final ConcurrentHashMap<Integer, GitManager> managersMap) {
    try {
      // Thrown and then caught just below, so a missing SSH factory shows up as a logged error and
      // a null result.
      if (sshSessionFactoryFactory == null) {
        throw new NotInitializedGitRepositoryException();
      }

      int id = repo.getID();

      // Seeds the cache entry first, because createManager reads
      // indexedRevisionsCacheManager.get(id) and hands it to the new manager's constructor.
      indexedRevisionsCacheManager.putIfAbsent(id, new CachedRepositoryInfo(id));
      log.debug("Put into the map");
      // ConcurrentHashMap runs the creator at most once per absent key, so concurrent loads of one
      // id share a manager; if creation throws, nothing is stored and the catch returns null.
      return managersMap.computeIfAbsent(id, (repoId) -> loadManagerInner(repo, parentRepo));
    } catch (Exception ex) {
      log.error("Can't load gitManager", ex);
      return null;
    }
  }

  private GitManager loadManagerInner(final GitRepositoryView repo, final GitRepositoryView parentRepo) {
    log.debug("Create the manager");
    GitManager m = createManager(repo, parentRepo);
    // Field migration runs first and the active state is initialized second, both before
    // computeIfAbsent stores the manager in the map.
    m.checkMigrateFields();
    m.initActiveState();
    return m;
  }

  private GitManager createManager(final GitRepositoryView repo,
                                   final GitRepositoryView parentRepo) {
    int id = repo.getID();

    // An external integration type gives ExternalServiceGitManager and any other non-null type
    // gives TrackedFolderManager. With no type, a row with a tracked folder id becomes
    // SubGitManager and one without becomes SingleGitManagerImpl; e.g. null type plus tracked
    // folder id 7 builds a SubGitManager over parent row 7.
    final IntegrationType integrationType = repo.getIntegrationType();
    if (integrationType != null) {
      // External
      if (integrationType.isExternal()) {
        // Integration-based managers receive this registry but not the SSH factory.
        return new ExternalServiceGitManager(
            repo,
            repositoryDao,
            webLinkDao,
            indexedRevisionsCacheManager.get(id),
            applicationProperties,
            this,
            externalServiceFactory,
            i18nHelper,
            jiraUtils,
            repositoryStatusManager,
            globalSettingsManager,
            this::resetGlobalSingleGitManagersListCache
        );
      } else {
        return new TrackedFolderManager(
            repo,
            repositoryDao,
            webLinkDao,
            indexedRevisionsCacheManager.get(id),
            applicationProperties,
            this,
            externalServiceFactory,
            i18nHelper,
            jiraUtils,
            repositoryStatusManager,
            globalSettingsManager,
            this::resetGlobalSingleGitManagersListCache
        );
      }
    } else {
      // Local
      if (null != repo.getTrackedFolderId()) {
        // A local child needs its parent row; without it, creation throws, which loadManager logs
        // and turns into null.
        if (parentRepo == null) {
          throw new InternalNoSuchRepoException(repo.getTrackedFolderId());
        }
        return new SubGitManager(
            repo,
            parentRepo,
            repositoryDao,
            webLinkDao,
            indexedRevisionsCacheManager.get(id),
            sshSessionFactoryFactory,
            applicationProperties,
            jiraUtils,
            diffUtils,
            tagsManager,
            externalServiceFactory,
            i18nHelper,
            globalSettingsManager,
            logEntryCache,
            repositoryStatusManager,
            this::resetGlobalSingleGitManagersListCache
        );
      } else {
        // regular single repository
        return new SingleGitManagerImpl(
            repo,
            repositoryDao,
            webLinkDao,
            indexedRevisionsCacheManager.get(id),
            sshSessionFactoryFactory,
            applicationProperties,
            jiraUtils,
            diffUtils,
            tagsManager,
            i18nHelper,
            globalSettingsManager,
            logEntryCache,
            repositoryStatusManager,
            this::resetGlobalSingleGitManagersListCache
        );
      }
    }
  }

}
