/*
 * Holds one Git repository's settings and per-repository runtime state, backed by a database row
 * loaded as a GitRepositoryView and written through GitRepositoryDao. Getters read the in-memory
 * entity, and most of them swap a stored null for the matching GitPropertyKey default or for a
 * global setting. Most setters change the entity and save it at once. Beside the row, each
 * instance keeps an active flag with a message, a lazily built web link and renderer, compiled
 * custom ref spec patterns and a repoUpdateId timestamp that is renewed when settings that shape
 * fetching change. Full updates and reloads pass through updateImpl, which runs the hooks around
 * the change, swaps in a fresh entity from the dao and re-activates the repository unless it is
 * disabled.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.exceptions.internal.InternalNoSuchRepoException;
import com.alnodex.jira.git.exceptions.repository.BadRepositoryPropertyException;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;
import com.alnodex.jira.git.services.weblinks.linkrenderer.NullLinkRenderer;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRendererImpl;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.jgit.transport.RefSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must supply checkUpdate and may override beforeUpdate, afterUpdate,
 * setExternalRepositoryProps and isExternalRepoApiSupported; update, updateGithubAppInstallation
 * and reload are final so every change goes through the same reset path.
 */
public abstract class AbstractGitManager implements GitManager {
    private static final Logger log = LoggerFactory.getLogger(AbstractGitManager.class);

    /**
     * Timestamp in epoch millis, built lazily by getRepoUpdateId. setMainBranch, setDisabled and
     * setRootPair replace it with the current time, and so does a reload when getNewRepoUpdateId
     * finds a changed fetch setting.
     */
    private Long repoUpdateId;
    /**
     * Null means the patterns have not been built yet; getCustomRefSpecCache fills it on first
     * use, and setRefSpecCustom and internalResetAfterUpdate rebuild it when the custom ref spec
     * changes.
     */
    private Collection<Pattern> customRefSpecCache = null;
    /**
     * Starts false; it becomes true only through activate, which initActiveState and updateImpl
     * call when the repository is not disabled.
     */
    private boolean active = false;
    @Nonnull
    private String inactiveMessage = "";

    protected WebLink webLink = null;
    /**
     * Volatile so that a reset made on one thread is seen by a getWebLink call on another; webLink
     * and linkRenderer hold current values only while this flag is true.
     */
    protected volatile boolean isViewLinkSet = false;

    protected WebLinkRenderer linkRenderer;

    /**
     * Copied from the entity once, so it stays the same when reload later replaces entity with a
     * fresh copy.
     */
    protected final Integer id;
    /**
     * Not final: internalResetAfterUpdate replaces it with the row read back from the dao after
     * each update or reload.
     */
    protected GitRepositoryView entity;
    protected final GitRepositoryDao dao;
    protected final WebLinkDao webLinkDao;
    protected final CachedRepositoryInfo cachedInfo;
    protected final ApplicationProperties applicationProperties;
    protected final I18nHelper i18nHelper;
    protected final JiraUtils jiraUtils;
    protected final RepositoryStatusManager repositoryStatusManager;
    protected final GlobalSettingsManager globalSettingsManager;
    /**
     * Run by setGlobal only when the stored global flag actually changes value.
     */
    private final Runnable setGlobalCallback;

    protected AbstractGitManager(GitRepositoryView entity, GitRepositoryDao dao, WebLinkDao webLinkDao,
                                 CachedRepositoryInfo cachedInfo, ApplicationProperties applicationProperties,
                                 I18nHelper i18nHelper, JiraUtils jiraUtils,
                                 RepositoryStatusManager repositoryStatusManager,
                                 GlobalSettingsManager globalSettingsManager, Runnable setGlobalCallback) {
        this.id = entity.getID();
        this.entity = entity;
        this.dao = dao;
        this.webLinkDao = webLinkDao;
        this.cachedInfo = cachedInfo;
        this.applicationProperties = applicationProperties;
        this.i18nHelper = i18nHelper;
        this.jiraUtils = jiraUtils;
        this.repositoryStatusManager = repositoryStatusManager;
        this.globalSettingsManager = globalSettingsManager;
        this.setGlobalCallback = setGlobalCallback;
    }

    @Override
    public String getNonEmptyMainBranch() {
        // Null and "" both fall back to "master"; a whitespace-only branch such as " " is returned
        // unchanged, because isEmpty does not treat whitespace as empty.
        if (StringUtils.isEmpty(getMainBranch())) {
            return "master";
        }
        return getMainBranch();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    @Nonnull
    public String getInactiveMessage() {
        return inactiveMessage;
    }

    @Override
    public void activate() {
        active = true;
        inactiveMessage = "";
    }

    @Override
    public void deactivate(String message) {
        active = false;
        inactiveMessage = message;
    }

    @Override
    public void initActiveState() {
        // isDisabled counts a null flag as disabled, so a repository with no stored flag stays
        // inactive; an already active repository is left untouched.
        if (!Boolean.TRUE.equals(isDisabled()) && !isActive()) {
            activate();
        }
    }

    @Override
    public void checkMigrateFields() {
        try {
            // Runs only when realRoot is missing but root is set. The relative root pair is then
            // derived from root and saved through setRootPair, which also renews repoUpdateId. Any
            // Throwable is caught and logged, so the caller carries on with realRoot still null.
            if (getRealRoot() == null && getRoot() != null) {
                // lazy property calculation
                // used for migration only
                log.debug(LogUtils.getStdRepoLogString("Updating realRoot for", this));
                setRootPair(jiraUtils.getRelativeRepositoryRoot(getRoot()));
            }
        } catch (Throwable ex) {
            log.error(LogUtils.getStdRepoLogString("Error migrating for", this));
        }
    }

    /**
     * Calls getWebLink only for its side effect of filling webLink and linkRenderer.
     */
    private void initWebLinkingIfNeeded() {
        getWebLink();
    }

    @Override
    public WebLink getWebLink() {
        // The first call after construction or after resetWebLink reads the dao once. With no
        // stored link, webLink stays null and a NullLinkRenderer is used, so getLinkRenderer
        // always has a renderer. The renderer captures the current main branch, which is why
        // setMainBranch and reloads reset it. Both fields are assigned before the flag turns true.
        if (!isViewLinkSet) {
            WebLink theWebLink = webLinkDao.read(getId());
            webLink = theWebLink;
            linkRenderer = theWebLink != null
                    ? new WebLinkRendererImpl(getMainBranch(), theWebLink)
                    : new NullLinkRenderer();
            isViewLinkSet = true;
        }
        return webLink;
    }

    @Override
    public void setWebLink(WebLink webLink) {
        // The cache is dropped and rebuilt only when save reports success; on false the previously
        // cached link and renderer stay in place.
        if (webLinkDao.save(webLink, getId())) {
            resetWebLink();
            initWebLinkingIfNeeded();
        }
    }

    /**
     * Clears only the flag and the renderer; webLink keeps its old value until the next getWebLink
     * call reloads it.
     */
    protected void resetWebLink() {
        isViewLinkSet = false;
        linkRenderer = null;
    }

    @Nonnull
    @Override
    public WebLinkRenderer getLinkRenderer() {
        initWebLinkingIfNeeded();
        // The field is read once into a local. If another thread resets it between the init call
        // and this read, the local is null and a fresh NullLinkRenderer is returned instead of
        // null.
        WebLinkRenderer res = linkRenderer;
        return res != null ? res : new NullLinkRenderer();
    }

    @Override
    public String getApiFilter() {
        return entity.getApiFilter();
    }

    /**
     * The API, TFS, AWS and GitHub App setters here and below change only the in-memory entity and
     * call no dao.save, so the change reaches the database only when a later call saves the
     * entity.
     */
    @Override
    public void setApiFilter(String apiFilter) {
        entity.setApiFilter(apiFilter);
    }

    @Override
    public String getApiPath() {
        return entity.getApiPath();
    }

    @Override
    public void setApiPath(String apiPath) {
        entity.setApiPath(apiPath);
    }

    @Override
    public void setTfsCollection(String tfsCollection) {
        entity.setTfsCollection(tfsCollection);
    }

    @Override
    public String getTfsCollection() {
        return entity.getTfsCollection();
    }

    @Override
    public void setAwsRegion(String awsRegion) {
        entity.setAwsRegion(awsRegion);
    }

    @Override
    public String getAwsRegion() {
        return entity.getAwsRegion();
    }

    @Override
    @Nonnull
    public RepositoryStatus getRepositoryStatus() {
        return repositoryStatusManager.getRepositoryStatus(getId());
    }

    @Override
    @Nonnull
    public List<ReindexLogEntry> getRepositoryIndexingLog() {
        return repositoryStatusManager.getRepositoryIndexingLog(getId());
    }

    /**
     * Called by update before anything is written. A subclass rejects a forbidden change by
     * throwing, for example through throwIfChanged. That leaves both the entity and the database
     * untouched and skips updateImpl, so the active flag does not change either.
     */
    protected abstract void checkUpdate(GProperties properties);

    /**
     * Hook run inside updateImpl before the action.
     */
    protected void beforeUpdate() {
    }

    /**
     * Runs only if the action finished without throwing; the finally block in updateImpl runs
     * either way.
     */
    protected void afterUpdate(boolean isUpdateOptional) {
    }

    protected boolean isUpdateOptional(boolean isUpdateOptional) {
        // Returns true only when the caller passed true and no entity is loaded; with an entity
        // present the result is false.
        return isUpdateOptional && null == entity;
    }

    /**
     * The finally block activates a repository that is not disabled even when the action or a hook
     * threw. A disabled repository keeps its current active flag, because nothing here deactivates
     * it.
     */
    private void updateImpl(Runnable action, boolean isUpdateOptional) {
        try {
            beforeUpdate();

            action.run();

            afterUpdate(isUpdateOptional);
        } finally {
            if (!Boolean.TRUE.equals(isDisabled())) {
                activate();
            }
        }
    }

    /**
     * <p>Updates props of this repository in database.</p>
     */
    @Override
    final public void update(GProperties properties) {
        // Validation comes first, so a rejected update never reaches the dao or the activation
        // step.
        checkUpdate(properties);
        updateImpl(() -> {
            // The old custom ref spec is captured before the write so internalResetAfterUpdate can
            // tell whether the patterns need rebuilding. The reset is not optional here, so a row
            // that vanished causes InternalNoSuchRepoException.
            String oldCustomRefSpec = getRefSpecCustom();
            dao.update(getId(), properties);
            internalResetAfterUpdate(oldCustomRefSpec, false);
        }, false);
    }


    @Override
    final public void updateGithubAppInstallation(Integer installationId) {
        updateImpl(() -> {
            // This early return skips the reset, but updateImpl still runs its finally block and
            // may activate the repository.
            if (null == dao.getById(getId())) {
                // repository no longer exists - skip update
                return;
            }

            String oldCustomRefSpec = getRefSpecCustom();
            // Copies every current property so the write differs only in the installation fields.
            // Setting installation 42 marks the app not suspended (false); passing null clears
            // both the installation and the suspended flag to null.
            GProperties properties = new GitProperties(false);
            GProperties.Util.cloneProperties(entity, properties);
            properties.setGithubAppInstallationId(installationId);
            properties.setGithubAppSuspended(null == installationId ? null : false);
            dao.update(getId(), properties);
            // Passing true tolerates the row disappearing between the existence check and the
            // read-back.
            internalResetAfterUpdate(oldCustomRefSpec, true);
        }, true);
    }

    /**
     * <p>Reloads repository from DB and resets related caches</p>
     */
    @Override
    final public void reload(boolean isUpdateOptional) {
        // No write comes first, so the old value is the in-memory custom ref spec; the patterns
        // are rebuilt only if the row in the database holds a different one.
        updateImpl(() -> internalResetAfterUpdate(getRefSpecCustom(), isUpdateOptional), isUpdateOptional);
    }

    private void internalResetAfterUpdate(String oldCustomRefSpec, boolean isUpdateOptional) {
        GitRepositoryView newEntity = dao.getById(entity.getID());
        if (newEntity == null) {
            if (!isUpdateOptional) {
                throw new InternalNoSuchRepoException(entity.getID());
            }
        } else {
            // The new repoUpdateId must be computed before entity is replaced, because
            // getNewRepoUpdateId compares the new row with getters that still read the old entity.
            setRepoUpdateId(getNewRepoUpdateId(newEntity));
            entity = newEntity;

            String newCustomRefSpec = getRefSpecCustom();
            // StringUtils.equals treats two nulls as equal, so an unchanged spec leaves the cache
            // as it is, even when it is still null and will be built lazily later.
            if (!StringUtils.equals(oldCustomRefSpec, newCustomRefSpec)) {
                customRefSpecCache = calculateCustomRefSpecPatterns(newCustomRefSpec);
            }

            // The renderer captures the main branch, so it is rebuilt from the new entity on next
            // use.
            resetWebLink();
        }
    }

    @Override
    public CachedRepositoryInfo getCachedInfo() {
        return cachedInfo;
    }

    @Override
    public GProperties getEntity() {
        return entity;
    }

    @Override
    public Date getLastIndexedDate() {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        // Stored as epoch millis; null means no index date is recorded, and that is returned as a
        // null Date.
        Long lastIndexedDate = info.getLastIndexedDate();
        return null != lastIndexedDate ? new Date(lastIndexedDate) : null;
    }

    @Override
    public void setLastIndexedDate(Date date) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        // Dereferences date, so a null argument throws NullPointerException;
        // resetLastIndexedCommitInfo is the way to clear the value.
        info.setLastIndexedDate(date.getTime());
    }

    @Override
    public void resetLastIndexedCommitInfo() {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        info.setLastIndexedDate(null);
        info.setLastIndexedRef(null);
    }

    @Override
    public void resetBranchesInfo() {
        // Replaces the indexed-branches map with an immutable empty map instead of clearing the
        // existing one.
        getCachedInfo().getInfo().setIndexedBranches(Collections.emptyMap());
    }

    @Override
    public long getLastMRIndexedDate() {
        return getCachedInfo().getInfo().getLastMRIndexedDate();
    }

    @Override
    public void setLastMRIndexedDate(long date) {
        getCachedInfo().getInfo().setLastMRIndexedDate(date);
    }

    @Override
    public void resetLastMRIndexedInfo() {
        // The value is a primitive long, so 0 takes the place of "no date"; getLastMRIndexedDate
        // then returns 0.
        getCachedInfo().getInfo().setLastMRIndexedDate(0L);
    }

    @Override
    public String getRepositoryHostingUrl() {
        return getRepositoryHostingUrl(getRepositoryKey());
    }

    @Override
    public String getRepositoryHostingUrl(String key) {
        if (null != key) {
            try {
                // URLEncoder encodes a space as '+', so key "my repo" with base URL B gives B +
                // "/git/my+repo.git". Every Java platform must support UTF-8, so the wrapped
                // exception is not expected in practice.
                key = URLEncoder.encode(key, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return applicationProperties.getString("jira.baseurl") + "/git/" + key + ".git";
    }

    @Override
    public String getRepositoryKey() {
        return entity.getRepositoryKey();
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        entity.setTrackedFolderId(trackedFolderId);
        dao.save(entity);
    }

    @Override
    public Integer getTrackedFolderId() {
        return entity.getTrackedFolderId();
    }

    @Override
    public void setFolderDepth(Integer folderDepth) {
        entity.setFolderDepth(folderDepth);
        dao.save(entity);
    }

    @Override
    public Integer getFolderDepth() {
        return entity.getFolderDepth();
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getRoot() {
        return entity.getRoot();
    }

    @Override
    public String getAbsoluteRoot() {
        return jiraUtils.getAbsoluteRepositoryRoot(entity.getRealRoot(), entity.isAbsoluteRoot());
    }

    @Override
    public String getRealRoot() {
        return entity.getRealRoot();
    }

    @Override
    public Boolean isAbsoluteRoot() {
        return entity.isAbsoluteRoot();
    }

    @Override
    public void setRootPair(ImmutablePair<String, Boolean> rootPair) {
        entity.setRealRoot(rootPair.getLeft());
        entity.setAbsoluteRoot(rootPair.getRight());
        // A new root changes where the repository lives on disk, so repoUpdateId is renewed before
        // the save.
        setRepoUpdateId(System.currentTimeMillis());
        dao.save(entity);
    }

    @Override
    public String getOrigin() {
        return entity.getOrigin();
    }

    @Override
    public Long getGithubAppId() {
        return entity.getGithubAppId();
    }

    @Override
    public void setGithubAppId(Long appId) {
        entity.setGithubAppId(appId);
    }

    @Override
    public String getGithubAppSecret() {
        return entity.getGithubAppSecret();
    }

    @Override
    public void setGithubAppSecret(String githubAppSecret) {
        entity.setGithubAppSecret(githubAppSecret);
    }

    @Override
    public String getGithubAppPem() {
        return entity.getGithubAppPem();
    }

    @Override
    public void setGithubAppPem(String pem) {
        entity.setGithubAppPem(pem);
    }

    @Override
    public Boolean getGithubAppSuspended() {
        return entity.getGithubAppSuspended();
    }

    @Override
    public void setGithubAppSuspended(Boolean suspended) {
        entity.setGithubAppSuspended(suspended);
        dao.save(entity);
    }

    @Override
    public String getGithubAppName() {
        return entity.getGithubAppName();
    }

    @Override
    public void setGithubAppName(String name) {
        entity.setGithubAppName(name);
    }

    @Override
    public String getGithubAppHtmlUrl() {
        return entity.getGithubAppHtmlUrl();
    }

    @Override
    public void setGithubAppHtmlUrl(String url) {
        entity.setGithubAppHtmlUrl(url);
    }

    @Override
    public Integer getGithubAppInstallationId() {
        return entity.getGithubAppInstallationId();
    }

    @Override
    public void setGithubAppInstallationId(Integer installationId) {
        entity.setGithubAppInstallationId(installationId);
    }

    @Override
    public String getGithubAppSlug() {
        return entity.getGithubAppSlug();
    }

    @Override
    public void setGithubAppSlug(String appSlug) {
        entity.setGithubAppSlug(appSlug);
    }

    @Override
    public String getGithubAppOrg() {
        return entity.getGithubAppOrg();
    }

    @Override
    public void setGithubAppOrg(String appOrg) {
        entity.setGithubAppOrg(appOrg);
    }

    @Override
    public String getGithubAppClientId() {
        return entity.getGithubAppClientId();
    }

    @Override
    public void setGithubAppClientId(String appClientId) {
        entity.setGithubAppClientId(appClientId);
    }

    @Override
    public String getGithubAppClientSecret() {
        return entity.getGithubAppClientSecret();
    }

    @Override
    public void setGithubAppClientSecret(String appClientSecret) {
        entity.setGithubAppClientSecret(appClientSecret);
    }

    @Override
    public String getGithubAppWebhookSecret() {
        return entity.getGithubAppWebhookSecret();
    }

    @Override
    public void setGithubAppWebhookSecret(String appWebhookSecret) {
        entity.setGithubAppWebhookSecret(appWebhookSecret);
    }

    @Override
    public Integer getSshKeyId() {
        Integer sshKeyId = entity.getSshKeyId();
        // NONE_SSH_KEY_ID is the stored marker for "no key" and is reported as null; setSshKeyId
        // converts null back to that marker, so the two round-trip.
        return GitPropertyKey.NONE_SSH_KEY_ID.equals(sshKeyId) ? null : sshKeyId;
    }

    @Override
    public String getDisplayName() {
        return entity.getDisplayName();
    }

    @Override
    public Boolean getEnableFetches() {
        Boolean result = entity.getEnableFetches();
        // Like the other Boolean and Integer getters that follow this pattern, a null column falls
        // back to the GitPropertyKey default, so callers never see null from it.
        return result != null
                ? result
                : GitPropertyKey.GIT_ENABLE_FETCHES.getDefaultBooleanValue();
    }

    @Override
    public Boolean getSendCommitEmails() {
        Boolean result = entity.getSendCommitEmails();
        return result != null
                ? result
                : GitPropertyKey.GIT_SEND_COMMIT_EMAILS.getDefaultBooleanValue();
    }

    @Override
    public Integer getMaxMinsToCommitEmail() {
        Integer result = entity.getMaxMinsToCommitEmail();
        return result != null
                ? result
                : GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL.getDefaultIntValue();
    }

    @Override
    public Boolean isRevisionIndexing() {
        Boolean result = entity.getRevisionIndexing();
        return result != null
                ? result
                : GitPropertyKey.GIT_REVISION_INDEXING_KEY.getDefaultBooleanValue();
    }

    @Override
    public String getUsername() {
        return entity.getUsername();
    }

    @Override
    public EncryptedString getPassword() {
        return entity.getEncryptedPassword();
    }

    @Override
    public EncryptedString getPat() {
        return entity.getEncryptedPat();
    }

    @Override
    public String getMainBranch() {
        return entity.getMainBranch();
    }

    @Override
    public String getTagsFilter() {
        return entity.getTagsFilter();
    }

    @Override
    public String getPrHideFilter() {
        return entity.getPrHideFilter();
    }

    @Override
    public void setPrHideFilter(String prHideFilter) {
        entity.setPrHideFilter(prHideFilter);
    }

    @Override
    public Boolean isRequireUserPat() {
        // Either global switch forces true whatever the repository says. Otherwise the raw
        // per-repository value is returned, and that value may be null.
        if (Boolean.TRUE.equals(globalSettingsManager.getRequireUserPat()) ||
                Boolean.TRUE.equals(globalSettingsManager.getSecureMode())) {
            return true;
        } else {
            return entity.isRequireUserPat();
        }
    }

    @Override
    public Boolean isDisabled() {
        Boolean disabled = entity.isDisabled();
        // A null column counts as disabled, so a row that never had the flag set is treated as
        // disabled and is never activated by initActiveState or updateImpl.
        return null == disabled || disabled;
    }

    @Override
    public Boolean isHosted() {
        Boolean result = entity.isHosted();
        return result != null
                ? result
                : GitPropertyKey.GIT_REPOSITORY_HOSTED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isSmartCommitsEnabled() {
        Boolean result = entity.isSmartCommitsEnabled();
        return result != null
                ? result
                : GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isGitViewerEnabled() {
        // The global repository browser setting must be exactly TRUE; null or false turns the
        // viewer off even when this repository enables it.
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser())) {
            return false;
        }
        Boolean result = entity.isGitViewerEnabled();
        return result != null
                ? result
                : GitPropertyKey.GIT_VIEWER_ENABLED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isSourcesDiffViewEnabled() {
        // Same gate as the viewer above: without the global diff setting set to TRUE, the
        // repository flag is ignored.
        if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledSourceCodeDiff())) {
            return false;
        }
        Boolean result = entity.isSourcesDiffViewEnabled();
        return result != null
                ? result
                : GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isGlobal() {
        Boolean result = entity.isGlobal();
        return result != null
                ? result
                : GitPropertyKey.GIT_REPOSITORY_GLOBAL.getDefaultBooleanValue();
    }

    @Override
    public Date getInitDate() {
        return entity.getInitDate();
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        Boolean result = entity.isCommitsValidationRequired();
        return result != null
                ? result
                : GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue();
    }

    @Override
    public void setSshKeyId(Integer sshKeyId) {
        // Stores the NONE marker for null so the column always holds a value that getSshKeyId can
        // map back.
        entity.setSshKeyId(sshKeyId == null ? GitPropertyKey.NONE_SSH_KEY_ID : sshKeyId);
        dao.save(entity);
    }

    @Override
    public void setMainBranch(String mainBranch) {
        entity.setMainBranch(mainBranch);
        // A branch change renews repoUpdateId and clears the cached first-commit ref, which
        // belongs to the old branch. After the save, the web link is reset because its renderer
        // was built with the old branch.
        setRepoUpdateId(System.currentTimeMillis());
        getCachedInfo().getInfo().setFirstCommitRef(null);
        dao.save(entity);
        resetWebLink();
    }

    @Override
    public void setDisabled(Boolean disabled) {
        entity.setDisabled(disabled);
        // Enabling or disabling changes what gets fetched, so repoUpdateId is renewed.
        setRepoUpdateId(System.currentTimeMillis());
        dao.save(entity);
    }

    @Override
    public void setHosted(Boolean hosted) {
        entity.setHosted(hosted);
        dao.save(entity);
    }

    @Override
    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        entity.setSmartCommitsEnabled(smartCommitsEnabled);
        dao.save(entity);
    }

    @Override
    public void setGitViewerEnabled(Boolean gitViewerEnabled) {
        entity.setGitViewerEnabled(gitViewerEnabled);
        dao.save(entity);
    }

    @Override
    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled) {
        entity.setSourcesDiffViewEnabled(sourcesDiffViewEnabled);
        dao.save(entity);
    }

    @Override
    public Boolean isDisableSslVerification() {
        Boolean result = entity.isDisableSslVerification();
        return result != null
                ? result
                : GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue();
    }

    @Override
    public void setGlobal(Boolean global) {
        // The old value is read raw, before defaults, so Objects.equals sees null to false as a
        // change and fires the callback, while null to null does not. The callback runs after the
        // save.
        Boolean oldValue = entity.isGlobal();
        entity.setGlobal(global);
        dao.save(entity);
        if (!Objects.equals(oldValue, global)) {
            setGlobalCallback.run();
        }
    }

    @Override
    public void setRequireUserPat(Boolean isRequireUserPat) {
        entity.setRequireUserPat(isRequireUserPat);
        dao.save(entity);
    }

    @Override
    public void setInitDate(Date initDate) {
        entity.setInitDate(initDate);
        dao.save(entity);
    }

    @Override
    public IntegrationType getIntegrationType() {
        return entity.getIntegrationType();
    }

    @Override
    public void setIntegrationType(IntegrationType integrationType) {
        entity.setIntegrationType(integrationType);
        dao.save(entity);
    }

    @Override
    public Boolean isTrustFolderStat() {
        Boolean result = entity.isTrustFolderStat();
        return result != null
                ? result
                : GitPropertyKey.GIT_TRUST_FOLDER_STAT.getDefaultBooleanValue(jiraUtils.isDataCenter());
    }

    @Override
    public void setRepoUpdateId(Long repoUpdateId) {
        this.repoUpdateId = repoUpdateId;
    }

    @Override
    public Long getRepoUpdateId() {
        // Created lazily from the current time, so repeated calls return the same value until a
        // setter or reload replaces it.
        if (repoUpdateId == null) {
            repoUpdateId = System.currentTimeMillis();
        }
        return repoUpdateId;
    }

    @Override
    public void setExternalRepositoryProps(ExternalRepository props) {

    }

    @Override
    public IntegrationType isExternalRepoApiSupported() {
        return null;
    }

    private Long getNewRepoUpdateId(GProperties properties) {
        // The absolute root is resolved from the new row's values, falling back to the current
        // ones where the new row has null.
        String absoluteRoot = jiraUtils.getAbsoluteRepositoryRoot(
                ObjectUtils.firstNonNull(properties.getRealRoot(), getRealRoot()),
                ObjectUtils.firstNonNull(properties.isAbsoluteRoot(), isAbsoluteRoot())
        );
        // The comparison covers origin, roots, disabled flag, main branch, indexing, tags filter
        // and ref spec settings. If only the display name changed, the current id is kept. If the
        // tags filter went from null to "v*", the id becomes the current time.
        if (Objects.equals(properties.getOrigin(), getOrigin()) &&
                Objects.equals(properties.getRoot(), getRoot()) &&
                Objects.equals(properties.getRealRoot(), getRealRoot()) &&
                Objects.equals(absoluteRoot, getAbsoluteRoot()) &&
                Objects.equals(properties.isDisabled(), isDisabled()) &&
                Objects.equals(properties.getMainBranch(), getMainBranch()) &&
                Objects.equals(properties.getRevisionIndexing(), isRevisionIndexing()) &&
                Objects.equals(properties.getTagsFilter(), getTagsFilter()) &&
                Objects.equals(properties.isRefSpecHeads(), isRefSpecHeads()) &&
                Objects.equals(properties.isRefSpecTags(), isRefSpecTags()) &&
                Objects.equals(properties.isRefSpecNotes(), isRefSpecNotes()) &&
                Objects.equals(properties.isRefSpecChanges(), isRefSpecChanges()) &&
                Objects.equals(properties.getRefSpecCustom(), getRefSpecCustom())) {
            return getRepoUpdateId();
        }
        return System.currentTimeMillis();
    }

    @Override
    public Boolean isRefSpecHeads() {
        Boolean result = entity.isRefSpecHeads();
        return result != null
                ? result
                : GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue();
    }

    @Override
    public void setRefSpecHeads(Boolean refSpecHeads) {
        entity.setRefSpecHeads(refSpecHeads);
        dao.save(entity);
    }

    @Override
    public Boolean isRefSpecTags() {
        Boolean result = entity.isRefSpecTags();
        return result != null
                ? result
                : GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue();
    }

    @Override
    public void setRefSpecTags(Boolean refSpecTags) {
        entity.setRefSpecTags(refSpecTags);
        dao.save(entity);
    }

    @Override
    public Boolean isRefSpecNotes() {
        Boolean result = entity.isRefSpecNotes();
        return result != null
                ? result
                : GitPropertyKey.GIT_REF_SPEC_NOTES.getDefaultBooleanValue();
    }

    @Override
    public void setRefSpecNotes(Boolean refSpecNotes) {
        entity.setRefSpecNotes(refSpecNotes);
        dao.save(entity);
    }

    @Override
    public Boolean isRefSpecChanges() {
        Boolean result = entity.isRefSpecChanges();
        return result != null
                ? result
                : GitPropertyKey.GIT_REF_SPEC_CHANGES.getDefaultBooleanValue();
    }

    @Override
    public void setRefSpecChanges(Boolean refSpecChanges) {
        entity.setRefSpecChanges(refSpecChanges);
        dao.save(entity);
    }

    @Override
    public String getRefSpecCustom() {
        return entity.getRefSpecCustom();
    }

    @Override
    public void setRefSpecCustom(String refSpecCustom) {
        entity.setRefSpecCustom(refSpecCustom);
        dao.save(entity);

        // Rebuilt eagerly after the save so the cache matches the stored value.
        customRefSpecCache = calculateCustomRefSpecPatterns(refSpecCustom);
    }

    @Override
    public GProperties.State getState() {
        return entity.getState();
    }

    @Override
    public void setState(GProperties.State state) {
        entity.setState(state);
        dao.save(entity);
    }

    @Override
    public String getGroup() {
        return entity.getGroupName();
    }

    @Override
    public void setGroup(String group) {
        entity.setGroupName(group);
        dao.save(entity);
    }

    public Collection<Pattern> getCustomRefSpecCache() {
        // Built on first use from the current entity; an empty collection is cached too, so a
        // blank spec is not parsed again.
        if (customRefSpecCache == null) {
            customRefSpecCache = calculateCustomRefSpecPatterns(entity.getRefSpecCustom());
        }
        return customRefSpecCache;
    }

    private Collection<Pattern> calculateCustomRefSpecPatterns(String customRefSpec) {
        Collection<Pattern> collection = new ArrayList<>();
        try {
            if (StringUtils.isNotBlank(customRefSpec)) {
                List<RefSpec> refSpecs = getRefSpecs(customRefSpec);
                for (RefSpec refSpec : refSpecs) {
                    List<String> specs = new ArrayList<>(2);
                    if (StringUtils.isNotBlank(refSpec.getSource())) {
                        specs.add(refSpec.getSource());
                    }
                    if (StringUtils.isNotBlank(refSpec.getDestination())) {
                        specs.add(refSpec.getDestination());
                    }
                    for (String spec : specs) {
                        if (spec.contains("*")) {
                            String customRefSpecRegex = spec.replace("*", "(.+)");
                            collection.add(Pattern.compile(customRefSpecRegex));
                        } else {
                            collection.add(Pattern.compile(spec));
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any parse or compile error is logged and swallowed; patterns added before the
            // failure stay in the returned collection.
            log.error("Can't calculate custom ref spec pattern cache", throwable);
        }

        return collection;
    }

    private static List<RefSpec> getRefSpecs(String refSpecCustom) {
        List<RefSpec> result = new ArrayList<>();

        if (StringUtils.isNotBlank(refSpecCustom)) {
            // Splits on commas and trims each piece; a blank or null input yields an empty list.
            String[] refSpecs = refSpecCustom.split(",");
            for (String refSpec : refSpecs) {
                result.add(new RefSpec(refSpec.trim()));
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "gitManager[id=" + id + ']';
    }

    /**
     * A null new value counts as "not supplied" and never throws. With old "main", a new "dev"
     * throws BadRepositoryPropertyException carrying adviceKey, while a new "main" or null passes.
     */
    protected <T> void throwIfChanged(GProperties updated, Function<GProperties, T> propExtractor, String adviceKey) {
        T oldValue = propExtractor.apply(entity);
        T newValue = propExtractor.apply(updated);
        if (null != newValue && !newValue.equals(oldValue)) {
            throw new BadRepositoryPropertyException(adviceKey);
        }
    }
}
