package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.jiraservices.migration.UniversalMigration;
import com.alnodex.jira.git.rest.repository.ProjectMappingData;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.wizard.WizardConnectionValidator;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.URIType;
import com.alnodex.jira.git.utils.lucene.IdentifierManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;

/**
 * Registry of the repository managers: top-level and aggregated managers, the single managers
 * beneath them, and the operations that create, update, map and remove them.
 */
public interface MultipleGitRepositoryManager extends IdentifierManager {

    void close();

    /**
     * @return unmodifiable list of all top-level Git managers available.
     * I.e. in case of multiple sub-repositories within one - it should show only superrepo manager.
     */
    Collection<GitManager> getGitManagerList();

    /**
     * @return unmodifiable list of all Git managers.
     */
    Collection<GitManager> getAllGitManagerList();

    boolean areRepositoriesLoading();

    Collection<GitManager> getTopManagersList();

    List<Integer> getTopRepositoryIds();

    /**
     * @return unmodifiable list of all Single Git managers available
     * i.e. in case of multiple sub-repositories within one - it should show only managers for sub-repositories
     */
    Collection<SingleGitManager> getSingleGitManagerList();

    /**
     * @return unmodifiable list of all Single Git managers available
     */
    Collection<SingleGitManager> getGlobalSingleGitManagerList();

    /**
     * @return unmodifiable list of all Aggregated Git managers available
     */
    Collection<AggregatedGitManager> getAggregatedGitManagerList();

    /**
     * @return Indexed but not initialized top-level Git managers available.
     */
    Collection<GitManager> getHalfInitializedGitManagerList();

    /**
     * Id lookups at three levels: any manager, a single repository manager, or an aggregated
     * manager.
     */
    GitManager getGitManager(int id);

    SingleGitManager getSingleGitManager(int id);

    AggregatedGitManager getAggregatedGitManager(int id);

    <U> Stream<AggregatedGitManager> getAggregatedGitManager(@Nonnull Function<GitManager, U> fun, @Nonnull Predicate<U> predicate);

    GitManager updateRepository(int id, GProperties gProperties, Collection<Long> projectIds);

    /**
     * Same as the shorter overload, but also sets a web link for the repository.
     */
    GitManager updateRepository(int id, GProperties gProperties, WebLink webLink, Collection<Long> projectIds);

    void updateProjectMapping(int id, String key, boolean isGitViewerEnabled, boolean isGlobal, Collection<Long> projectIds);

    void updateGithubAppInstallationId(@Nonnull final GitManager repository, Integer installationId);

    void updateGithubAppInstallationSuspended(@Nonnull final GitManager repository, boolean isInstallationSuspended);

    Collection<SingleGitManager> getMappingRepositoriesForProject(Long projectId, boolean onlyEnabled);

    /**
     * includeGlobalRepositories adds the global repositories to the mapped ones. The shorter
     * overload passes true.
     */
    Collection<SingleGitManager> getMappingRepositoriesForProject(Long projectId, boolean onlyEnabled, boolean includeGlobalRepositories);

    Collection<SingleGitManager> getMappingRepositoriesForProjects(Set<Long> projectIds);

    Collection<SingleGitManager> getMappingRepositoriesForProjects(Set<Long> projectIds, boolean onlyEnabled);

    void fixGitViewerEnabledProperty();

    Map<Integer, Collection<SingleGitManager>> getMappingRepositoriesForSshKeys();

    Map<Integer, Collection<SingleGitManager>> getOnFlyMappingRepositoriesForSshKeys(); // original + onthefly

    Collection<SingleGitManager> getUnmappedRepositoriesBySshKeys();

    Collection<SshKeyView> getCommonSshKeys();

    void linkSshKeyAndRepositories(Integer sshKeyId, Collection<Integer> repositoryIds);

    void clearSshMapping(Integer sshKeyId);

    /**
     * Completely removes specified repository (data from database and lucene indexes on disk).
     *
     * @param id           repository ID to remove. If it is aggregated repository - all sub-repositories will be removed as well.
     * @param includeFiles if true - the repository files on disk are deleted as well.
     * @param doSync       if TRUE - waits for the queued removal to finish.
     * @return task number. You can use it for future tracking. Or "" if the repository is already removed
     * @throws IllegalArgumentException if repositoryID is not found
     */
    String removeRepository(int id, boolean includeFiles, Boolean doSync);

    /**
     * Overload without the doSync argument.
     */
    String removeRepository(int id, boolean includeFiles);

    void removeSubRepositories(String parentQueueItemId, List<Integer> ids, boolean includeFiles);

    /**
     * eraseFiles controls whether files on disk are removed along with the mapping.
     */
    void removeRepositoryInternal(String parentQueueItemId, final int id, boolean eraseFiles);

    void clearLastIndexedRevisionsForARepo(@Nonnull final GitManager repository);

    void clearLastIndexedMergeRequestsForARepo(@Nonnull final GitManager repository);

    boolean hasErrors();

    IntegrationType getIntegrationType(Integer id);

    IntegrationType getIntegrationType(GitManager manager);

    String getOriginByRoot(String root) throws IOException;

    /**
     * This method is used to create and configure new mapping on basis of validated properties.
     */
    <T extends GitManager> T createRepository(GProperties gProperties, Collection<Long> projectIds);

    /**
     * This method deploys already created DB mapping to the file system.
     * After this operation Git commands can be executed.
     */
    SingleGitManager deployRepository(String origin, String username, EncryptedString password, EncryptedString pat,
                                      ProgressMonitor progressMonitor, Integer associateKey, Integer trackedFolderId,
                                      boolean disableSslVerification, boolean async, String mainBranch, String group,
                                      RefSpecProperties refSpecProperties
    );

    /**
     * Deploys an existing mapping by id. uriType only decides whether a failed clone may delete the
     * folder it created (a LOCAL origin is never deleted); async is not used.
     */
    SingleGitManager deployRepository(Integer id, GProperties gProperties, boolean async, URIType uriType);

    SingleGitManager setupRepository(GProperties gProperties, Collection<Long> projectIds, ProgressMonitor progress);

    /**
     * Creates DB-only mapping for single repository.
     */
    int createSingleRepository(GProperties gProperties, Collection<Long> projectIds);

    /**
     * @return pathname <b>cut to the first '.git'</b>
     */
    String getDefaultDisplayName(String pathname);

    String getRepoNameById(Integer id);

    List<String> getIndexedRepositories();
    /**
     * Latest reindex date across repositories.
     */
    Date getMaxReindexDate();

    GitManager getRepositoryByName(String repoName);

    GitManager getRepositoryByKey(String repoKey);

    GitManager getRepositoryByOrigin(String origin);

    boolean isRepositoryKeyUnique(String repoKey, Integer repoId);

    SingleGitManager getRepositoryByRepository(Repository repository);

    /**
     * Kept for compatibility; marked deprecated.
     */
    @Deprecated
    void loadGitManagersFromDatabase();

    void cleanReindexingQueue(UniversalMigration currentVersion);

    void migrateRepositoriesGroupName(UniversalMigration migration);

    Set<ExternalRepository> scan(AggregatedGitManager manager);

    AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties externalServiceProperties);

    AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties externalServiceProperties, ProjectMappingData projectMapping, RefSpecProperties refSpecProperties);

    AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties externalServiceProperties, RefSpecProperties refSpecProperties);

    void waitForReindexQueueProcessed(String reindexId, Boolean doSync);

    @VisibleForTesting
    boolean isOperationsAreSyncForTests();

    void validateRepoExistence(WizardConnectionValidator connectionValidator, Integer sshKeyId);

    /**
     * @return unmodifiable list of disabled Git managers;
     */
    Collection<GitManager> getDisabledGitManagerList();

    RevisionIndexer getRevisionIndexer();
}
