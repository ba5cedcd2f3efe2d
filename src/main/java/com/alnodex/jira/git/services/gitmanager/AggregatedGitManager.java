/*
 * Base for a repository integration that groups many sub-repositories under one stored entity and
 * works with an external hosting service. Sub-repositories are not held here. getRepositories
 * filters the registry's single managers by a tracked folder id equal to this manager's id, and
 * the last-indexed date is folded from them. An ExternalApiService is built from the entity in the
 * constructor and rebuilt from the manager's own state after any update that is not optional-only.
 * checkUpdate rejects changes to root, grouping, integration type and GitHub App identity fields.
 * GitHub App installation actions and the cached access token are delegated to that service.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.exceptions.repository.BadRepositoryPropertyException;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;

import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class AggregatedGitManager extends AbstractGitManager {

    /**
     * Source of all single managers; sub-repositories are found by filtering it on each call, not
     * cached here.
     */
    protected final GitManagerRegistry registry;
    protected final ExternalServiceFactory externalServiceFactory;
    /**
     * Not final: afterUpdate replaces it so API calls use the updated settings.
     */
    protected ExternalApiService externalApiService;

    /**
     * Selects the sub-repositories that belong to one aggregated manager by tracked folder id.
     */
    public static class SubRepositoriesFilter implements Predicate<SingleGitManager> {
        private final Integer trackedFolderId;

        public SubRepositoriesFilter(Integer trackedFolderId) {
            this.trackedFolderId = trackedFolderId;
        }

        @Override
        public boolean test(SingleGitManager managedRepository) {
            // equals is called on the stored id, so the filter must be built with a non-null id;
            // managers with a null tracked folder id never match.
            return trackedFolderId.equals(managedRepository.getTrackedFolderId());
        }
    }

    public AggregatedGitManager(GitRepositoryView entity,
                                GitRepositoryDao dao,
                                WebLinkDao webLinkDao,
                                CachedRepositoryInfo cachedInfo,
                                ApplicationProperties applicationProperties,
                                GitManagerRegistry registry,
                                ExternalServiceFactory externalServiceFactory,
                                I18nHelper i18nHelper,
                                JiraUtils jiraUtils,
                                RepositoryStatusManager repositoryStatusManager,
                                GlobalSettingsManager globalSettingsManager,
                                Runnable setGlobalCallback) {
        super(entity, dao, webLinkDao, cachedInfo,
                applicationProperties,
                i18nHelper,
                jiraUtils,
                repositoryStatusManager,
                globalSettingsManager,
                setGlobalCallback);
        this.registry = registry;
        this.externalServiceFactory = externalServiceFactory;
        // The initial API client is built from the persisted entity, since the manager's state is
        // only being set up here.
        ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(entity);
        this.externalApiService = externalServiceFactory.buildApi(props);
    }

    GitManagerRegistry getRegistry() {
        return this.registry;
    }

    @Override
    public List<SingleGitManager> getRepositories() {
        // Uses this manager's id as the folder id, so a single manager is a sub-repository exactly
        // when its tracked folder id equals that id.
        return getRegistry().getSingleGitManagerList().stream()
                .filter(new SubRepositoriesFilter(getId()))
                .collect(Collectors.toList());
    }

    @Override
    protected void checkUpdate(GProperties properties) {
        // Only an explicit TRUE is rejected; null or false for isHosted passes.
        if (Boolean.TRUE.equals(properties.isHosted())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.ishosted-is-changed");
        }

        // Each throwIfChanged compares a getter's value on the incoming properties with this
        // manager's and throws with the given message key when they differ; root and real root
        // share one key.
        throwIfChanged(properties, GProperties::getRoot, "git.update-repository.error.root-is-changed");
        throwIfChanged(properties, GProperties::getRealRoot, "git.update-repository.error.root-is-changed");
        throwIfChanged(properties, GProperties::isAbsoluteRoot, "git.update-repository.error.absolute-root-is-changed");

        throwIfChanged(properties, GProperties::getTrackedFolderId, "git.update-repository.error.trackedfolderid-is-changed");
        throwIfChanged(properties, GProperties::getGroupName, "git.update-repository.error.group-is-changed");
        throwIfChanged(properties, GProperties::getIntegrationType, "git.update-repository.error.integrationtype-is-changed");
        throwIfChanged(properties, GProperties::getGithubAppId, "git.update-repository.error.github-app-id-is-changed");
        throwIfChanged(properties, GProperties::getGithubAppOrg, "git.update-repository.error.github-app-org-is-changed");
        // The GitHub App id, organisation and suspension flag are blocked here, so they change
        // only through other paths.
        throwIfChanged(properties, GProperties::getGithubAppSuspended, "git.update-repository.error.github-app-suspended-is-changed");
    }

    @Override
    protected void afterUpdate(boolean isUpdateOptional) {
        super.afterUpdate(isUpdateOptional);

        // Optional-only updates keep the existing API client; all other updates rebuild it below.
        if (isUpdateOptional(isUpdateOptional)) {
            // if only optional fields were updated, no need to reinitialize the service
            return;
        }

        // Built from this manager, not from the entity, so it reflects the values just updated.
        ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(this);
        this.externalApiService = externalServiceFactory.buildApi(props);
    }

    @Override
    public Date getLastIndexedDate() {
        // Keeps the latest of the own date and the sub-repositories' dates, skipping nulls. With
        // an own date T1 and sub-repositories reporting T2 after T1 and null, the result is T2; it
        // is null only when every date is null.
        Date theNearestReindexDate = super.getLastIndexedDate();
        for (SingleGitManager subRepo : getRepositories()) {
            Date lastIndexedDate = subRepo.getLastIndexedDate();
            if (null != lastIndexedDate) {
                if (theNearestReindexDate == null || theNearestReindexDate.before(lastIndexedDate)) {
                    theNearestReindexDate = lastIndexedDate;
                }
            }
        }

        return theNearestReindexDate;
    }

    @Override
    public String getRepositoryHostingUrl() {
        // An aggregate has no single hosting URL, with or without a key.
        return null;
    }

    @Override
    public String getRepositoryHostingUrl(String key) {
        return null;
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        // A tracked folder id would make this aggregate a sub-repository, creating a second level
        // of nesting, which is refused.
        throw new UnsupportedOperationException("Folder depth above than 1 not allowed");
    }

    @Override
    public Integer getTrackedFolderId() {
        return entity.getTrackedFolderId();
    }

    @Override
    public Boolean isHosted() {
        // Hosting and commit validation are reported as off for every aggregate.
        return false;
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        return false;
    }

    @Override
    public String getRepositoryKey() {
        return null;
    }

    @Override
    public void setHosted(Boolean hosted) {
        throw new UnsupportedOperationException("Hosting not supported");
    }

    @Override
    public void setTfsCollection(String tfsCollection) {
        // The TFS collection is accepted only for Microsoft integration types; for others the call
        // is a silent no-op.
        if (!IntegrationType.isMicrosoft(this.getIntegrationType())) {
            return;
        }

        super.setTfsCollection(tfsCollection);
    }

    @Override
    public void setAwsRegion(String awsRegion) {
        // Likewise the AWS region is stored only for AWS integration types.
        if (!IntegrationType.isAws(this.getIntegrationType())) {
            return;
        }

        super.setAwsRegion(awsRegion);
    }

    @Override
    public void setDisableSslVerification(Boolean disableSslVerification) {
        // The entity is changed and saved immediately, without going through checkUpdate or
        // afterUpdate.
        entity.setDisableSslVerification(disableSslVerification);
        dao.save(entity);
    }

    @Override
    public void setTrustFolderStat(Boolean trustFolderStat) {
        entity.setTrustFolderStat(trustFolderStat);
        dao.save(entity);
    }

    // GH App installation management

    public void suspendGithubAppInstallation() { externalApiService.suspendGithubAppInstallation(true); }

    /**
     * Both suspend calls delegate to the same API method, which the flag steers.
     */
    public void unsuspendGithubAppInstallation() { externalApiService.suspendGithubAppInstallation(false); }

    public void deleteGithubAppInstallation() {
        externalApiService.deleteGithubAppInstallation();
    }

    /**
     * Returned as held by the current API client; after afterUpdate rebuilds that client, the new
     * client's token is returned.
     */
    public EncryptedString getCachedGithubAppAccessToken() {
        return externalApiService.getCachedGithubAppAccessToken();
    }
}
