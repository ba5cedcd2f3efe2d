/*
 * Holds one repository's stored configuration as paired getters and setters, plus a nested Util
 * class of static helpers that copy, merge, default or clear those values between two such
 * objects. Active Objects annotations (net.java.ao) mark which accessors are left out of the
 * schema mapping and which text columns have no length limit. Most values are boxed (Boolean,
 * Integer), so null can mean "unset". fillDefaults replaces only nulls with defaults from
 * GitPropertyKey, and the merge helpers skip nulls so that a partial update keeps stored values.
 * fillProperties copies a source almost wholesale and derives the working root from the stored
 * real root, while fillEntityFromProperties merges an update into an existing entity and
 * recomputes that root afterwards. The web-link format strings are gathered into a WebLink by
 * getWebLinking and written back by setWebLinking.
 */
package com.alnodex.jira.git.services.props;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplate;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManager;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;

import java.util.Date;

import javax.annotation.Nonnull;

import net.java.ao.schema.Ignore;
import net.java.ao.schema.StringLength;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Every Util helper reads and writes only through these accessors, so a new setting needs a
 * getter, a setter and, wherever it should be carried over, a matching line in each helper that
 * copies, defaults or clears it.
 */
public interface GProperties {

    /**
     * fillProperties copies the state unconditionally, while fillEntityFromProperties and
     * cloneProperties copy it only when non-null, so a null state in an update keeps the entity's
     * current one.
     */
    enum State {
        NOT_INITIALIZED, INITIALIZED
    }

    @Ignore
    Integer getId();

    /**
     * Working root path, which the Util helpers never copy directly: they recompute it with
     * JiraUtils.getAbsoluteRepositoryRoot from the real root and the absolute flag. The exception
     * is setRootToAbsolutePath, which makes it equal to the real root.
     */
    String getRoot();

    /**
     * Root as stored; fillEntityFromProperties overwrites it only when the update carries a
     * non-null value, and then derives getRoot from whatever the entity ends up holding.
     */
    String getRealRoot();

    /**
     * Boxed, so it may be null; it is passed as-is to getAbsoluteRepositoryRoot, and
     * cleanConnectionSettings sets it back to null.
     */
    Boolean isAbsoluteRoot();

    String getOrigin();

    Long getGithubAppId();

    String getGithubAppSecret();

    /**
     * Unlimited string length lets the PEM text exceed the default column size; getApiPath and
     * getApiFilter use the same annotation for the same reason.
     */
    @StringLength(StringLength.UNLIMITED)
    String getGithubAppPem();

    /**
     * Unlike the other GitHub App fields, this flag and the installation id are copied by
     * fillEntityFromProperties even when null, so an update that lacks them clears the entity's
     * values.
     */
    Boolean getGithubAppSuspended();

    String getGithubAppName();

    String getGithubAppHtmlUrl();

    Integer getGithubAppInstallationId();

    String getGithubAppSlug();

    String getGithubAppOrg();

    String getGithubAppClientId();

    String getGithubAppClientSecret();

    String getGithubAppWebhookSecret();

    Integer getSshKeyId();

    String getGroupName();

    String getDisplayName();

    /**
     * Computed on each call from the group and display names by B3StringUtils; nothing stores it,
     * so it has no setter to keep in sync.
     */
    default String getFullDisplayName() {
        return B3StringUtils.getFullDisplayName(getGroupName(), getDisplayName());
    }

    String getRepositoryKey();

    Boolean getEnableFetches();

    Boolean getSendCommitEmails();

    Integer getMaxMinsToCommitEmail();

    Boolean getRevisionIndexing();

    @Deprecated
    Integer getRevisionCacheSize();

    /**
     * Type key that getWebLinking passes to WebLinkTemplateManager.getByType to find a template
     * name; it travels with the seven format strings below through getWebLinking, setWebLinking
     * and cloneProperties.
     */
    @Deprecated
    String getWebLinkType();

    String getUsername();

    @Ignore
    EncryptedString getEncryptedPassword();

    @Ignore
    EncryptedString getEncryptedPat();

    /**
     * The seven format strings, from this one through getBranchLinkFormat, are read together by
     * getWebLinking, which returns null only when all seven are null. setWebLinking and
     * cloneProperties overwrite them, nulls included.
     */
    @Deprecated
    String getChangesetFormat();

    @Deprecated
    String getFileAddedFormat();

    @Deprecated
    String getViewFormat();

    @Deprecated
    String getFileModifiedFormat();

    @Deprecated
    String getFileDeletedFormat();

    @Deprecated
    String getMergeRequestFormat();

    @Deprecated
    String getBranchLinkFormat();

    String getMainBranch();

    /**
     * Boxed flags like this one use null for "unset": fillDefaults fills a null from
     * GitPropertyKey, and the merge helpers skip a null source instead of clearing the target.
     */
    Boolean isDisabled();

    Boolean isHosted();

    Boolean isSmartCommitsEnabled();

    Boolean isGitViewerEnabled();

    Boolean isSourcesDiffViewEnabled();

    Boolean isGlobal();

    Date getInitDate();

    Boolean isCommitsValidationRequired();

    /**
     * cleanRepositorySettings nulls this filter, but fillDefaults has no default for it, so it
     * stays null until it is set again.
     */
    String getTagsFilter();

    /**
     * Regular expression of the source branches whose merge requests are hidden on the issue panel.
     */
    String getPrHideFilter();

    Boolean isRequireUserPat();

    Integer getTrackedFolderId();

    /**
     * fillDefaults gives a null depth the integer default from GitPropertyKey, and
     * cleanConnectionSettings resets it to null.
     */
    Integer getFolderDepth();

    /**
     * fillEntityFromProperties copies the integration type only when it is non-null, and neither
     * clean helper resets it, so it survives both.
     */
    IntegrationType getIntegrationType();

    Boolean isDisableSslVerification();

    @Deprecated
    String getGitLabScanQueryParams();

    @StringLength(StringLength.UNLIMITED)
    String getApiPath();

    @StringLength(StringLength.UNLIMITED)
    String getApiFilter();

    String getTfsCollection();

    String getAwsRegion();

    Boolean isRefSpecHeads();

    Boolean isRefSpecTags();

    Boolean isRefSpecNotes();

    Boolean isRefSpecChanges();

    String getRefSpecCustom();

    /**
     * Defaulted apart from the other flags, by fillDefaultTrustFolderStat, because its default
     * depends on the isDataCenter flag; fillDefaults leaves it null.
     */
    Boolean isTrustFolderStat();

    @Deprecated
    @JsonIgnore
    default Boolean isLimitGitData() {
        return true;
    }

    State getState();

    @Ignore
    void setId(Integer repositoryId);

    void setRoot(String rootDirectory);

    void setRealRoot(String rootDirectory);

    void setAbsoluteRoot(Boolean isAbsoluteRoot);

    @Ignore
    default void setRootToAbsolutePath(String absolutePath) {
        setRoot(absolutePath);
        setRealRoot(absolutePath);
        setAbsoluteRoot(true);
    }

    void setOrigin(String origin);

    void setGithubAppId(Long appId);

    void setGithubAppSecret(String appSecret);

    void setGithubAppPem(String pem);

    void setGithubAppSuspended(Boolean suspended);

    void setGithubAppName(String appName);

    void setGithubAppHtmlUrl(String htmlUrl);

    void setGithubAppInstallationId(Integer installationIs);

    void setGithubAppSlug(String slug);

    void setGithubAppOrg(String org);

    void setGithubAppClientId(String appClientId);

    void setGithubAppClientSecret(String clientSecret);

    void setGithubAppWebhookSecret(String webhookSecret);

    void setSshKeyId(Integer sshKeyId);

    void setGroupName(String groupName);

    void setDisplayName(String displayName);

    void setRepositoryKey(String repositoryKey);

    void setEnableFetches(Boolean enableFetches);

    void setMaxMinsToCommitEmail(Integer mins);

    void setSendCommitEmails(Boolean sendEmails);

    void setRevisionIndexing(Boolean indexing);

    @Deprecated
    void setRevisionCacheSize(Integer size);

    @Deprecated
    void setWebLinkType(String webLinkType);

    void setUsername(String username);

    @Ignore
    void setEncryptedPassword(@Nonnull EncryptedString password);

    @Ignore
    void setEncryptedPat(@Nonnull EncryptedString pat);

    @Deprecated
    void setChangesetFormat(String changesetFormat);

    @Deprecated
    void setFileAddedFormat(String fileAddedFormat);

    @Deprecated
    void setViewFormat(String viewFormat);

    @Deprecated
    void setFileModifiedFormat(String fileModifiedFormat);

    @Deprecated
    void setFileDeletedFormat(String fileDeletedFormat);

    @Deprecated
    void setMergeRequestFormat(String mergeRequestFormat);

    @Deprecated
    void setBranchLinkFormat(String branchLinkFormat);

    void setMainBranch(String mainBranch);

    void setDisabled(Boolean disabled);

    void setHosted(Boolean hosted);

    void setSmartCommitsEnabled(Boolean smartCommitsEnabled);

    void setGitViewerEnabled(Boolean gitViewerEnabled);

    void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled);

    void setGlobal(Boolean global);

    void setInitDate(Date initDate);

    void setCommitsValidationRequired(Boolean commitsValidationRequired);

    void setTagsFilter(String tagsFilter);

    void setPrHideFilter(String prHideFilter);

    void setRequireUserPat(Boolean requireUserPat);

    void setTrackedFolderId(Integer trackedFolderId);

    void setIntegrationType(IntegrationType integrationType);

    void setDisableSslVerification(Boolean disableSslVerification);

    /**
     * The empty body discards the argument, so the limit-git-data step in fillEntityFromProperties
     * changes nothing for implementations that keep this default.
     */
    @Deprecated
    default void setLimitGitData(Boolean limitGitData) {
    }

    @Deprecated
    void setGitLabScanQueryParams(String queryParams);

    void setApiPath(String apiPath);

    void setApiFilter(String apiFilter);

    void setFolderDepth(Integer folderDepth);

    void setTfsCollection(String tfsCollection);

    void setAwsRegion(String awsRegion);

    void setRefSpecHeads(Boolean refSpecHeads);

    void setRefSpecTags(Boolean refSpecTags);

    void setRefSpecNotes(Boolean refSpecNotes);

    void setRefSpecChanges(Boolean refSpecChanges);

    void setRefSpecCustom(String refSpecCustom);

    void setTrustFolderStat(Boolean trustFolderStat);

    void setState(State state);

    /**
     * Stateless static helpers. Most of them mutate the objects passed in, and fillProperties and
     * the clean helpers return that same target so callers can chain; getWebLinking alone builds a
     * new object.
     */
    class Util {
        /**
         * Initialize the current repository properties objects with param into parameters.
         */
        public static <T extends GProperties> T fillProperties(T properties, GProperties repository, JiraUtils jiraUtils) {
            // Copies without null checks, so any null in repository replaces the target's value;
            // fillEntityFromProperties, by contrast, skips nulls.
            properties.setId(repository.getId());
            properties.setRealRoot(repository.getRealRoot());
            properties.setAbsoluteRoot(repository.isAbsoluteRoot());
            // The root is derived rather than copied: the source's real root and absolute flag go
            // through getAbsoluteRepositoryRoot, so the target's root can differ from
            // repository.getRoot().
            properties.setRoot(jiraUtils.getAbsoluteRepositoryRoot(repository.getRealRoot(), repository.isAbsoluteRoot()));
            properties.setOrigin(repository.getOrigin());
            properties.setSshKeyId(repository.getSshKeyId());
            properties.setGroupName(repository.getGroupName());
            properties.setDisplayName(repository.getDisplayName());
            properties.setRevisionIndexing(repository.getRevisionIndexing());
            // The deprecated web-link fields are still copied, so a filled object can feed
            // getWebLinking and yield the same WebLink as the source.
            properties.setWebLinkType(repository.getWebLinkType());
            properties.setViewFormat(repository.getViewFormat());
            properties.setChangesetFormat(repository.getChangesetFormat());
            properties.setFileAddedFormat(repository.getFileAddedFormat());
            properties.setFileModifiedFormat(repository.getFileModifiedFormat());
            properties.setFileDeletedFormat(repository.getFileDeletedFormat());
            properties.setMergeRequestFormat(repository.getMergeRequestFormat());
            properties.setBranchLinkFormat(repository.getBranchLinkFormat());
            properties.setEnableFetches(repository.getEnableFetches());
            properties.setSendCommitEmails(repository.getSendCommitEmails());
            properties.setMaxMinsToCommitEmail(repository.getMaxMinsToCommitEmail());
            properties.setUsername(repository.getUsername());
            properties.setEncryptedPassword(repository.getEncryptedPassword());
            properties.setEncryptedPat(repository.getEncryptedPat());
            properties.setMainBranch(repository.getMainBranch());
            properties.setDisabled(repository.isDisabled());
            properties.setSmartCommitsEnabled(repository.isSmartCommitsEnabled());
            properties.setGitViewerEnabled(repository.isGitViewerEnabled());
            properties.setSourcesDiffViewEnabled(repository.isSourcesDiffViewEnabled());
            properties.setDisableSslVerification(repository.isDisableSslVerification());
            properties.setGlobal(repository.isGlobal());
            properties.setInitDate(repository.getInitDate());
            properties.setHosted(repository.isHosted());
            properties.setCommitsValidationRequired(repository.isCommitsValidationRequired());
            properties.setTagsFilter(repository.getTagsFilter());
            properties.setPrHideFilter(repository.getPrHideFilter());
            properties.setRequireUserPat(repository.isRequireUserPat());
            properties.setTrackedFolderId(repository.getTrackedFolderId());
            properties.setIntegrationType(repository.getIntegrationType());
            properties.setGitLabScanQueryParams(repository.getGitLabScanQueryParams());
            properties.setApiPath(repository.getApiPath());
            properties.setApiFilter(repository.getApiFilter());
            properties.setFolderDepth(repository.getFolderDepth());
            properties.setTfsCollection(repository.getTfsCollection());
            properties.setAwsRegion(repository.getAwsRegion());
            properties.setRefSpecHeads(repository.isRefSpecHeads());
            properties.setRefSpecTags(repository.isRefSpecTags());
            properties.setRefSpecNotes(repository.isRefSpecNotes());
            properties.setRefSpecChanges(repository.isRefSpecChanges());
            properties.setRefSpecCustom(repository.getRefSpecCustom());
            properties.setTrustFolderStat(repository.isTrustFolderStat());
            properties.setState(repository.getState());
            // The GitHub App fields are copied last and unconditionally, like the rest; the order
            // among these setters does not matter because none of them reads another field.
            properties.setGithubAppId(repository.getGithubAppId());
            properties.setGithubAppSecret(repository.getGithubAppSecret());
            properties.setGithubAppOrg(repository.getGithubAppOrg());
            properties.setGithubAppName(repository.getGithubAppName());
            properties.setGithubAppSlug(repository.getGithubAppSlug());
            properties.setGithubAppHtmlUrl(repository.getGithubAppHtmlUrl());
            properties.setGithubAppPem(repository.getGithubAppPem());
            properties.setGithubAppWebhookSecret(repository.getGithubAppWebhookSecret());
            properties.setGithubAppClientId(repository.getGithubAppClientId());
            properties.setGithubAppClientSecret(repository.getGithubAppClientSecret());
            properties.setGithubAppInstallationId(repository.getGithubAppInstallationId());
            properties.setGithubAppSuspended(repository.getGithubAppSuspended());
            // Returns the very object passed in as properties, typed as T, so a caller keeps its
            // subtype without a cast.
            return properties;
        }

        /**
         * Fill RepositoryProperties objects properties with properties
         */
        public static void fillEntityFromProperties(GProperties entity, GProperties properties, JiraUtils jiraUtils) {
            // Merges an update into entity. For most fields a null in properties means "leave
            // unchanged", so an update object only needs the fields being changed.
            if (null != properties.getGroupName()) {
                entity.setGroupName(properties.getGroupName());
            }
            if (null != properties.getDisplayName()) {
                entity.setDisplayName(properties.getDisplayName());
            }
            if (null != properties.getOrigin()) {
                entity.setOrigin(properties.getOrigin());
            }
            if (null != properties.getGithubAppId()) {
                entity.setGithubAppId(properties.getGithubAppId());
            }
            if (null != properties.getGithubAppSecret()) {
                entity.setGithubAppSecret(properties.getGithubAppSecret());
            }
            if (null != properties.getGithubAppName()) {
                entity.setGithubAppName(properties.getGithubAppName());
            }
            if (null != properties.getGithubAppSlug()) {
                entity.setGithubAppSlug(properties.getGithubAppSlug());
            }
            if (null != properties.getGithubAppHtmlUrl()) {
                entity.setGithubAppHtmlUrl(properties.getGithubAppHtmlUrl());
            }
            if (null != properties.getGithubAppPem()) {
                entity.setGithubAppPem(properties.getGithubAppPem());
            }
            // These two are copied unconditionally, unlike their neighbours. For example, an
            // update with only the group name set still resets the installation id and the
            // suspended flag to null.
            entity.setGithubAppInstallationId(properties.getGithubAppInstallationId());
            entity.setGithubAppSuspended(properties.getGithubAppSuspended());
            if (null != properties.getGithubAppOrg()) {
                entity.setGithubAppOrg(properties.getGithubAppOrg());
            }
            if (null != properties.getGithubAppClientId()) {
                entity.setGithubAppClientId(properties.getGithubAppClientId());
            }
            if (null != properties.getGithubAppClientSecret()) {
                entity.setGithubAppClientSecret(properties.getGithubAppClientSecret());
            }
            if (null != properties.getGithubAppWebhookSecret()) {
                entity.setGithubAppWebhookSecret(properties.getGithubAppWebhookSecret());
            }
            // The real root and the absolute flag are merged first, so the root derivation just
            // below sees their final values.
            if (null != properties.getRealRoot()) {
                entity.setRealRoot(properties.getRealRoot());
            }
            if (null != properties.isAbsoluteRoot()) {
                entity.setAbsoluteRoot(properties.isAbsoluteRoot());
            }
            // Reads back from entity, not properties, so the root reflects the merged values. For
            // example, an update with a null real root keeps the entity's stored real root and
            // still recomputes the root from it.
            entity.setRoot(jiraUtils.getAbsoluteRepositoryRoot(entity.getRealRoot(), entity.isAbsoluteRoot()));
            if (null != properties.getMainBranch()) {
                entity.setMainBranch(properties.getMainBranch());
            }
            if (null != properties.getRepositoryKey()) {
                entity.setRepositoryKey(properties.getRepositoryKey());
            }
            if (null != properties.getInitDate()) {
                entity.setInitDate(properties.getInitDate());
            }
            if (null != properties.getEnableFetches()) {
                entity.setEnableFetches(properties.getEnableFetches());
            }
            if (null != properties.getRevisionIndexing()) {
                entity.setRevisionIndexing(properties.getRevisionIndexing());
            }
            if (null != properties.getSendCommitEmails()) {
                entity.setSendCommitEmails(properties.getSendCommitEmails());
            }
            if (null != properties.getMaxMinsToCommitEmail()) {
                entity.setMaxMinsToCommitEmail(properties.getMaxMinsToCommitEmail());
            }
            if (null != properties.isDisabled()) {
                entity.setDisabled(properties.isDisabled());
            }
            if (null != properties.isGitViewerEnabled()) {
                entity.setGitViewerEnabled(properties.isGitViewerEnabled());
            }
            if (null != properties.isSourcesDiffViewEnabled()) {
                entity.setSourcesDiffViewEnabled(properties.isSourcesDiffViewEnabled());
            }
            if (null != properties.isGlobal()) {
                entity.setGlobal(properties.isGlobal());
            }
            if (null != properties.isHosted()) {
                entity.setHosted(properties.isHosted());
            }
            if (null != properties.isCommitsValidationRequired()) {
                entity.setCommitsValidationRequired(properties.isCommitsValidationRequired());
            }
            if (null != properties.isSmartCommitsEnabled()) {
                entity.setSmartCommitsEnabled(properties.isSmartCommitsEnabled());
            }
            if (null != properties.isDisableSslVerification()) {
                entity.setDisableSslVerification(properties.isDisableSslVerification());
            }
            // With the interface defaults this getter returns true and the setter does nothing, so
            // this step has no effect unless an implementation overrides them.
            if (null != properties.isLimitGitData()) {
                entity.setLimitGitData(properties.isLimitGitData());
            }
            if (null != properties.getTrackedFolderId()) {
                entity.setTrackedFolderId(properties.getTrackedFolderId());
            }
            if (null != properties.getUsername()) {
                entity.setUsername(properties.getUsername());
            }
            // Credentials are tested with isEmpty rather than a null check: an update carrying an
            // empty EncryptedString keeps the stored secret instead of erasing it.
            if (!properties.getEncryptedPassword().isEmpty()) {
                entity.setEncryptedPassword(properties.getEncryptedPassword());
            }
            if (!properties.getEncryptedPat().isEmpty()) {
                entity.setEncryptedPat(properties.getEncryptedPat());
            }
            if (null != properties.getWebLinkType()) {
                entity.setWebLinkType(properties.getWebLinkType());
            }
            if (null != properties.getTagsFilter()) {
                entity.setTagsFilter(properties.getTagsFilter());
            }
            if (null != properties.getPrHideFilter()) {
                entity.setPrHideFilter(properties.getPrHideFilter());
            }
            if (null != properties.isRequireUserPat()) {
                entity.setRequireUserPat(properties.isRequireUserPat());
            }
            if (null != properties.getViewFormat()) {
                entity.setViewFormat(properties.getViewFormat());
            }
            if (null != properties.getFileAddedFormat()) {
                entity.setFileAddedFormat(properties.getFileAddedFormat());
            }
            if (null != properties.getFileModifiedFormat()) {
                entity.setFileModifiedFormat(properties.getFileModifiedFormat());
            }
            if (null != properties.getFileDeletedFormat()) {
                entity.setFileDeletedFormat(properties.getFileDeletedFormat());
            }
            if (null != properties.getMergeRequestFormat()) {
                entity.setMergeRequestFormat(properties.getMergeRequestFormat());
            }
            if (null != properties.getBranchLinkFormat()) {
                entity.setBranchLinkFormat(properties.getBranchLinkFormat());
            }
            if (null != properties.getChangesetFormat()) {
                entity.setChangesetFormat(properties.getChangesetFormat());
            }
            // Integration type, API settings, folder depth and the ref-spec options below follow
            // the same skip-on-null rule; the state comes last and is also kept when the update's
            // state is null.
            if (null != properties.getIntegrationType()) {
                entity.setIntegrationType(properties.getIntegrationType());
            }
            if (null != properties.getGitLabScanQueryParams()) {
                entity.setGitLabScanQueryParams(properties.getGitLabScanQueryParams());
            }
            if (null != properties.getApiPath()) {
                entity.setApiPath(properties.getApiPath());
            }
            if (null != properties.getApiFilter()) {
                entity.setApiFilter(properties.getApiFilter());
            }
            if (null != properties.getFolderDepth()) {
                entity.setFolderDepth(properties.getFolderDepth());
            }
            if (null != properties.getTfsCollection()) {
                entity.setTfsCollection(properties.getTfsCollection());
            }
            if (null != properties.getAwsRegion()) {
                entity.setAwsRegion(properties.getAwsRegion());
            }
            if (null != properties.isRefSpecHeads()) {
                entity.setRefSpecHeads(properties.isRefSpecHeads());
            }
            if (null != properties.isRefSpecTags()) {
                entity.setRefSpecTags(properties.isRefSpecTags());
            }
            if (null != properties.isRefSpecNotes()) {
                entity.setRefSpecNotes(properties.isRefSpecNotes());
            }
            if (null != properties.isRefSpecChanges()) {
                entity.setRefSpecChanges(properties.isRefSpecChanges());
            }
            if (null != properties.getRefSpecCustom()) {
                entity.setRefSpecCustom(properties.getRefSpecCustom());
            }
            if (null != properties.isTrustFolderStat()) {
                entity.setTrustFolderStat(properties.isTrustFolderStat());
            }
            if (null != properties.getState()) {
                entity.setState(properties.getState());
            }
        }

        /**
         * This method set the default values for entity.
         */
        public static void fillDefaults(GProperties entity) {
            // Fills only the fields that are null and never overrides a set value. Defaults come
            // from GitPropertyKey: flags through getDefaultBooleanValue, counts through
            // getDefaultIntValue.
            if (null == entity.getEnableFetches()) {
                entity.setEnableFetches(GitPropertyKey.GIT_ENABLE_FETCHES.getDefaultBooleanValue());
            }
            if (null == entity.getRevisionIndexing()) {
                entity.setRevisionIndexing(GitPropertyKey.GIT_REVISION_INDEXING_KEY.getDefaultBooleanValue());
            }
            if (null == entity.isDisabled()) {
                entity.setDisabled(GitPropertyKey.GIT_REPOSITORY_DISABLED.getDefaultBooleanValue());
            }
            if (null == entity.isGitViewerEnabled()) {
                entity.setGitViewerEnabled(GitPropertyKey.GIT_VIEWER_ENABLED.getDefaultBooleanValue());
            }
            if (null == entity.isSourcesDiffViewEnabled()) {
                entity.setSourcesDiffViewEnabled(GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getDefaultBooleanValue());
            }
            if (null == entity.isDisableSslVerification()) {
                entity.setDisableSslVerification(GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue());
            }
            if (null == entity.isGlobal()) {
                entity.setGlobal(GitPropertyKey.GIT_REPOSITORY_GLOBAL.getDefaultBooleanValue());
            }
            if (null == entity.isHosted()) {
                entity.setHosted(GitPropertyKey.GIT_REPOSITORY_HOSTED.getDefaultBooleanValue());
            }
            if (null == entity.isCommitsValidationRequired()) {
                entity.setCommitsValidationRequired(GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue());
            }
            if (null == entity.isSmartCommitsEnabled()) {
                entity.setSmartCommitsEnabled(GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getDefaultBooleanValue());
            }
            if (null == entity.getSendCommitEmails()) {
                entity.setSendCommitEmails(GitPropertyKey.GIT_SEND_COMMIT_EMAILS.getDefaultBooleanValue());
            }
            if (null == entity.getMaxMinsToCommitEmail()) {
                entity.setMaxMinsToCommitEmail(GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL.getDefaultIntValue());
            }
            if (null == entity.getFolderDepth()) {
                entity.setFolderDepth(GitPropertyKey.GIT_FOLDER_DEPTH.getDefaultIntValue());
            }
            // getDefaultValue is cast to Date, so this key's default must be a Date or null, or
            // the cast throws ClassCastException.
            if (null == entity.getInitDate()) {
                entity.setInitDate((Date) GitPropertyKey.GIT_REPOSITORY_INIT_DATE.getDefaultValue());
            }
            if (null == entity.isRefSpecHeads()) {
                entity.setRefSpecHeads(GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue());
            }
            if (null == entity.isRefSpecTags()) {
                entity.setRefSpecTags(GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue());
            }
            if (null == entity.isRefSpecNotes()) {
                entity.setRefSpecNotes(GitPropertyKey.GIT_REF_SPEC_NOTES.getDefaultBooleanValue());
            }
            if (null == entity.isRefSpecChanges()) {
                entity.setRefSpecChanges(GitPropertyKey.GIT_REF_SPEC_CHANGES.getDefaultBooleanValue());
            }
            if (null == entity.isRequireUserPat()) {
                entity.setRequireUserPat(GitPropertyKey.GIT_INTEGRATION_REQUIRE_USER_PAT.getDefaultBooleanValue());
            }
        }

        /**
         * Kept out of fillDefaults because the default varies with isDataCenter, which is passed
         * to getDefaultBooleanValue; as with fillDefaults, a value already set is left alone.
         */
        public static void fillDefaultTrustFolderStat(GProperties entity, boolean isDataCenter) {
            if (null == entity.isTrustFolderStat()) {
                entity.setTrustFolderStat(GitPropertyKey.GIT_TRUST_FOLDER_STAT.getDefaultBooleanValue(isDataCenter));
            }
        }

        /**
         * Copies settings from properties into newProperties, skipping nulls for most fields. It
         * does not touch the id, the roots, origin, names, GitHub App fields, integration type or
         * API settings, so the target keeps its own values for those.
         */
        public static void cloneProperties(GProperties properties, GProperties newProperties) {
            if (null != properties.getMainBranch()) {
                newProperties.setMainBranch(properties.getMainBranch());
            }
            if (null != properties.getEnableFetches()) {
                newProperties.setEnableFetches(properties.getEnableFetches());
            }
            if (null != properties.getRevisionIndexing()) {
                newProperties.setRevisionIndexing(properties.getRevisionIndexing());
            }
            if (null != properties.getSendCommitEmails()) {
                newProperties.setSendCommitEmails(properties.getSendCommitEmails());
            }
            if (null != properties.getMaxMinsToCommitEmail()) {
                newProperties.setMaxMinsToCommitEmail(properties.getMaxMinsToCommitEmail());
            }
            if (null != properties.isDisabled()) {
                newProperties.setDisabled(properties.isDisabled());
            }
            if (null != properties.isGitViewerEnabled()) {
                newProperties.setGitViewerEnabled(properties.isGitViewerEnabled());
            }
            if (null != properties.isSourcesDiffViewEnabled()) {
                newProperties.setSourcesDiffViewEnabled(properties.isSourcesDiffViewEnabled());
            }
            if (null != properties.isGlobal()) {
                newProperties.setGlobal(properties.isGlobal());
            }
            if (null != properties.isHosted()) {
                newProperties.setHosted(properties.isHosted());
            }
            if (null != properties.isSmartCommitsEnabled()) {
                newProperties.setSmartCommitsEnabled(properties.isSmartCommitsEnabled());
            }
            if (null != properties.isCommitsValidationRequired()) {
                newProperties.setCommitsValidationRequired(properties.isCommitsValidationRequired());
            }
            if (null != properties.isDisableSslVerification()) {
                newProperties.setDisableSslVerification(properties.isDisableSslVerification());
            }
            if (null != properties.getUsername()) {
                newProperties.setUsername(properties.getUsername());
            }
            // Here credentials are null-checked rather than tested with isEmpty as in
            // fillEntityFromProperties, so an empty EncryptedString is copied over the stored one.
            if (null != properties.getEncryptedPassword()) {
                newProperties.setEncryptedPassword(properties.getEncryptedPassword());
            }
            if (null != properties.getEncryptedPat()) {
                newProperties.setEncryptedPat(properties.getEncryptedPat());
            }
            if (null != properties.getWebLinkType()) {
                newProperties.setWebLinkType(properties.getWebLinkType());
            }
            if (null != properties.getTagsFilter()) {
                newProperties.setTagsFilter(properties.getTagsFilter());
            }
            if (null != properties.getPrHideFilter()) {
                newProperties.setPrHideFilter(properties.getPrHideFilter());
            }
            if (null != properties.isRequireUserPat()) {
                newProperties.setRequireUserPat(properties.isRequireUserPat());
            }
            // The format strings are copied unconditionally, so a null in the source clears the
            // target's format, while the web-link type above is copied only when non-null.
            newProperties.setViewFormat(properties.getViewFormat());
            newProperties.setFileAddedFormat(properties.getFileAddedFormat());
            newProperties.setFileModifiedFormat(properties.getFileModifiedFormat());
            newProperties.setFileDeletedFormat(properties.getFileDeletedFormat());
            newProperties.setMergeRequestFormat(properties.getMergeRequestFormat());
            newProperties.setBranchLinkFormat(properties.getBranchLinkFormat());
            newProperties.setChangesetFormat(properties.getChangesetFormat());
            if (null != properties.isRefSpecHeads()) {
                newProperties.setRefSpecHeads(properties.isRefSpecHeads());
            }
            if (null != properties.isRefSpecTags()) {
                newProperties.setRefSpecTags(properties.isRefSpecTags());
            }
            if (null != properties.isRefSpecNotes()) {
                newProperties.setRefSpecNotes(properties.isRefSpecNotes());
            }
            if (null != properties.isRefSpecChanges()) {
                newProperties.setRefSpecChanges(properties.isRefSpecChanges());
            }
            if (null != properties.getRefSpecCustom()) {
                newProperties.setRefSpecCustom(properties.getRefSpecCustom());
            }
            if (null != properties.isTrustFolderStat()) {
                newProperties.setTrustFolderStat(properties.isTrustFolderStat());
            }
            if (null != properties.getState()) {
                newProperties.setState(properties.getState());
            }
        }

        /**
         * Fill RepositoryProperties objects properties with webProperties
         */
        public static void fillEntityFromProperties(WebLink entity, WebLink webLinkProperties) {
            // Delegates entirely to WebLink.fillFormatFromOther; the merge rules for this overload
            // live there, not in this class.
            entity.fillFormatFromOther(webLinkProperties);
        }

        /**
         * Common method for extracting web linking from repository properties
         */
        public static WebLink getWebLinking(GProperties props, WebLinkTemplateManager webLinkTemplateManager) {
            // Reads the type and the seven formats; the type alone does not count as configured
            // web linking.
            String type = props.getWebLinkType();
            String linkPathFormat = props.getViewFormat();
            String changesetFormat = props.getChangesetFormat();
            String fileAddedFormat = props.getFileAddedFormat();
            String fileModifiedFormat = props.getFileModifiedFormat();
            String fileDeletedFormat = props.getFileDeletedFormat();
            String mergeRequestFormat = props.getMergeRequestFormat();
            String branchLinkFormat = props.getBranchLinkFormat();

            // Returns null only when all seven formats are null. For example, a type with no
            // formats gives null, while a single non-null changeset format yields a WebLink whose
            // other six formats are null.
            if (linkPathFormat == null && changesetFormat == null && fileAddedFormat == null
                    && fileModifiedFormat == null && fileDeletedFormat == null && mergeRequestFormat == null
                    && branchLinkFormat == null) {
                return null;
            }

            // The template is looked up only for a non-null type, and a lookup that returns null
            // leaves typeName null instead of failing.
            WebLinkTemplate webLinkTemplate = type != null ? webLinkTemplateManager.getByType(type) : null;
            String typeName = webLinkTemplate != null ? webLinkTemplate.getName() : null;

            // The constructor's argument order differs from the locals above: the view format goes
            // after the branch-link format, so keep that order when adding fields.
            return new WebLink(type, changesetFormat, fileAddedFormat, fileModifiedFormat, fileDeletedFormat,
                    mergeRequestFormat, branchLinkFormat, linkPathFormat, typeName);
        }

        /**
         * Common method to set Web Linking to repository properties
         */
        public static void setWebLinking(GProperties props, WebLink webLink) {
            // A null WebLink is a no-op and leaves the existing formats in place rather than
            // clearing them.
            if (webLink == null) {
                return;
            }
            // Otherwise all eight fields are overwritten, nulls included. The template name that
            // getWebLinking attaches is not stored, since getWebLinking looks it up again from the
            // type.
            props.setWebLinkType(webLink.getType());
            props.setViewFormat(webLink.getViewFormat());
            props.setChangesetFormat(webLink.getChangesetFormat());
            props.setFileAddedFormat(webLink.getFileAddedFormat());
            props.setFileModifiedFormat(webLink.getFileModifiedFormat());
            props.setFileDeletedFormat(webLink.getFileDeletedFormat());
            props.setMergeRequestFormat(webLink.getMergeRequestFormat());
            props.setBranchLinkFormat(webLink.getBranchLinkFormat());
        }

        /**
         * Common method to clean git RepositoryProperties connection settings by setting them all to null.
         * The encrypted password and PAT are reset with {@link EncryptedString#NULL} instead of null.
         */
        public static GProperties cleanConnectionSettings(GProperties properties) {
            // Clears only connection-related fields. The group name, integration type, GitHub App
            // fields, state and the flags handled by cleanRepositorySettings are kept. A later
            // fillDefaults call refills fetches, revision indexing, SSL verification, folder depth
            // and the four ref-spec flags, but not the roots, origin or credentials.
            properties.setDisplayName(null);
            properties.setTfsCollection(null);
            properties.setRepositoryKey(null);
            properties.setRoot(null);
            properties.setRealRoot(null);
            properties.setAbsoluteRoot(null);
            properties.setEnableFetches(null);
            properties.setOrigin(null);
            properties.setRevisionIndexing(null);
            properties.setMainBranch(null);
            properties.setAwsRegion(null);
            properties.setUsername(null);
            // EncryptedString.NULL is used because both credential setters are declared @Nonnull.
            properties.setEncryptedPassword(EncryptedString.NULL);
            properties.setEncryptedPat(EncryptedString.NULL);
            properties.setDisableSslVerification(null);
            properties.setApiPath(null);
            properties.setApiFilter(null);
            properties.setFolderDepth(null);
            properties.setRefSpecHeads(null);
            properties.setRefSpecTags(null);
            properties.setRefSpecNotes(null);
            properties.setRefSpecChanges(null);
            properties.setRefSpecCustom(null);
            // fillDefaults does not restore this flag; fillDefaultTrustFolderStat must be called
            // to give it a value again.
            properties.setTrustFolderStat(null);
            // Returns the same instance it was given, so the call can be chained with
            // cleanRepositorySettings.
            return properties;
        }

        /**
         * Common method to clean git RepositoryProperties repository settings by setting them all to null.
         */
        public static GProperties cleanRepositorySettings(GProperties properties) {
            // A later fillDefaults call restores every field nulled here from GitPropertyKey
            // except the tags filter, which has no default there.
            properties.setGitViewerEnabled(null);
            properties.setTagsFilter(null);
            properties.setGlobal(null);
            properties.setSourcesDiffViewEnabled(null);
            properties.setSmartCommitsEnabled(null);
            properties.setCommitsValidationRequired(null);
            properties.setSendCommitEmails(null);
            properties.setMaxMinsToCommitEmail(null);
            properties.setRequireUserPat(null);
            // Returns the argument itself; no new object is created.
            return properties;
        }
    }
}
