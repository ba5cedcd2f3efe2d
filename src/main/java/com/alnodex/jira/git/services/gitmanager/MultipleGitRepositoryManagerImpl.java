/*
 * Creates, clones, updates, maps and removes the plugin's Git repositories. Almost every lookup is
 * delegated to the injected GitManagerRegistry, which holds the in-memory GitManager objects built
 * from the repository DAO rows. Changes are written through the DAOs and announced with create or
 * update events from the EventService that EventServiceFactory supplies. Edits to an existing
 * manager are handed to visitor objects, so one operation covers both single and aggregated
 * managers. Setup inserts the database row first, then initializes or clones on disk, fills
 * defaults and applies the update; on failure it undoes the registry entry and the row. Removal
 * and initial indexing are queued on the ReindexQueueManager and are only polled to completion in
 * synchronous or test mode.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.common.apache.B3HttpClientConnectionFactory;
import com.alnodex.common.git.Util;
import com.alnodex.common.git.clonemanagement.FetchCommandRefSpecSetter;
import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.ao.dao.RepositoryParamsDao;
import com.alnodex.jira.git.ao.dao.RepositoryWatcherDao;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.ao.dao.UserPatDao;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.InvalidRemoteOperationException;
import com.alnodex.jira.git.exceptions.UnknownErrorException;
import com.alnodex.jira.git.exceptions.internal.InternalNoSuchRepoException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.operations.TargetDirectoryExistException;
import com.alnodex.jira.git.exceptions.params.UnexistentSshKey;
import com.alnodex.jira.git.exceptions.repository.DuplicateRepositoryException;
import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.exceptions.repository.NonUniqueRepositoryKeyException;
import com.alnodex.jira.git.jiraservices.cluster.event.DummyEventService;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.jiraservices.migration.UniversalMigration;
import com.alnodex.jira.git.rest.repository.ProjectMappingData;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.async.ScanningProgressMonitor;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.gitmanager.visitors.RemoveVisitor;
import com.alnodex.jira.git.services.gitmanager.visitors.SingleGitManagerCollector;
import com.alnodex.jira.git.services.gitmanager.visitors.UpdateGithubAppInstallationIdVisitor;
import com.alnodex.jira.git.services.gitmanager.visitors.UpdateGithubAppInstallationSuspendedVisitor;
import com.alnodex.jira.git.services.gitmanager.visitors.UpdateIsDisabledVisitor;
import com.alnodex.jira.git.services.gitmanager.visitors.UpdateProjectMappingVisitor;
import com.alnodex.jira.git.services.gitmanager.visitors.UpdateVisitor;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestRetriever;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.MyTransportConfigCallback;
import com.alnodex.jira.git.services.ssh.bean.SshKey;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;
import com.alnodex.jira.git.services.ssh.factories.sshd.SshdSessionFactoryFactory;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManager;
import com.alnodex.jira.git.services.wizard.WizardConnectionValidator;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ProxyManager;
import com.alnodex.jira.git.utils.URIType;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.alnodex.jira.git.utils.cache.IntArraySetKey;
import com.alnodex.jira.git.utils.credentials.CredentialsHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import com.alnodex.common.git.blobmanagement.BinaryFileRemover;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from lazily resolved component references and the test synchronisation flag, the class
 * keeps no repository state of its own: the registry and the DAOs own all of it.
 */
public class MultipleGitRepositoryManagerImpl implements MultipleGitRepositoryManager {
    private static final Logger log = LoggerFactory.getLogger(MultipleGitRepositoryManagerImpl.class);

    public static final String APP_PROPERTY_PREFIX = "jira.plugins.git";
    public static final String LAST_REPO_ID = "last.repo.id";

    public static final String GIT_PLUGIN_FOLDER = "git-plugin";
    public static final int FIRST_REPO_ID = 1;

    /**
     * Caps the clone attempts made by runCloneCommand. Only a transport failure whose message
     * contains the "not our ref" text is retried, so with 3 the third such failure is rethrown.
     */
    public static final int MAX_RETRY_COUNT = 3;

    /**
     * A manager passes only when it is non-null, not disabled and active. filterMappedRepositories
     * uses it for onlyEnabled, and getDisabledGitManagerList uses its negation, so an enabled but
     * inactive manager counts as disabled there.
     */
    public static final Predicate<GitManager> REPOS_WHICH_COMMITS_ARE_VISIBLE_ON_COMMIT_TAB_PREDICATE =
            repo -> repo != null && !repo.isDisabled() && repo.isActive();

    private final CodeReviewDao reviewCommentsDao;

    /**
     * Owns the in-memory managers. Every getter below that returns managers or ids reads from
     * here, so the results reflect what has been loaded, not the database directly.
     */
    private final GitManagerRegistry registry;

    private final ProjectMappingManager projectMappingManager;
    private final GitRepositoryDao repositoryDao;
    private final RepositoryParamsDao repositoryParamsDao;
    private final UserPatDao userPatDao;
    private final WebLinkDao webLinkDao;
    private final RepositoryWatcherDao repositoryWatcherDao;
    private final ReindexQueueDao reindexQueueDao;

    /**
     * The same instance is handed to the registry, to every clone's transport callback and to
     * wizard connection validation, so all SSH connections are built the same way.
     */
    private final SshSessionFactoryFactory sshSessionFactoryFactory;

    private final I18nHelper i18nHelper;
    private final WebLinkTemplateManager webLinkTemplateManager;
    private final EventServiceFactory eventServiceFactory;
    private final KeyManager keyManager;
    private final JiraUtils jiraUtils;
    protected final GlobalSettingsManager globalSettingsManager;

    protected ExternalServiceFactory externalServiceFactory;
    private final MergeRequestRetriever mergeRequestRetriever;

    /**
     * These three references start as null and are filled by their getters on first use, so code
     * must go through the getters rather than read the fields.
     */
    private RevisionIndexer revisionIndexer;
    private ReindexQueueManager reindexQueueManager;
    private IndexedRevisionsCacheManager indexedRevisionsCacheManager;
    private final AuditManager auditManager;

    /**
     * When true, waitForReindexQueueProcessed blocks even if the caller asked for asynchronous
     * work. It is volatile so a value set by a test thread is seen by worker threads.
     */
    protected volatile boolean operationsAreSyncForTests = false;
    /**
     * In seconds. waitForReindexQueueProcessed turns it into 600 polls of 100 ms, roughly one
     * minute.
     */
    public static final int TIMEOUT_TO_WAIT_FOR_OPERATION_COMPLETION_IN_TESTS = 60;

    /**
     * CloneCommand hands the new local repository to configure before its fetch runs. This
     * subclass uses that point to write sslVerify=false into the clone's own config when
     * requested, so the fetch and later operations on that repository skip certificate checks.
     * With the flag false, the config is not touched.
     */
    private static class SslAwareCommand extends CloneCommand {
        private final boolean disableSslVerification;

        public SslAwareCommand(boolean disableSslVerification) {
            this.disableSslVerification = disableSslVerification;
        }

        @Override
        protected CloneCommand configure(TransportCommand childCommand) {
            // The SSL setting is written before the parent configure runs, so it is already in the
            // repository config when the transport is set up.
            configureSslVerification(childCommand, disableSslVerification);
            return super.configure(childCommand);
        }

        private static void configureSslVerification(TransportCommand childCommand, boolean disableSslVerification) {
            StoredConfig config = childCommand.getRepository().getConfig();
            if (disableSslVerification) {
                // null subsection means the plain http section
                config.setBoolean("http", null, "sslVerify", false);
                // A failed save is logged and the clone goes on; the value set on the in-memory
                // config object is not rolled back.
                try {
                    config.save();
                } catch (IOException e) {
                    log.error("Can't update Git config during the changing sslVerify", e);
                }
            }
        }

    }


    /**
     * Besides storing its dependencies, the constructor builds the SSH session factory, hands it
     * to the registry and installs a JGit HTTP connection factory. That last step is static, so it
     * applies to every JGit HTTP transport in the class loader, not only to this manager.
     */
    public MultipleGitRepositoryManagerImpl(ProjectMappingManager projectMappingManager,
                                            GitRepositoryDao repositoryDao, RepositoryParamsDao repositoryParamsDao,
                                            UserPatDao userPatDao, WebLinkDao webLinkDao,
                                            CodeReviewDao reviewCommentsDao, RepositoryWatcherDao repositoryWatcherDao,
                                            ReindexQueueDao reindexQueueDao,
                                            KeyManager keyManager, EventServiceFactory eventServiceFactory,
                                            GitManagerRegistry registry, ExternalServiceFactory externalServiceFactory,
                                            MergeRequestRetriever mergeRequestRetriever, I18nHelper i18nHelper,
                                            JiraUtils jiraUtils, GlobalSettingsManager globalSettingsManager,
                                            WebLinkTemplateManager webLinkTemplateManager,
                                            AuditManager auditManager) {
        this.projectMappingManager = projectMappingManager;
        this.repositoryDao = repositoryDao;
        this.repositoryParamsDao = repositoryParamsDao;
        this.userPatDao = userPatDao;
        this.webLinkDao = webLinkDao;
        this.reviewCommentsDao = reviewCommentsDao;

        this.repositoryWatcherDao = repositoryWatcherDao;
        this.reindexQueueDao = reindexQueueDao;

        this.registry = registry;

        this.keyManager = keyManager;

        this.externalServiceFactory = externalServiceFactory;

        // Runs before i18nHelper, eventServiceFactory and the later fields are assigned, yet
        // receives this. An override of createSshSessionFactoryFactory must not read those fields
        // during construction.
        this.sshSessionFactoryFactory = createSshSessionFactoryFactory(keyManager);

        this.i18nHelper = i18nHelper;
        this.webLinkTemplateManager = webLinkTemplateManager;
        // Must follow the assignment above: the registry is initialized with the SSH factory that
        // the managers it loads will use.
        registry.init(sshSessionFactoryFactory);
        this.eventServiceFactory = eventServiceFactory;
        this.jiraUtils = jiraUtils;
        this.globalSettingsManager = globalSettingsManager;
        this.auditManager = auditManager;
        this.mergeRequestRetriever = mergeRequestRetriever;
        HttpTransport.setConnectionFactory(new B3HttpClientConnectionFactory());
    }

    /**
     * Closes only the registry; the DAOs and lazily resolved components are left alone.
     */
    @Override
    public void close() {
        registry.close();
    }

    @VisibleForTesting
    SshSessionFactoryFactory createSshSessionFactoryFactory(KeyManager keyManager) {
        return new SshdSessionFactoryFactory(this, keyManager);
    }

    /**
     * @return The {@link RevisionIndexer}, looked up lazily
     */
    @Override
    public RevisionIndexer getRevisionIndexer() {
        // Only a null field triggers the OSGi lookup, so if the lookup returns null it is repeated
        // on the next call instead of being cached.
        if (this.revisionIndexer == null) {
            // Investigate potential issue here, is getting a bean from the app context right in the event of
            // node join, instead of using the injected bean?
            this.revisionIndexer = ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexer.class);
        }
        return this.revisionIndexer;
    }

    @VisibleForTesting
    public ReindexQueueManager getReindexQueueManager() {
        // Same lazy pattern as getRevisionIndexer. Every visitor and queue call in this class
        // obtains the queue manager through this getter.
        if (this.reindexQueueManager == null) {
            // Investigate potential issue here, is getting a bean from the app context right in the event of
            // node join, instead of using the injected bean?
            this.reindexQueueManager = ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueManager.class);
        }
        return reindexQueueManager;
    }

    IndexedRevisionsCacheManager getIndexedRevisionsCacheManager() {
        // Resolved on first use. Only removeRepositoryInternal needs it, to pass it to
        // RemoveVisitor.
        if (null == indexedRevisionsCacheManager) {
            indexedRevisionsCacheManager = ComponentAccessor.getOSGiComponentInstanceOfType(IndexedRevisionsCacheManager.class);
        }
        return indexedRevisionsCacheManager;
    }

    @VisibleForTesting
    EventServiceFactory getEventServiceFactory() {
        return eventServiceFactory;
    }

    @VisibleForTesting
    ExternalServiceFactory getExternalServiceFactory() {
        return externalServiceFactory;
    }

    /**
     * Loading can be slowed by a configured number of seconds so tests can watch the loading
     * state. The registry's load result is then reconciled against the ids the registry reports.
     */
    @Deprecated
    @Override
    @VisibleForTesting
    public void loadGitManagersFromDatabase() { //should not be called directly from code, only for testing purposes
        sleepToEmulateRepositoriesLoading(globalSettingsManager.getDurationOfRepositoriesLoadingEmulation());
        final Map<Integer, GitManager> res = registry.loadGitManagersFromDatabase();
        doubleCheckOfLoadedGitManagersFromDatabase(res);
    }

    /**
     * A value of 0 returns at once; 5 sleeps 5000 ms. An interrupt restores the thread's interrupt
     * flag and ends the wait early. A negative value makes Thread.sleep throw
     * IllegalArgumentException.
     */
    public void sleepToEmulateRepositoriesLoading(int sleepSec) {
        if (sleepSec == 0) {
            return;
        }
        try {
            Thread.sleep(sleepSec * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Compares the ids the load returned with the ids the registry reports. Ids only in the load
     * result are passed to removeGitManager; ids only in the registry set are passed to
     * loadGitManager. Example: load returned {1,2,3} and the registry reports {2,3,4}, so 1 is
     * removed and 4 is loaded.
     */
    private void doubleCheckOfLoadedGitManagersFromDatabase(final Map<Integer, GitManager> res) {
        //quick check - do any repositories are missing or extra in memory
        final long beforeDoubleCheck = System.currentTimeMillis();
        final Set<Integer> allRepoIds = registry.getAllGitManagerIds();
        final Set<Integer> redundantRepoIds = new HashSet<>(res.keySet());
        // After this line the set holds the ids present in the load result but missing from the
        // registry's id set.
        redundantRepoIds.removeAll(allRepoIds);
        // Reuses the set obtained from the registry and shrinks it to the ids that the load did
        // not return.
        allRepoIds.removeAll(res.keySet());

        redundantRepoIds.forEach(registry::removeGitManager);
        allRepoIds.forEach(registry::loadGitManager);
        log.debug("loadGitManagersFromDatabase-doubleCheck took {}", System.currentTimeMillis() - beforeDoubleCheck);
    }

    /**
     * The row is written first and the create event fired before the registry loads the manager;
     * the SSL flag and INITIALIZED state are set afterwards on the loaded object. The cast to T is
     * unchecked, so a caller expecting the wrong manager type gets a ClassCastException where it
     * uses the result.
     */
    @Override
    public <T extends GitManager> T createRepository(GProperties properties, final Collection<Long> projectIds) {
        final GProperties repository = repositoryDao.create(properties);
        // A null projectIds leaves the project mapping untouched.
        if (projectIds != null) {
            projectMappingManager.setMappingProjectsForRepository(repository.getId(), projectIds);
        }
        getEventServiceFactory().getService().fireEvent(Event.create(repository.getId()));
        final T gitManager = (T) registry.loadGitManager(repository.getId());
        gitManager.setDisableSslVerification(properties.isDisableSslVerification());
        gitManager.setState(GProperties.State.INITIALIZED);
        return gitManager;
    }

    /**
     * Changes the caller's properties in place by filling defaults, including the trust-folder
     * setting that depends on whether Jira runs as Data Center. It then saves them and reloads the
     * manager, so the returned object reflects the stored defaults.
     */
    GitManager fillRepositoryDefaults(Integer id, GProperties properties) {
        GProperties.Util.fillDefaults(properties);
        GProperties.Util.fillDefaultTrustFolderStat(properties, jiraUtils.isDataCenter());
        repositoryDao.update(id, properties);
        return registry.loadGitManager(id);
    }

    /**
     * The public overloads fire events through the live EventService. The private ones take an
     * EventService so that setup can pass a DummyEventService and fire a single create event at
     * the end.
     */
    @Override
    public GitManager updateRepository(int repoId, GProperties properties, final Collection<Long> projectIds) {
        return updateRepository(repoId, properties, projectIds, getEventServiceFactory().getService());
    }

    private GitManager updateRepository(int repoId, GProperties properties, final Collection<Long> projectIds,
                                       EventService eventService) {
        // The web link is derived from the properties here, so callers of this overload cannot
        // pass one in.
        final WebLink webLink = GProperties.Util.getWebLinking(properties, webLinkTemplateManager);

        return this.updateRepository(repoId, properties, webLink, projectIds, eventService);
    }

    @Override
    public GitManager updateRepository(int repoId, GProperties properties, WebLink inWebLink,
                                       final Collection<Long> projectIds) {
        return updateRepository(repoId, properties, inWebLink, projectIds, getEventServiceFactory().getService());
    }

    /**
     * The order matters. The AWS name adjustment changes properties before the visitor reads them.
     * The SSH key is checked before the visitor runs, so an unknown key aborts the update without
     * any visitor changes. The web link is merged last, on the updated manager.
     */
    private GitManager updateRepository(int repoId, GProperties properties, WebLink inWebLink,
                                       final Collection<Long> projectIds, EventService eventService) {
        final GitManager gitManager = getGitManager(repoId);
        // Unknown ids fail here with NoSuchRepoException instead of being created.
        if (gitManager == null) {
            throw new NoSuchRepoException(repoId);
        }
        if (IntegrationType.isAws(gitManager.getIntegrationType())) {
            // keep the default display name in step with the AWS region
            calculateAwsDisplayName(gitManager, properties);
        }

        setSshKey(gitManager, properties.getSshKeyId());

        gitManager.accept(new UpdateVisitor(this, eventService, auditManager, getReindexQueueManager(), properties,
                projectIds));

        setWebLinking(gitManager, inWebLink);

        return gitManager;
    }

    /**
     * Returns without doing anything when projectIds is null, while an empty collection is passed
     * on to the visitor. The repoName argument is not read.
     */
    @Override
    public void updateProjectMapping(int repoId,
                                     String repoName,
                                     boolean isGitViewerEnabled,
                                     boolean isGlobal,
                                     Collection<Long> projectIds) {
        if (projectIds == null) {
            return;
        }
        GitManager repository = getGitManager(repoId);
        repository.accept(new UpdateProjectMappingVisitor(projectMappingManager,
                getEventServiceFactory().getService(),
                isGitViewerEnabled,
                isGlobal,
                projectIds, auditManager));
    }

    @Override
    public void updateGithubAppInstallationId(@Nonnull GitManager integration, Integer installationId) {
        // The visitor receives the event service and the reindex queue manager so it can announce
        // the change and queue work on whatever manager accepts it.
        Visitor visitor = new UpdateGithubAppInstallationIdVisitor(
                getEventServiceFactory().getService(),
                getReindexQueueManager(),
                installationId);
        integration.accept(visitor);
    }

    @Override
    public void updateGithubAppInstallationSuspended(@Nonnull GitManager integration, boolean suspended) {
        // Built the same way as the installation id visitor, with the suspended flag in place of
        // the id.
        Visitor visitor = new UpdateGithubAppInstallationSuspendedVisitor(
                getEventServiceFactory().getService(),
                getReindexQueueManager(),
                suspended);
        integration.accept(visitor);
    }

    /**
     * A null id is accepted and clears the key. A non-null id must resolve through keyManager;
     * otherwise UnexistentSshKey is thrown before the manager is touched.
     */
    private void setSshKey(GitManager gitManager, Integer sshKeyId) {
        if (null != sshKeyId && keyManager.getKey(sshKeyId) == null) {
            throw new UnexistentSshKey(sshKeyId);
        }
        gitManager.setSshKeyId(sshKeyId);
    }

    private void setWebLinking(GitManager gitManager, WebLink inWebLink) {
        WebLink webLink = gitManager.getWebLink();
        if (inWebLink != null && !inWebLink.getAutoGeneratedWebLinking()) {
            auditManager.auditWebLinkingChanged(gitManager.getEntity(), webLink, inWebLink);
        }
        webLink = (webLink != null) ? webLink.fillFormatFromOther(inWebLink) : inWebLink;
        gitManager.setWebLink(webLink);
    }

    @Override
    public Set<Long> getMappingProjectsForRepository(Integer repositoryId) {
        return projectMappingManager.getMappingProjectsForRepository(repositoryId);
    }

    /**
     * The single-project shortcut always includes global repositories.
     */
    @Override
    public Collection<SingleGitManager> getMappingRepositoriesForProject(Long projectId, boolean onlyEnabled) {
        return getMappingRepositoriesForProject(projectId, onlyEnabled, true);
    }

    @Override
    public Collection<SingleGitManager> getMappingRepositoriesForProject(Long projectId, boolean onlyEnabled,
                                                                         boolean includeGlobalRepositories) {
        IntArraySetKey mappedRepoIds = projectMappingManager.getMappingRepositoriesForProject(projectId);
        return filterMappedRepositories(mappedRepoIds, onlyEnabled, includeGlobalRepositories);
    }

    /**
     * The set-based shortcut filters to enabled repositories, and the set-based lookup always
     * includes global repositories.
     */
    @Override
    public Collection<SingleGitManager> getMappingRepositoriesForProjects(Set<Long> projectIds) {
        return getMappingRepositoriesForProjects(projectIds, true);
    }

    @Override
    public Collection<SingleGitManager> getMappingRepositoriesForProjects(Set<Long> projectIds, boolean onlyEnabled) {
        IntArraySetKey mappedRepoIds = projectMappingManager.getMappingRepositoriesForProjects(projectIds);
        return filterMappedRepositories(mappedRepoIds, onlyEnabled, true);
    }

    /**
     * Each mapped id is looked up in the registry, and ids with no loaded manager are skipped
     * silently. Found managers accept a SingleGitManagerCollector visitor, which builds the
     * SingleGitManager result. Global repositories are appended afterwards, and the enabled filter
     * is applied last, so it also covers the global ones.
     */
    private Collection<SingleGitManager> filterMappedRepositories(IntArraySetKey mappedRepoIds, boolean onlyEnabled, boolean includeGlobalRepositories) {
        final SingleGitManagerCollector singleGitManagerCollector = new SingleGitManagerCollector();
        for (int repoId : mappedRepoIds.getArr()) {
            final GitManager tmpManager = getGitManager(repoId);
            if (tmpManager != null) {
                tmpManager.accept(singleGitManagerCollector);
            }
        }
        Collection<SingleGitManager> mappedRepositories = singleGitManagerCollector.getResult();
        if (includeGlobalRepositories) {
            mappedRepositories.addAll(getGlobalSingleGitManagerList());
        }
        if (onlyEnabled) {
            // The filtered result is a new list; the collector's collection is not changed by
            // filtering.
            mappedRepositories = mappedRepositories
                    .stream()
                    .filter(REPOS_WHICH_COMMITS_ARE_VISIBLE_ON_COMMIT_TAB_PREDICATE)
                    .collect(Collectors.toList());
        }
        return mappedRepositories;
    }

    /**
     * Groups every single repository by its assigned SSH key id and skips repositories with no
     * key. Example: A and B use key 5 and C has none, giving {5: [A, B]}. The result is a map view
     * of a raw Guava multimap.
     */
    @Override
    public Map<Integer, Collection<SingleGitManager>> getMappingRepositoriesForSshKeys() {
        ArrayListMultimap multimap = ArrayListMultimap.create();
        for (SingleGitManager repository : this.getSingleGitManagerList()) {
            final Integer sshKeyId = repository.getSshKeyId();
            if (sshKeyId != null) {
                multimap.put(sshKeyId, repository);
            }
        }
        return multimap.asMap();
    }

    /**
     * Unlike the method above, a null on-the-fly key is not skipped. ArrayListMultimap accepts
     * null keys, so repositories without one are grouped under null.
     */
    @Override
    public Map<Integer, Collection<SingleGitManager>> getOnFlyMappingRepositoriesForSshKeys() {
        ArrayListMultimap multimap = ArrayListMultimap.create();
        for (SingleGitManager repository : this.getSingleGitManagerList()) {
            final Integer sshKeyId = repository.getOnFlySshKeyId();
            multimap.put(sshKeyId, repository);
        }
        return multimap.asMap();
    }

    @Override
    public Collection<SingleGitManager> getUnmappedRepositoriesBySshKeys() {
        // Stale key references are cleared first, so a repository whose key was deleted is
        // reported as unmapped.
        fixSshMappingResynchronization();
        Collection<SingleGitManager> res = new ArrayList<SingleGitManager>();
        for (SingleGitManager repository : this.getSingleGitManagerList()) {
            if (repository.getSshKeyId() == null) {
                res.add(repository);
            }
        }
        return res;
    }

    /**
     * Returns the keys that no repository uses. Example: keys 1, 2 and 3 exist and only key 2 is
     * assigned, giving keys 1 and 3.
     */
    @Override
    public Collection<SshKeyView> getCommonSshKeys() {
        Collection<Integer> associatedKeys = getMappingRepositoriesForSshKeys().keySet();
        List<SshKeyView> allKeys = new ArrayList<>(keyManager.getSshList());
        allKeys.removeIf(key -> associatedKeys.contains(key.getID()));
        return allKeys;
    }

    /**
     * Fix mapping synchronization issue
     * <p>Clears the SSH key of every repository that refers to a key which no longer exists.
     */
    private void fixSshMappingResynchronization() {
        // Example: repositories reference keys 4 and 7, but only 4 still exists, so every
        // repository on key 7 loses its key and gets its own update event.
        final Set<Integer> existentKeyIds = keyManager.getSshIdsList();
        final Map<Integer, Collection<SingleGitManager>> repoMapping = getMappingRepositoriesForSshKeys();
        final Set<Integer> deletedKeyIds = new HashSet<Integer>(repoMapping.keySet());
        deletedKeyIds.removeAll(existentKeyIds);
        for (Integer deletedKeyId : deletedKeyIds) {
            for (GitManager gitManager : repoMapping.get(deletedKeyId)) {
                gitManager.setSshKeyId(null);
                getEventServiceFactory().getService().fireEvent(Event.update(gitManager.getId()));
            }
        }
    }


    @Override
    public void linkSshKeyAndRepositories(Integer sshKeyId, Collection<Integer> repoIds) {
        if(sshKeyId == null) {
            return;
        }
        // Repositories currently on this key; null when none use it, which is replaced by an empty
        // list.
        Collection<SingleGitManager> currentRepoMapping =
                getMappingRepositoriesForSshKeys().get(sshKeyId);
        if (currentRepoMapping == null) {
            currentRepoMapping = new ArrayList<SingleGitManager>();
        }
        Collection<Integer> currentRepoIds = new ArrayList<Integer>();
        for (GitManager repo : currentRepoMapping) {
            currentRepoIds.add(repo.getId());
        }

        Collection<Integer> addedMappingForRepoIds = new ArrayList<Integer>(repoIds);
        addedMappingForRepoIds.removeAll(currentRepoIds);

        Collection<Integer> deletedMappingForRepoIds = new ArrayList<Integer>(currentRepoIds);
        deletedMappingForRepoIds.removeAll(repoIds);

        // Read before any change, so a missing key fails before any repository is modified.
        final String keyName = keyManager.getKey(sshKeyId).getKeyName();
        // deleting mapping
        List<Integer> affectedAddedRepoIds = new ArrayList<>();
        for (Integer repoId : deletedMappingForRepoIds) {
            // No null check is needed here because these ids came from managers in the registry.
            getGitManager(repoId).setSshKeyId(null);
            getEventServiceFactory().getService().fireEvent(Event.update(repoId));
            affectedAddedRepoIds.add(repoId);
        }
        // Both audit calls run even when their lists are empty.
        auditManager
                .auditSshKeyAssociationRemoved(affectedAddedRepoIds, sshKeyId, keyName);

        // adding new mapping
        List<Integer> affectedDeletedRepoIds = new ArrayList<>();
        // Requested ids with no loaded manager are skipped and left out of the audit list.
        for (Integer repoId : addedMappingForRepoIds) {
            GitManager repository = getGitManager(repoId);
            if (repository != null) {
                repository.setSshKeyId(sshKeyId);
                getEventServiceFactory().getService().fireEvent(Event.update(repoId));
                affectedDeletedRepoIds.add(repoId);
            }
        }
        auditManager.auditSshKeyAssociationAdded(affectedDeletedRepoIds, sshKeyId, keyName);
    }


    /**
     * Unmap SSH key from all repositories, which uses it
     *
     * @param deletedSshKeyId SSH key id
     */
    @Override
    public void clearSshMapping(Integer deletedSshKeyId) {
        // deletedSshKeyId must be non-null because equals is called on it. Each affected
        // repository fires its own update event.
        getSingleGitManagerList().stream().filter(m -> deletedSshKeyId.equals(m.getSshKeyId()))
                .forEach(gitManager -> {
                    gitManager.setSshKeyId(null);
                    getEventServiceFactory().getService().fireEvent(Event.update(gitManager.getId()));
                });
    }


    @Override
    public void fixGitViewerEnabledProperty() {
        // Turns off the Git viewer for every manager that has no persisted project mapping and is
        // not global; a null global flag counts as not global.
        Set<Integer> mappedRepositories = projectMappingManager.getPersistedRepositories();
        for (GitManager manager : this.getGitManagerList()) {
            if (!mappedRepositories.contains(manager.getId()) && !Boolean.TRUE.equals(manager.isGlobal())) {
                manager.setGitViewerEnabled(false);
            }
        }
    }

    @Override
    public void cleanReindexingQueue(UniversalMigration universalMigration) {
        log.info("cleanReindexingQueue started");
        // The id set is captured once and used both for lock cleaning and for the first migration.
        final Set<Integer> existingRepoIds = registry.getAllGitManagerIds();
        log.info("Cleaning repository locks for reindexing queue");
        reindexQueueDao.cleanRepositoryLocks(existingRepoIds);
        log.info("Cleaning the reindexing queue");
        reindexQueueDao.cleanTheQueue();
        log.info("cleanTheQueue finished");
        // Each migration is guarded by migrateIfNeeded under its own key. They are listed in the
        // order they are meant to run, after the queue has been cleaned.
        universalMigration.migrateIfNeeded("git-plugin.migrated.reindex.queue.3805",
                "Create initial indexing statuses for repositories",
                () -> reindexQueueDao.migrateTheQueue(existingRepoIds));
        universalMigration.migrateIfNeeded("git-plugin.migrated.reindex.queue.4024",
                "Init STARTED column",
                reindexQueueDao::migrateTheQueueInitStarted);
        log.info("cleanReindexingQueue finished");
    }

    @Override
    public void migrateRepositoriesGroupName(UniversalMigration universalMigration) {
        universalMigration.migrateIfNeeded("git-plugin.migrated.git.repository.4024",
                "Copy GROUP_NAME column",
                repositoryDao::migrateGroupColumn);
    }

    @Override
    public void clearLastIndexedRevisionsForARepo(@Nonnull GitManager gitManager) {
        gitManager.resetLastIndexedCommitInfo();
        log.debug("Cleared last commit info");
        gitManager.resetBranchesInfo();
    }

    @Override
    public void clearLastIndexedMergeRequestsForARepo(@Nonnull GitManager gitManager) {
        gitManager.resetLastMRIndexedInfo();
        log.debug("Cleared last merge request info");
    }

    @Override
    public Collection<GitManager> getGitManagerList() {
        return registry.getGitManagerList();
    }

    @Override
    public Collection<GitManager> getAllGitManagerList() {
        return registry.getAllGitManagerList();
    }

    @Override
    public boolean areRepositoriesLoading() {
        return registry.areRepositoriesLoading();
    }

    @Override
    public Collection<GitManager> getTopManagersList() {
        return registry.getTopManagersList();
    }

    @Override
    public List<Integer> getTopRepositoryIds() {
        // Top-level managers are filtered with the registry's ENABLED_FILTER, not with this
        // class's commit-tab predicate, and then reduced to ids.
        return getTopManagersList().stream()
                .filter(GitManagerRegistryImpl.ENABLED_FILTER)
                .map(GitManager::getId)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<SingleGitManager> getSingleGitManagerList() {
        return registry.getSingleGitManagerList();
    }

    @Override
    public Collection<SingleGitManager> getGlobalSingleGitManagerList() {
        return registry.getGlobalSingleGitManagersList();
    }

    @Override
    public Collection<AggregatedGitManager> getAggregatedGitManagerList() {
        // A null filter asks the registry for every aggregated manager.
        return registry.getAggregatedGitManagerList(null);
    }

    @Override
    public Collection<GitManager> getHalfInitializedGitManagerList() {
        return registry.getHalfInitializedGitManagerList();
    }

    @Deprecated
    @VisibleForTesting
    void addRepository(GitManager manager) {
        registry.addRepository(manager);
    }

    @Override
    public GitManager getGitManager(int id) {
        return registry.getGitManager(id);
    }

    @Override
    public SingleGitManager getSingleGitManager(int id) {
        return registry.getSingleGitManager(id);
    }

    @Override
    public AggregatedGitManager getAggregatedGitManager(int id) {
        return registry.getAggregatedGitManager(id);
    }

    @Override
    public <U> Stream<AggregatedGitManager> getAggregatedGitManager(@Nonnull Function<GitManager, U> mapper,
                                                                    @Nonnull Predicate<U> valueChecker) {
        // The two functions are combined into one filter: each manager is mapped, then the mapped
        // value is tested. Example: mapper getIntegrationType with a checker that accepts GITLAB
        // keeps only aggregated managers of that type.
        return registry.getAggregatedGitManagerList(r -> valueChecker.test(mapper.apply(r))).stream();
    }

    @Override
    public IntegrationType getIntegrationType(Integer repositoryId) {
        // A null id returns null, which also ends the parent walk below.
        if (repositoryId == null) {
            return null;
        }
        GitManager gitManager = getGitManager(repositoryId);
        return getIntegrationType(gitManager);
    }

    /**
     * Walks up through tracked folder ids until a manager with its own type is found. Example: a
     * repository with no type inside tracked folder 7 of type GITLAB resolves to GITLAB. It
     * returns null when a manager is missing or the chain ends at a null id.
     */
    @Override
    public IntegrationType getIntegrationType(GitManager gitManager) {
        if (gitManager == null) {
            return null;
        }
        if (gitManager.getIntegrationType() != null) {
            return gitManager.getIntegrationType();
        }
        return getIntegrationType(gitManager.getTrackedFolderId());
    }

    @Override
    public String getOriginByRoot(final String root) throws IOException {
        return Util.getOriginByRoot(root);
    }

    @Override
    public String removeRepository(int repoId, boolean includeFiles) {
        return removeRepository(repoId, includeFiles, false);
    }

    @Override
    public String removeRepository(int repoId, boolean includeFiles, Boolean doSync) {
        // An id with no loaded manager is treated as already removed and yields an empty queue id
        // instead of an error.
        GitManager gitManager = getGitManager(repoId);
        if (gitManager == null) { //already removed
            return "";
        }
        // The repository is disabled before it is queued, so it stops counting as enabled while
        // the removal is pending.
        gitManager.accept(new UpdateIsDisabledVisitor(true, auditManager, eventServiceFactory.getService(), true));
        // includeFiles is passed to the queue as 1 or 0; the other numeric arguments go to the
        // queue unchanged.
        String reindexId = getReindexQueueManager().putToQueue(repoId,
                3, includeFiles ? 1 : 0,
                ReindexSource.MANUAL, 0L, 10);
        // Blocks only for doSync or test sync mode; otherwise the removal happens later on the
        // queue.
        waitForReindexQueueProcessed(reindexId, doSync);
        return reindexId;
    }

    /**
     * Queues one removal item for several repositories under the given parent item, with
     * includeFiles passed as 1 or 0, the same encoding removeRepository uses.
     */
    @Override
    public void removeSubRepositories(String parentQueueItemId, List<Integer> repoIds, boolean includeFiles) {
        getReindexQueueManager().putToQueue(parentQueueItemId, repoIds, 3,
                includeFiles ? 1 : 0, ReindexSource.MANUAL,
                0L, 10);
    }

    @Override
    public void removeRepositoryInternal(String parentQueueItemId, int repoId, boolean includeFiles) {
        // A queue item can name a repository that is no longer in the registry. Then only its
        // watchers and database row are deleted here.
        GitManager manager = getGitManager(repoId);
        if (manager == null) {
            log.debug("Couldn't find repository {}", repoId);
            repositoryWatcherDao.deleteByRepositoryId(repoId);
            repositoryDao.delete(repositoryDao.getById(repoId));
            return;
        }
        try {
            // RemoveVisitor receives every DAO and service it may need to clear data, caches,
            // mappings and files for the accepting manager.
            manager.accept(new RemoveVisitor(registry, projectMappingManager, getIndexedRevisionsCacheManager(),
                    getRevisionIndexer(), mergeRequestRetriever, repositoryParamsDao, eventServiceFactory.getService(),
                    repositoryDao, webLinkDao, reviewCommentsDao, repositoryWatcherDao,
                    this, userPatDao, auditManager, reindexQueueDao,
                    parentQueueItemId, includeFiles));
        } catch (GitPluginException e) {
            // A GitPluginException is logged and not rethrown, so the caller carries on; other
            // runtime exceptions still propagate.
            log.error("Can't remove repository repoId={}", repoId, e);
        }
    }

    /**
     * Creates an empty bare repository. The Git handle and repository are closed right away
     * because only the on-disk layout is needed.
     */
    private void runInitCommand(File folder) throws GitAPIException {
        InitCommand initCommand = Git.init();
        initCommand.setBare(true);
        initCommand.setDirectory(folder);
        try (Git git = initCommand.call()) {
            git.getRepository().close();
        }
    }

    /**
     * Clones bare with all branches and submodules, using the proxy, the configured timeout, the
     * SSH key callback and optional credentials. After success it stores the on-the-fly SSH key
     * the callback used on the repository's row, which must exist by then.
     */
    void runCloneCommand(Integer repoId, String origin, File  local, ProgressMonitor progressMonitor,
                         Integer _sshKeyId, boolean disableSslVerification, List<RefSpec> refSpecs,
                                CredentialsProvider credProvider) throws GitAPIException {
        // Applied before the command is built so the proxy settings are in place when the
        // transport connects.
        ProxyManager.setProxyIfNeeded();
        final CloneCommand cloneCommand = new SslAwareCommand(disableSslVerification);
        cloneCommand.setBare(true);
        cloneCommand.setCloneAllBranches(true);
        cloneCommand.setCloneSubmodules(true);
        cloneCommand.setURI(origin);
        cloneCommand.setDirectory(local);
        cloneCommand.setTimeout(globalSettingsManager.getGitOperationsTimeout());
        if (progressMonitor != null) {
            cloneCommand.setProgressMonitor(progressMonitor);
        }
        // The callback is kept so its on-the-fly SSH key can be read after the clone.
        final MyTransportConfigCallback callback = new MyTransportConfigCallback(_sshKeyId,
                sshSessionFactoryFactory);
        cloneCommand.setTransportConfigCallback(callback);
        if (credProvider != null) {
            cloneCommand.setCredentialsProvider(credProvider);
        }
        // Only the "not our ref" transport error is retried. Other transport errors are rethrown
        // on the first attempt, and other GitAPIExceptions are not caught here. Example: two such
        // failures and then success log twice and continue; three failures rethrow the third.
        int retryCounter = 0;
        while (retryCounter < MAX_RETRY_COUNT) {
            // The ref spec setter is opened again for each attempt and closed when the attempt
            // ends, so its effect is limited to that call.
            try (FetchCommandRefSpecSetter refSpecSetter = new FetchCommandRefSpecSetter(refSpecs)) {
                // The empty block only closes the Git handle; the cloned files on disk are the
                // result.
                try (Git git = cloneCommand.call()) {
                }
                break;
            } catch (TransportException te) {
                // TODO: determine more specific method for comparison
                if (te.getMessage() != null && te.getMessage().contains("upload-pack: not our ref")) {
                    ++retryCounter;
                    log.error("A command failed on retry {} of {}",
                            retryCounter, MAX_RETRY_COUNT, te);
                    if (retryCounter >= MAX_RETRY_COUNT) {
                        throw te;
                    }
                } else {
                    throw te;
                }
            }
        }
        // store the on-the-fly SSH key used for the clone
        GitRepositoryView repository = repositoryDao.getById(repoId);
        // The row is read after the clone, so a clone can succeed and still end with
        // InternalNoSuchRepoException if the row is missing.
        if (repository == null) {
            throw new InternalNoSuchRepoException(repoId);
        }
        repository.setOnFlySshKeyId(callback.getSshFactoryOnFly().getOnFlySshKey());
        repositoryDao.save(repository);
    }

    /**
     * Public entry that clones; createSingleRepository below builds the same manager without
     * cloning and returns only its id.
     */
    @Override
    public SingleGitManager setupRepository(GProperties properties, Collection<Long> mappedProjectIds,
                                            ProgressMonitor progressMonitor) {
        return setupRepositoryWithSettings(properties, mappedProjectIds, progressMonitor, true);
    }

    @Override
    public int createSingleRepository(GProperties properties, Collection<Long> mappedProjectIds) {
        return setupRepositoryWithSettings(properties, mappedProjectIds, null, false).getId();
    }

    /**
     * Inserts the row first so its id can be used in the directory name, then resolves the origin,
     * key, fetch flag, root and display name. It then creates the manager with or without a clone.
     * Any failure removes the loaded manager (inner catch) and deletes the row (outer catch)
     * before rethrowing.
     */
    private SingleGitManager setupRepositoryWithSettings(final GProperties properties,
                                                         Collection<Long> mappedProjectIds,
                                                         ProgressMonitor progressMonitor,
                                                         boolean withClone) {
        // Refused while the registry is still loading, so a new manager is not mixed with a partly
        // loaded set.
        if (areRepositoriesLoading()) {
            throw new GitManagersAreNotLoadedException();
        }
        GitRepositoryView gitRepository = repositoryDao.create();
        try {
            int repoId = gitRepository.getID();
            URIType uriType = null;
            // The origin is parsed when fetching is explicitly on for a non-hosted repository, or
            // whenever an origin is given. Example: a hosted repository with an empty origin
            // leaves uriType null.
            if ((Boolean.TRUE.equals(properties.getEnableFetches()) && !Boolean.TRUE.equals(properties.isHosted()))
                    || (!StringUtils.isEmpty(properties.getOrigin()))) {
                try {
                    // the origin format is validated inside parseUri
                    uriType = URIType.parseUri(properties.getOrigin());
                } catch (URISyntaxException use) {
                    throw new InvalidOriginException(properties.getOrigin(), use);
                }
            }
            // Checked against every loaded manager, because no id is excluded at creation.
            if (!StringUtils.isEmpty(properties.getRepositoryKey())
                    && !isRepositoryKeyUnique(properties.getRepositoryKey(), null)) {
                throw new NonUniqueRepositoryKeyException(properties.getRepositoryKey());
            }
            // Hosted repositories never fetch, whatever the caller asked for.
            if (Boolean.TRUE.equals(properties.isHosted())) {
                properties.setEnableFetches(false);
            }
            // If the enableFetches property is not presented in the given properties
            // we will set it's value based on origin type: local or not.
            if (null == properties.getEnableFetches()) {
                // A missing flag becomes false for a local origin and true otherwise, including
                // when uriType is null.
                properties.setEnableFetches(URIType.LOCAL == uriType ? false : true);
            }
            try {
                // A root is derived only when none is given. Hosted uses "<id>_<key>", a local
                // origin uses its own path as an absolute root, and anything else uses
                // "<id>_<humanish name>". Example: id 12 and an origin ending in "/team/app.git"
                // give "12_app".
                if (StringUtils.isEmpty(properties.getRealRoot())) {
                    String newRepositoryRoot = null;
                    String repostoryRoot;
                    boolean isAbsoluteRoot = false;
                    if (Boolean.TRUE.equals(properties.isHosted())) {
                        newRepositoryRoot = getRepositoryPathForName(properties.getRepositoryKey(), repoId);
                        repostoryRoot = newRepositoryRoot;
                    } else if (URIType.LOCAL == uriType) {
                        repostoryRoot = new URIish(properties.getOrigin()).getPath();
                        isAbsoluteRoot = true;
                    } else {
                        URIish uriish = new URIish(properties.getOrigin());
                        newRepositoryRoot = getRepositoryPathForName(uriish.getHumanishName(), repoId);
                        repostoryRoot = newRepositoryRoot;
                    }
                    // Only newly named roots must not exist yet. A local origin's path is expected
                    // to exist, because it is the repository itself.
                    if (newRepositoryRoot != null) {
                        assertNewRepositoryRootNotExist(jiraUtils.getAbsoluteRepositoryRoot(newRepositoryRoot, isAbsoluteRoot));
                    }
                    properties.setRealRoot(repostoryRoot);
                    properties.setAbsoluteRoot(isAbsoluteRoot);
                }
                // Uses the origin's humanish name. If the origin is empty or unparseable, the
                // display name is set to null.
                if (StringUtils.isEmpty(properties.getDisplayName())) {
                    String displayName = getDefaultDisplayName(properties.getOrigin());
                    properties.setDisplayName(displayName);
                }
            } catch (URISyntaxException use) {
                throw new InvalidOriginException(properties.getOrigin(), use);
            }
            // The absolute path is always recomputed from the real root, even when the caller
            // supplied both.
            properties.setRoot(jiraUtils.getAbsoluteRepositoryRoot(properties.getRealRoot(),
                    properties.isAbsoluteRoot()));
            // The key is checked before any clone, so an unknown key fails before any disk work.
            Integer sshKeyId = properties.getSshKeyId();
            if (null != sshKeyId) {
                final SshKey sshKey = keyManager.getKey(sshKeyId);
                if (sshKey == null) {
                    throw new UnexistentSshKey(sshKeyId);
                }
            }

            SingleGitManager singleGitManager = null;
            try {
                // Cloning path: clone, fill defaults, strip binary files, then update with a
                // DummyEventService so no update event is fired. Only after INITIALIZED is set
                // does a single create event go out.
                if (withClone) {
                    runClone(uriType, properties, repoId, progressMonitor);
                    singleGitManager = (SingleGitManager) fillRepositoryDefaults(gitRepository.getID(), properties);

                    // Runs on the cloned manager with the caller's progress monitor, before the
                    // properties update is applied.
                    final BinaryFileRemover binaryFileRemover =
                            new BinaryFileRemover(singleGitManager, i18nHelper, globalSettingsManager, jiraUtils, progressMonitor);
                    binaryFileRemover.removeBinaryFiles();
                    updateRepository(singleGitManager.getId(), properties, mappedProjectIds, new DummyEventService());
                    singleGitManager.setState(GProperties.State.INITIALIZED);
                    getEventServiceFactory().getService().fireEvent(Event.create(singleGitManager.getId()));
                } else {
                    // Non-cloning path: same defaults and silent update, but the manager is
                    // activated without indexing and no create event is fired here.
                    singleGitManager = (SingleGitManager) fillRepositoryDefaults(gitRepository.getID(), properties);
                    updateRepository(singleGitManager.getId(), properties, mappedProjectIds, new DummyEventService());
                    singleGitManager.setState(GProperties.State.INITIALIZED);
                    singleGitManager.activateWithoutIndex();
                }
                // Audited only after either path has fully succeeded.
                auditManager.auditRepositoryCreated(singleGitManager);
            } catch (Throwable ex) {
                // The manager is null when the failure happened before fillRepositoryDefaults
                // loaded it, so there is nothing in the registry to remove.
                if (singleGitManager != null) {
                    registry.removeGitManager(singleGitManager.getId());
                }
                throw ex;
            }

            return singleGitManager;
        } catch (Throwable ex) {
            // The row was inserted before everything else, so it is deleted for any failure,
            // including those from the inner block.
            this.repositoryDao.delete(gitRepository);
            if (ex instanceof GitPluginException) {
                throw (GitPluginException) ex;
            }
            throw ex;
        }
    }

    /**
     * Hosted repositories are first initialized as empty bare repositories, which makes the clone
     * check below false. A clone runs only when the root holds no repository and fetching is
     * enabled. The root is validated at the end in every case.
     */
    private void runClone(URIType uriType, GProperties properties, Integer repoId, ProgressMonitor progressMonitor) {
        String rootPathStr = jiraUtils.getAbsoluteRepositoryRoot(properties.getRealRoot(), properties.isAbsoluteRoot());
        File rootPath = new File(rootPathStr);
        // Recorded before any work so cleanup deletes only a directory this call created.
        boolean rootPathExistsBeforeClone = rootPath.exists();
        try {
            if (Boolean.TRUE.equals(properties.isHosted())) {
                runInitCommand(rootPath);
            }

            // A root that already contains a repository is reused without fetching.
            if ((!ValidationUtil.RootValidationUtil.hasRepository(rootPath))
                    && (Boolean.TRUE.equals(properties.getEnableFetches()))) {
                try {
                    // The parent aggregated manager is looked up only for repositories inside a
                    // tracked folder; CredentialsHelper uses it to build credentials.
                    final AggregatedGitManager parentRepository = properties.getTrackedFolderId() != null ? getAggregatedGitManager(properties.getTrackedFolderId()) : null;
                    runCloneCommand(repoId, properties.getOrigin(), rootPath,
                            progressMonitor, properties.getSshKeyId(),
                            Boolean.TRUE.equals(properties.isDisableSslVerification()),
                            RefsUtil.getRefSpecs(true, true, true, properties.isRefSpecNotes(),
                                    properties.isRefSpecChanges(), properties.getRefSpecCustom()),
                            CredentialsHelper.credentialProviderFor(properties, parentRepository));
                } catch (InvalidRemoteException | TransportException ex) {
                    // Cleanup also skips LOCAL origins (see cleanUpRepo), because there the root
                    // is the source repository.
                    if (!rootPathExistsBeforeClone) {
                        // clean up
                        cleanUpRepo(rootPath, uriType);
                    }
                    // A timeout shows up as an InterruptedIOException two causes deep; that case
                    // gets an extra log line pointing to the timeout setting before the exception
                    // is wrapped.
                    if (null != ex.getCause() && ex.getCause().getCause() instanceof InterruptedIOException) {
                        log.error("Timeout error: {}. Increasing Git operations timeout value in General Settings may help",
                                ex.getCause().getMessage(), ex);
                    }
                    throw new InvalidRemoteOperationException(properties.getOrigin(), ex);
                } catch (GitPluginException ex) {
                    if (!rootPathExistsBeforeClone) {
                        // clean up
                        cleanUpRepo(rootPath, uriType);
                    }
                    throw ex;
                } catch (Exception ex) {
                    // Anything else from the clone, such as a GitAPIException other than the two
                    // above, is cleaned up after and wrapped as UnknownErrorException.
                    if (!rootPathExistsBeforeClone) {
                        // clean up
                        cleanUpRepo(rootPath, uriType);
                    }
                    throw new UnknownErrorException(ex);
                }
            }

            // validation
            ValidationUtil.RootValidationUtil.validateLocalRoot(rootPathStr);
        } catch (GitPluginException ex) {
            // Plugin exceptions, including those from root validation, pass through unchanged.
            // Other exceptions, such as a failed bare init, are wrapped as UnknownErrorException.
            throw ex;
        } catch (Exception ex) {
            throw new UnknownErrorException(ex);
        }
    }

    @Override
    public SingleGitManager deployRepository(String origin, String username, EncryptedString password,
                                             EncryptedString pat, ProgressMonitor progressMonitor,
                                             Integer associateKey, Integer trackedFolderId,
                                             boolean disableSslVerification, boolean async, String mainBranch,
                                             String group, RefSpecProperties refSpecProperties) {

        // A repository is a duplicate when the same tracked folder already has a row with this
        // origin.
        if (repositoryDao.checkByTrackedIdAndOrigin(trackedFolderId, origin)) {
            throw new DuplicateRepositoryException(trackedFolderId, origin);
        }

        // Root, real root, display name and the fetch flag are left null so that setup derives
        // them from the origin.
        GitProperties properties = new GitProperties();
        properties.setHosted(false);
        properties.setRepositoryKey(null);
        properties.setEnableFetches(null);
        properties.setOrigin(origin);
        properties.setRoot(null);
        properties.setRealRoot(null);
        properties.setGroupName(group);
        properties.setDisplayName(null);
        properties.setEncryptedPassword(password);
        properties.setEncryptedPat(pat);
        properties.setUsername(username);
        properties.setSshKeyId(associateKey);
        properties.setGlobal(GitPropertyKey.GIT_REPOSITORY_GLOBAL.getDefaultBooleanValue());
        properties.setTrackedFolderId(trackedFolderId);
        properties.setDisableSslVerification(disableSslVerification);
        properties.setMainBranch(mainBranch);
        // Without ref spec properties, the ref spec settings are left as GitProperties sets them.
        if (null != refSpecProperties) {
            properties.setRefSpecHeads(refSpecProperties.isRefSpecHeads());
            properties.setRefSpecTags(refSpecProperties.isRefSpecTags());
            properties.setRefSpecNotes(refSpecProperties.isRefSpecNotes());
            properties.setRefSpecChanges(refSpecProperties.isRefSpecChanges());
            properties.setRefSpecCustom(refSpecProperties.getRefSpecCustom());
        }
        // The origin is parsed here so an invalid one fails before any row is created.
        try {
            URIType.parseUri(origin);
        } catch (URISyntaxException use) {
            throw new InvalidOriginException(origin, use);
        }
        // No project mapping is applied; the clone runs through setupRepository, and the async
        // argument is not read.
        return setupRepository(properties, null, progressMonitor);
    }

    @Override
    public SingleGitManager deployRepository(Integer repoId, GProperties properties, boolean async, URIType uriType) {
        runClone(uriType, properties, repoId, null);
        getEventServiceFactory().getService().fireEvent(Event.create(repoId));
        getReindexQueueManager().putToQueueReindex(repoId, ReindexSource.INITIAL_REINDEX, 24);
        return this.getSingleGitManager(repoId);
    }

    /**
     * Keeps a new clone or init from writing into an existing directory.
     */
    private void assertNewRepositoryRootNotExist(String repositoryRoot) {
        File repoPath = new File(repositoryRoot);
        if (repoPath.exists()) {
            throw new TargetDirectoryExistException(repoPath);
        }
    }

    /**
     * Example: id 7 and name "app" give "7_app". The id prefix keeps repositories with the same
     * name in separate directories.
     */
    private String getRepositoryPathForName(String repoName, int repoId) {
        return Long.toString(repoId) + '_' + repoName;
    }

    private void cleanUpRepo(File repo, URIType uriType) {
        try {
            // A LOCAL origin's root is the user's own repository, so it is never deleted.
            if (uriType != URIType.LOCAL) {
                log.info("Going to delete directory {}", repo.getAbsolutePath());
                FileUtils.deleteDirectory(repo);
            }
        } catch (Exception ex) {
            // A failed delete is only logged, so the original clone error is still the one
            // reported.
            log.error("Could not delete folder {}", repo.getAbsolutePath(), ex);
        }
    }

    /**
     * Generates the repository display name from its origin (the "humanish" repository name).
     *
     * @param origin remote repository URL
     * @return the display name, or null if the origin is empty or invalid
     */
    @Override
    public String getDefaultDisplayName(String origin) {
        // Example: an origin ending in "/team/app.git" yields "app", since JGit's humanish name
        // drops a trailing ".git".
        if (StringUtils.isNotEmpty(origin)) {
            URIish url;
            try {
                url = new URIish(origin);
            } catch (URISyntaxException e) {
                return null;
            }
            return url.getHumanishName();
        }
        return null;
    }

    @Override
    public String getRepoNameById(Integer repoId) {
        // The id must be loaded in the registry, because the display name is read from the result
        // without a check.
        return getGitManager(repoId).getDisplayName();
    }

    @Override
    public List<String> getIndexedRepositories() {
        // Returns the display names of managers not flagged disabled; a null disabled flag counts
        // as enabled.
        final List<String> repoNames = new ArrayList<String>();
        for (GitManager gitManager : getGitManagerList()) {
            if (!Boolean.TRUE.equals(gitManager.isDisabled())) {
                repoNames.add(gitManager.getDisplayName());
            }
        }
        return repoNames;
    }


    @Override
    public Date getMaxReindexDate() {
        // Keeps the latest last-indexed date among single repositories; no repositories gives
        // null.
        Date maxDate = null;
        for (final GitManager gitManager : getSingleGitManagerList()) {
            final Date currRepoDate = gitManager.getLastIndexedDate();
            // A null maximum is always replaced, even by a null date, so leading nulls are
            // skipped. Example: [null, D1, D2 later than D1] ends at D2; [D1, null] stays D1.
            if ((maxDate == null) || ((currRepoDate != null) && (currRepoDate.after(maxDate)))) {
                maxDate = currRepoDate;
            }
        }
        return maxDate;
    }

    @Override
    public boolean hasErrors() {
        // The argument 1 is passed to the DAO unchanged.
        final Map<Integer, ReindexingQueueItem> allRepoStatuses = reindexQueueDao.getAllIndexingStatuses(1);
        return allRepoStatuses
                .entrySet().stream()
                .anyMatch(rqiKV -> {
                    ReindexingQueueItem rqi = rqiKV.getValue();
                    // An entry counts only if it is an error or warning with a non-empty message
                    // and belongs to a loaded manager that is not disabled.
                    if (rqi.getType() == RepositoryStatus.Type.ERROR || rqi.getType() == RepositoryStatus.Type.WARNING) {
                        if (StringUtils.isNotEmpty(rqi.getStatusMessage())) {
                            GitManager manager = getGitManager(rqiKV.getKey());
                            if (manager != null && !manager.isDisabled()) {
                                return true;
                            }
                        }
                    }
                    return false;
                });
    }

    @Override
    public GitManager getRepositoryByName(String name) {
        // Returns the first match in registry order; name must be non-null because equals is
        // called on it.
        for (final GitManager repository : getGitManagerList()) {
            if (name.equals(repository.getDisplayName())) {
                return repository;
            }
        }
        return null;
    }

    @Override
    public GitManager getRepositoryByKey(String key) {
        // First match wins; key must be non-null for the same reason.
        for (final GitManager repository : getGitManagerList()) {
            if (key.equals(repository.getRepositoryKey())) {
                return repository;
            }
        }
        return null;
    }

    @Override
    public GitManager getRepositoryByOrigin(String origin) {
        // A null origin returns null at once instead of matching repositories with no origin.
        if (null == origin) {
            return null;
        }
        for (final GitManager repository : getGitManagerList()) {
            if (origin.equals(repository.getOrigin())) {
                return repository;
            }
        }
        return null;
    }

    @Override
    public SingleGitManager getRepositoryByRepository(Repository db) {
        if (db == null) {
            return null;
        }
        for (SingleGitManager repository : getSingleGitManagerList()) {
            // The smart pointer is closed on every iteration, including the one that returns.
            try (SingleGitManagerImpl.JGitRepositorySmartPtr repositoryPtr = repository.getJGitRepository()) {
                // Matches by JGit Repository equality, so the caller must pass the repository
                // instance obtained from this plugin.
                if (db.equals(repositoryPtr.getRawJGitRepository())) {
                    return repository;
                }
            }
        }
        return null;
    }


    @Override
    public boolean isRepositoryKeyUnique(String key, Integer repoId) {
        // Without an id, the key is unique when no loaded manager has it.
        if (repoId == null) {
            return getRepositoryByKey(key) == null;
        }

        // With an id, that repository's own key is ignored. Example: key "APP" owned by repository
        // 5 is unique for id 5 but not for id 6.
        for (final GitManager repository : getGitManagerList()) {
            if (key.equals(repository.getRepositoryKey()) && !repoId.equals(repository.getId())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Set<ExternalRepository> scan(final AggregatedGitManager repository) {
        // Connection properties come from the aggregated manager, and each scan reports to a new
        // progress monitor.
        final ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(repository);
        final ExternalApiService trackedFolderService = getExternalServiceFactory().buildApi(props);
        return trackedFolderService.scan(new ScanningProgressMonitor());
    }

    @Override
    public AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties inProps) {
        // Overloads without mapping or ref spec data pass null for them.
        return addAggregatedManager(inProps, (ProjectMappingData) null, (RefSpecProperties) null);
    }

    @Override
    public AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties inProps,
                                                     RefSpecProperties refSpecProperties) {
        return addAggregatedManager(inProps, (ProjectMappingData) null, refSpecProperties);
    }


    @Override
    public AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties inProps,
                                                     ProjectMappingData mappingData,
                                                     RefSpecProperties refSpecProperties) {
        IntegrationType type = inProps.getIntegrationType();
        if (type == null) {
            throw new OperationException("The integration type can not be null");
        }

        // When a PAT is given, the password is cleared so that only the token is stored and used.
        if (!inProps.getPat().isEmpty()) {
            inProps.setPassword(EncryptedString.NULL);
        }
        final ExternalApiService externalService = getExternalServiceFactory().buildApi(inProps);


        // The aggregated manager never fetches itself, is not hosted and gets no root.
        GProperties props = inProps.toGProperties();
        props.setEnableFetches(Boolean.FALSE);
        props.setHosted(Boolean.FALSE);
        props.setRoot(null);
        props.setRealRoot(null);
        props.setGroupName(getDefaultGroup(inProps));
        props.setDisplayName(getDefaultDisplayName(inProps));
        // Mapping data, when given, overrides the viewer, smart commit, global, user PAT and diff
        // view defaults.
        if (mappingData != null) {
            props.setGitViewerEnabled(mappingData.isGitViewerEnabled());
            props.setSmartCommitsEnabled(mappingData.isSmartCommitsEnabled());
            props.setGlobal(mappingData.isGlobal());
            props.setRequireUserPat(mappingData.isRequireUserPat());
            props.setSourcesDiffViewEnabled(mappingData.isSourcesDiffViewEnabled());
        }
        if (null != refSpecProperties) {
            props.setRefSpecHeads(refSpecProperties.isRefSpecHeads());
            props.setRefSpecTags(refSpecProperties.isRefSpecTags());
            props.setRefSpecNotes(refSpecProperties.isRefSpecNotes());
            props.setRefSpecChanges(refSpecProperties.isRefSpecChanges());
            props.setRefSpecCustom(refSpecProperties.getRefSpecCustom());
        }
        // Applied before customizeParams, so the service can still override the trust-folder
        // default.
        GProperties.Util.fillDefaultTrustFolderStat(props, jiraUtils.isDataCenter());
        externalService.customizeParams(props);
        // Runs after customizeParams, so it sees the final parameters; a failure here leaves
        // nothing persisted.
        externalService.validate();

        final AggregatedGitManager aggregatedManager = (AggregatedGitManager) this.createRepository(props,
                mappingData != null ? Arrays.asList(mappingData.getProjectsIds()) : null);
        auditManager.auditRepositoryCreated(aggregatedManager);
        String reindexId = getReindexQueueManager().putToQueueReindex(aggregatedManager.getId(),
                ReindexSource.INITIAL_REINDEX, 24);
        // doSync is false, so this waits only in test sync mode.
        waitForReindexQueueProcessed(reindexId, false);
        return aggregatedManager;
    }

    @Override
    public void waitForReindexQueueProcessed(String reindexId, Boolean doSync) {
        // Polls only for doSync or test sync mode. It stops when the item is gone, finished or the
        // thread is interrupted. After about 60 seconds it returns silently without throwing.
        if (Boolean.TRUE.equals(doSync) || isOperationsAreSyncForTests()) {
            for (int i = 0; i < TIMEOUT_TO_WAIT_FOR_OPERATION_COMPLETION_IN_TESTS * 10; i++) {
                ReindexingQueueItem rItem = getReindexQueueManager().getReindexQueueItem(reindexId);
                if (rItem == null || rItem.isFinished()) {
                    break;
                }
                try {
                    Thread.sleep(100l);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and polling stops, leaving the operation to
                    // finish in the background.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    @Override
    public boolean isOperationsAreSyncForTests() {
        return operationsAreSyncForTests;
    }

    private String getDefaultGroup(ExternalServiceFactory.ExternalServiceProperties inProps) {
        // Only the GitHub App types get a default group, the app's organisation; every other type,
        // and a null type, gets null.
        IntegrationType type = inProps.getIntegrationType();
        if (null == type) {
            return null;
        }
        switch (type) {
            case GITHUB_APP:
            case GITHUB_APP_SERVER:
                return inProps.getGithubAppOrg();
            default:
                return null;
        }
    }

    private String getDefaultDisplayName(ExternalServiceFactory.ExternalServiceProperties inProps) {
        // A null or unlisted type falls back to the origin. GitHub and GitLab use the username, as
        // in "dev's GitHub", or a wildcard service address when the username is empty. AWS builds
        // its name from the region.
        IntegrationType type = inProps.getIntegrationType();
        if (null == type) {
            return inProps.getOrigin();
        }
        switch (type) {
            case GITHUB_APP:
            case GITHUB_APP_SERVER:
                return inProps.getGithubAppName();
            case GITHUB:
                return StringUtils.isEmpty(inProps.getUsername()) ? "https://github.com/*" : String.format("%s's GitHub", inProps.getUsername());
            case GITLAB:
                return StringUtils.isEmpty(inProps.getUsername()) ? "https://gitlab.com/*" : String.format("%s's GitLab", inProps.getUsername());
            case AWS:
                return getDefaultAwsDisplayName(inProps.getAwsRegion());
            default:
        }
        return inProps.getOrigin();
    }

    private String getDefaultAwsDisplayName(String awsRegion) {
        // A wildcard repository address for the given region. The same text is rebuilt in
        // calculateAwsDisplayName to tell a generated name from one the user typed.
        return String.format("https://git-codecommit.%s.amazonaws.com/v1/repos/*", awsRegion);
    }

    /**
     * An empty display name is filled from the region. A name equal to the old generated name is
     * replaced when the region changes; a custom name is kept. Example: the name was the region A
     * address and the region becomes B with the name unchanged, so the name becomes the region B
     * address.
     */
    private void calculateAwsDisplayName(GitManager gitManager, GProperties properties) {
        if (StringUtils.isEmpty(properties.getDisplayName()) && StringUtils.isNotEmpty(properties.getAwsRegion())) {
            properties.setDisplayName(getDefaultAwsDisplayName(properties.getAwsRegion()));
        }
        if (StringUtils.isNotEmpty(properties.getDisplayName()) && StringUtils.isNotEmpty(properties.getAwsRegion())) {
            // if 1) display name was not changed by user and 2) region changed, then update the dislay name
            final String oldDisplayName = gitManager.getDisplayName();
            final String oldCalculatedDisplayName = getDefaultAwsDisplayName(gitManager.getAwsRegion());
            final String newDisplayName = properties.getDisplayName();
            final String newCalculatedDisplayName = getDefaultAwsDisplayName(properties.getAwsRegion());
            // The name is replaced only when it was left unchanged, the generated names differ,
            // and the old name was the generated one.
            if (oldDisplayName.equals(newDisplayName) && !oldCalculatedDisplayName.equals(newCalculatedDisplayName)) {
                if (oldDisplayName.equals(oldCalculatedDisplayName)) {
                    properties.setDisplayName(newCalculatedDisplayName);
                }
            }
        }
    }

    @Override
    public void validateRepoExistence(WizardConnectionValidator validator, Integer sshKeyId) {
        // Passes this manager's SSH factory so the wizard's check connects the same way a clone
        // would.
        validator.validateRepoExistence(sshSessionFactoryFactory, sshKeyId);
    }

    @Override
    public Optional<Integer> getSingleGitManagerId(Integer repositoryId) {
        // Empty when the id is not a loaded single repository or when it is disabled.
        SingleGitManager manager = getSingleGitManager(repositoryId);
        if (manager != null && !manager.isDisabled()) {
            return Optional.of(manager.getId());
        }
        return Optional.empty();
    }

    @Override
    public Collection<GitManager> getDisabledGitManagerList() {
        // Includes any manager that fails the commit-tab predicate, so inactive managers appear
        // alongside disabled ones.
        return getGitManagerList()
                .stream()
                .filter(gitManager -> !REPOS_WHICH_COMMITS_ARE_VISIBLE_ON_COMMIT_TAB_PREDICATE.test(gitManager))
                .collect(Collectors.toList());
    }
}
