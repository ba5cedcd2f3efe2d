/*
 * Manages a Git repository that sits under a tracked folder and takes its external-service
 * configuration from the parent entity rather than from its own. The constructor and afterUpdate
 * build an ExternalApiService from the parent's properties, and getExternalRepoApi and
 * isExternalRepoApiSupported delegate to it. checkUpdate rejects changed root and origin values,
 * and a relative realRoot outside the Jira home, before the superclass checks run; tracked folder
 * id and hosted flag cannot be set at all. External repository props pushed in through
 * setExternalRepositoryProps update the group and main branch. They are written into the
 * repository root when fetches are enabled, and they set a cached external id that
 * getExternalRepositoryId otherwise reads back from that root.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.internal.InternalNoSuchRepoException;
import com.alnodex.jira.git.exceptions.repository.BadRepositoryPropertyException;
import com.alnodex.jira.git.exceptions.repository.BadRepositoryPropertyRootIsNotInSharedFolderException;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.indexer.revisions.LogEntryCache;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalRepositoryHelper;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;
import com.alnodex.jira.git.services.tags.TagsManager;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;
import com.alnodex.jira.git.utils.JiraUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Sub repository belongs to some tracked folder
 */
public class SubGitManager extends SingleGitManagerImpl {

    /**
     * Parent entity which forms configuration for sub repository
     */
    private GitRepositoryView parentEntity;

    /**
     * Kept so that afterUpdate can rebuild the API service when the parent entity is reloaded.
     */
    private final ExternalServiceFactory externalServiceFactory;

    /**
     * External API service built from the parent entity
     */
    private ExternalApiService externalApiService;
    /**
     * Sentinel stored in the cache when no external id can be found, so a later call answers from
     * the cache instead of reading the repository root again.
     */
    private static final String UNSUPPORTED_EXTERNAL_REPO_ID = "";
    /**
     * Null means not yet resolved. It is set by setExternalRepositoryProps or by the first
     * getExternalRepositoryId call.
     */
    private String cachedExternalRepositoryId = null;

    public SubGitManager(GitRepositoryView entity, GitRepositoryView parentEntity, GitRepositoryDao dao, WebLinkDao webLinkDao,
                         CachedRepositoryInfo cachedInfo, SshSessionFactoryFactory sshSessionFactoryFactory, ApplicationProperties applicationProperties,
                         JiraUtils jiraUtils, DiffUtils diffUtils, TagsManager tagsManager, ExternalServiceFactory externalServiceFactory,
                         I18nHelper i18nHelper,
                         GlobalSettingsManager globalSettingsManager,
                         LogEntryCache logEntryCache, RepositoryStatusManager repositoryStatusManager, Runnable setGlobalCallback) {
        super(entity, dao, webLinkDao, cachedInfo, sshSessionFactoryFactory, applicationProperties, jiraUtils, diffUtils, tagsManager, i18nHelper,
                globalSettingsManager, logEntryCache, repositoryStatusManager, setGlobalCallback);
        this.parentEntity = parentEntity;
        this.externalServiceFactory = externalServiceFactory;
        // The service is built from the parent's properties, not this repository's entity, so a
        // sub repository uses the integration settings of its tracked folder.
        ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(parentEntity);
        this.externalApiService = externalServiceFactory.buildApi(props);
    }

    @Override
    protected void checkUpdate(GProperties props) {
        // A null root in props means the field is not being updated, so only a different non-null
        // value is rejected; origin below follows the same rule.
        if (null != props.getRoot() && !props.getRoot().equals(entity.getRoot())) {
            // Property root should never be changed from addon settings
            throw new BadRepositoryPropertyException("git.update-repository.error.root-is-changed");
        }
        // Resolves the incoming realRoot against the Jira home unless it is marked absolute; the
        // result serves both the shared-folder check and the error message.
        String absoluteRootFromProps = jiraUtils.getAbsoluteRepositoryRoot(props.getRealRoot(), props.isAbsoluteRoot());
        // A changed realRoot passes only if it is flagged absolute or resolves to a path inside
        // the Jira home. A null isAbsoluteRoot counts as not absolute.
        if (null != props.getRealRoot() && !props.getRealRoot().equals(entity.getRealRoot())
                && !Boolean.TRUE.equals(props.isAbsoluteRoot())
                && !jiraUtils.isPathInsideJiraHome(absoluteRootFromProps)) {
            // For non-absolute path realRoot should point to shared folder
            throw BadRepositoryPropertyRootIsNotInSharedFolderException.makeException(jiraUtils.isDataCenter(), absoluteRootFromProps,
                    jiraUtils.getSharedHomePath());
        }

        if (null != props.getOrigin() && !props.getOrigin().equals(entity.getOrigin())) {
            // Property origin should never be changed from addon settings
            throw new BadRepositoryPropertyException("git.update-repository.error.origin-is-changed");
        }

        // Superclass checks run only after the sub-repository-specific rules pass.
        super.checkUpdate(props);
    }

    @Override
    protected void afterUpdate(boolean isUpdateOptional) {
        super.afterUpdate(isUpdateOptional);
        // When the overridable isUpdateOptional check says so, the parent is not reloaded and the
        // current API service stays as it is.
        if (isUpdateOptional(isUpdateOptional)) {
            return;
        }
        if (isUpdateOptional && parentEntity == null) {
            // Update optional, nothing to do with parent
            return;
        }
        // Reloads the parent by id so that changes to the tracked folder's settings reach this sub
        // repository; the API service is then rebuilt from the fresh entity.
        int parentId = parentEntity.getID();
        parentEntity = dao.getById(parentId);
        // A missing parent is tolerated only for an optional update; otherwise it is an error
        // reported with the parent id.
        if (parentEntity == null) {
            if (isUpdateOptional) {
                return;
            }
            throw new InternalNoSuchRepoException(parentId);
        }
        ExternalServiceFactory.ExternalServiceProperties parentProps = new ExternalServiceFactory.ExternalServiceProperties(parentEntity);
        externalApiService = externalServiceFactory.buildApi(parentProps);
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        // Membership in a tracked folder is fixed for a sub repository, so every call fails
        // whatever the value.
        throw new BadRepositoryPropertyException("git.update-repository.error.trackedfolderid-is-changed");
    }

    @Override
    public void setHosted(Boolean hosted) {
        // Every call fails; the hosted flag of a sub repository cannot be changed.
        throw new BadRepositoryPropertyException("git.update-repository.error.ishosted-is-changed");
    }

    @Override
    public void accept(Visitor visitor) {
        // Dispatches to the SubGitManager overload so visitors can treat sub repositories apart
        // from plain single ones.
        visitor.visit(this);
    }

    @Override
    public RepoApi getExternalRepoApi(UserPatView userPat) {
        ExternalApiService theExternalApiService = externalApiService;
        // A non-empty personal access token gets its own cloned service; otherwise the service
        // built from the parent is used.
        if (userPat != null && !userPat.isEmpty()) {
            theExternalApiService = externalApiService.clone(userPat);
        }
        // The folder is null unless the external API is supported and fetches are enabled.
        return theExternalApiService.getRepoApi(getFolderForTempInfo());
    }

    @Override
    public IntegrationType isExternalRepoApiSupported() {
        return externalApiService.isRepoApiSupported();
    }

    @Override
    public void setExternalRepositoryProps(ExternalRepository externalRepositoryProps) {
        // The id is cached first, so getExternalRepositoryId returns it without reading the
        // serialized file.
        this.cachedExternalRepositoryId = externalRepositoryProps.getExternalId();
        // Blank namespaces are ignored, so an external repository without one keeps the current
        // group.
        if (StringUtils.isNotBlank(externalRepositoryProps.getNamespace())
                && !Objects.equals(getGroup(), externalRepositoryProps.getNamespace())) {
            setGroup(externalRepositoryProps.getNamespace());
        }
        // Props are written into the repository root only when the external API is supported and
        // fetches are enabled; the same condition gates reading them back.
        if (isExternalRepoApiSupported() != null && Boolean.TRUE.equals(getEnableFetches())) {
            ExternalRepositoryHelper.serialize(externalRepositoryProps, getFolderForTempInfo());
        }
        // The main branch follows the external default branch whenever the two differ or none is
        // set yet.
        if (getMainBranch() == null || !getMainBranch().equals(externalRepositoryProps.getDefaultBranch())) {
            setMainBranch(externalRepositoryProps.getDefaultBranch());
        }
    }

    /**
     * Resolution order is the cached id, then the id deserialized from the repository root when
     * fetches are enabled and the API is supported, then the sentinel. For example, with fetches
     * disabled the first call stores the sentinel, and every later call returns it from the cache
     * until setExternalRepositoryProps replaces it.
     */
    public String getExternalRepositoryId() {
        if (cachedExternalRepositoryId != null) {
            return cachedExternalRepositoryId;
        }
        if (isExternalRepoApiSupported() != null && Boolean.TRUE.equals(getEnableFetches())) {
            ExternalRepository properties = ExternalRepositoryHelper.deserialize(getFolderForTempInfo());
            cachedExternalRepositoryId = properties != null ? properties.getExternalId() : UNSUPPORTED_EXTERNAL_REPO_ID;
        }
        cachedExternalRepositoryId = cachedExternalRepositoryId != null
                ? cachedExternalRepositoryId
                : UNSUPPORTED_EXTERNAL_REPO_ID;
        return cachedExternalRepositoryId;
    }

    /**
     * We store external repository properties inside the git folder.
     * Thus sub repository stores its own properties.
     *
     * @return folder for temp information.
     */
    private String getFolderForTempInfo() {
        // Returns null when the external API is unsupported or fetches are off. That null gates
        // serialization and is passed on to getRepoApi.
        if (isExternalRepoApiSupported() != null && Boolean.TRUE.equals(getEnableFetches())) {
            return getAbsoluteRoot();
        }
        return null;
    }
}
