/*
 * Exposes a stored git repository entity through the GProperties interface, so callers work with
 * repository settings without touching the entity type. Every accessor forwards straight to the
 * single entity given at construction. The view keeps no state of its own, and each read goes to
 * the entity's current values. Setters change only that entity object and nothing here saves it,
 * so persisting changes is left to whoever owns the entity. The password and Pat fields are the
 * only ones converted, being wrapped into and unwrapped from EncryptedString.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * This is Adapter-like class used to erase dependencies between DAO classes and set of active object.
 * */
public class GitRepositoryView implements GProperties {

    /**
     * The one entity that every accessor reads from and writes to; it is set once in the
     * constructor and never replaced within this class. The Nonnull annotation states the contract
     * but nothing checks it, so a null would only show up as a NullPointerException on the first
     * delegated call.
     */
    @Nonnull
    GitRepository wrappedEntity;

    /**
     * Keeps the given entity itself rather than a copy, so changes made through this view and
     * through any other holder of the same entity are seen by both.
     */
    public GitRepositoryView(@Nonnull GitRepository wrappedEntity) {
        this.wrappedEntity = wrappedEntity;
    }

    /**
     * The on-the-fly SSH key id is stored apart from the value behind getSshKeyId; reading or
     * setting one leaves the other unchanged.
     */
    public Integer getOnFlySshKeyId() {
        return wrappedEntity.getOnFlySshKeyId();
    }

    /**
     * Null or any other value reaches the entity unchanged; no lookup here checks that the key id
     * exists.
     */
    public void setOnFlySshKeyId(Integer key) {
        wrappedEntity.setOnFlySshKeyId(key);
    }

    /**
     * Wraps the stored password string in a new EncryptedString on every call and decrypts nothing
     * here, so two calls give distinct wrapper objects around the same stored string. The
     * deprecation suppression covers the entity accessor used inside.
     */
    @SuppressWarnings("deprecation")
    @Nonnull
    @Override
    public EncryptedString getEncryptedPassword() {
        return new EncryptedString(wrappedEntity.getEPassword());
    }

    /**
     * Same wrapping as for the password, applied to the stored Pat value.
     */
    @Nonnull
    @Override
    public EncryptedString getEncryptedPat() {
        return new EncryptedString(wrappedEntity.getEPat());
    }

    /**
     * Stores whatever password.get() yields without re-encrypting it, so a later
     * getEncryptedPassword wraps exactly that string again; the caller decides what form the
     * wrapper holds.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setEncryptedPassword(@Nonnull EncryptedString password) {
        wrappedEntity.setEPassword(password.get());
    }

    /**
     * Mirrors setEncryptedPassword for the Pat field: the wrapper's string is stored unchanged.
     */
    @Override
    public void setEncryptedPat(@Nonnull EncryptedString pat) {
        wrappedEntity.setEPat(pat.get());
    }


    /**
     * getID and getId both read the same entity identifier; this one returns a primitive int, the
     * other the boxed Integer of the interface method.
     */
    public int getID() {
        return wrappedEntity.getID();
    }

    @Override
    public Integer getId() {
        return wrappedEntity.getID();
    }

    @Override
    public String getRoot() {
        return wrappedEntity.getRoot();
    }

    @Override
    public String getRealRoot() {
        return wrappedEntity.getRealRoot();
    }

    /**
     * Boolean flags are passed through boxed with no default applied here, so whatever the entity
     * holds reaches the caller unchanged; the same holds for every Boolean getter below.
     */
    @Override
    public Boolean isAbsoluteRoot() {
        return wrappedEntity.isAbsoluteRoot();
    }

    @Override
    public String getOrigin() {
        return wrappedEntity.getOrigin();
    }

    /**
     * The GitHub App fields from here on are plain strings and numbers; unlike the password and
     * Pat, none are wrapped or encrypted by this view, including the secret, PEM, client secret
     * and webhook secret.
     */
    @Override
    public Long getGithubAppId() {
        return wrappedEntity.getGithubAppId();
    }

    @Override
    public String getGithubAppSecret() {
        return wrappedEntity.getGithubAppSecret();
    }

    @Override
    public String getGithubAppPem() {
        return wrappedEntity.getGithubAppPem();
    }

    @Override
    public Boolean getGithubAppSuspended() {
        return wrappedEntity.getGithubAppSuspended();
    }

    @Override
    public String getGithubAppName() {
        return wrappedEntity.getGithubAppName();
    }

    @Override
    public String getGithubAppHtmlUrl() {
        return wrappedEntity.getGithubAppHtmlUrl();
    }

    @Override
    public Integer getGithubAppInstallationId() {
        return wrappedEntity.getGithubAppInstallationId();
    }

    @Override
    public String getGithubAppSlug() {
        return wrappedEntity.getGithubAppSlug();
    }

    @Override
    public String getGithubAppOrg() {
        return wrappedEntity.getGithubAppOrg();
    }

    @Override
    public String getGithubAppClientId() {
        return wrappedEntity.getGithubAppClientId();
    }

    @Override
    public String getGithubAppClientSecret() {
        return wrappedEntity.getGithubAppClientSecret();
    }

    @Override
    public String getGithubAppWebhookSecret() {
        return wrappedEntity.getGithubAppWebhookSecret();
    }

    @Override
    public Integer getSshKeyId() {
        return wrappedEntity.getSshKeyId();
    }

    @Override
    public String getGroupName() {
        return wrappedEntity.getGroupName();
    }

    @Override
    public String getDisplayName() {
        return wrappedEntity.getDisplayName();
    }

    @Override
    public String getRepositoryKey() {
        return wrappedEntity.getRepositoryKey();
    }

    @Override
    public Boolean getEnableFetches() {
        return wrappedEntity.getEnableFetches();
    }

    @Override
    public Boolean getSendCommitEmails() {
        return wrappedEntity.getSendCommitEmails();
    }

    @Override
    public Integer getMaxMinsToCommitEmail() {
        return wrappedEntity.getMaxMinsToCommitEmail();
    }

    @Override
    public Boolean getRevisionIndexing() {
        return wrappedEntity.getRevisionIndexing();
    }

    /**
     * Deprecated accessors still read and write the entity, so values stored earlier remain
     * available; the annotation only warns callers at compile time. This applies to each
     * deprecated getter and setter in this class.
     */
    @Deprecated
    @Override
    public Integer getRevisionCacheSize() {
        return wrappedEntity.getRevisionCacheSize();
    }

    @Deprecated
    @Override
    public String getWebLinkType() {
        return wrappedEntity.getWebLinkType();
    }

    @Override
    public String getUsername() {
        return wrappedEntity.getUsername();
    }


    /**
     * The format accessors from here to getBranchLinkFormat each return the entity's stored string
     * as is; this view does not interpret them.
     */
    @Deprecated
    @Override
    public String getChangesetFormat() {
        return wrappedEntity.getChangesetFormat();
    }

    @Deprecated
    @Override
    public String getFileAddedFormat() {
        return wrappedEntity.getFileAddedFormat();
    }

    @Deprecated
    @Override
    public String getViewFormat() {
        return wrappedEntity.getViewFormat();
    }

    @Deprecated
    @Override
    public String getFileModifiedFormat() {
        return wrappedEntity.getFileModifiedFormat();
    }

    @Deprecated
    @Override
    public String getFileDeletedFormat() {
        return wrappedEntity.getFileDeletedFormat();
    }

    @Deprecated
    @Override
    public String getMergeRequestFormat() {
        return wrappedEntity.getMergeRequestFormat();
    }

    @Deprecated
    @Override
    public String getBranchLinkFormat() {
        return wrappedEntity.getBranchLinkFormat();
    }
    @Override
    public String getMainBranch() {
        return wrappedEntity.getMainBranch();
    }
    /**
     * Disabled and hosted are separate flags on the entity; this view derives neither from the
     * other.
     */
    @Override
    public Boolean isDisabled(){
        return wrappedEntity.isDisabled();
    }
    @Override
    public Boolean isHosted() {
        return wrappedEntity.isHosted();
    }

    @Override
    public Boolean isSmartCommitsEnabled() {
        return wrappedEntity.isSmartCommitsEnabled();
    }

    @Override
    public Boolean isGitViewerEnabled() {
        return wrappedEntity.isGitViewerEnabled();
    }

    @Override
    public Boolean isSourcesDiffViewEnabled() {
        return wrappedEntity.isSourcesDiffViewEnabled();
    }

    @Override
    public Boolean isGlobal() {
        return wrappedEntity.isGlobal();
    }

    /**
     * Returns the entity's Date reference with no defensive copy added by this view, so whether a
     * caller's later change to that Date affects stored data depends on the entity.
     */
    @Override
    public Date getInitDate() {
        return wrappedEntity.getInitDate();
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        return wrappedEntity.isCommitsValidationRequired();
    }

    @Override
    public String getTagsFilter() {
        return wrappedEntity.getTagsFilter();
    }

    @Override
    public String getPrHideFilter() {
        return wrappedEntity.getPrHideFilter();
    }

    @Override
    public Boolean isRequireUserPat() {
        return wrappedEntity.isRequireUserPat();
    }

    @Override
    public Integer getTrackedFolderId() {
        return wrappedEntity.getTrackedFolderId();
    }

    @Override
    public Integer getFolderDepth() {
        return wrappedEntity.getFolderDepth();
    }

    @Override
    public IntegrationType getIntegrationType() { return wrappedEntity.getIntegrationType(); }

    @Override
    public Boolean isDisableSslVerification() { return wrappedEntity.isDisableSslVerification(); }

    @Deprecated
    @Override
    public String getGitLabScanQueryParams() {
        return wrappedEntity.getGitLabScanQueryParams();
    }

    @Override
    public String getApiPath() {
        return wrappedEntity.getApiPath();
    }

    @Override
    public String getApiFilter() {
        return wrappedEntity.getApiFilter();
    }

    @Override
    public String getTfsCollection() {
        return wrappedEntity.getTfsCollection();
    }

    @Override
    public String getAwsRegion() {
        return wrappedEntity.getAwsRegion();
    }

    /**
     * The four ref spec flags and the custom ref spec string are separate entity values; this view
     * does not combine them into one ref spec.
     */
    @Override
    public Boolean isRefSpecHeads() {
        return wrappedEntity.isRefSpecHeads();
    }

    @Override
    public Boolean isRefSpecTags() {
        return wrappedEntity.isRefSpecTags();
    }

    @Override
    public Boolean isRefSpecNotes() {
        return wrappedEntity.isRefSpecNotes();
    }

    @Override
    public Boolean isRefSpecChanges() {
        return wrappedEntity.isRefSpecChanges();
    }

    @Override
    public String getRefSpecCustom() {
        return wrappedEntity.getRefSpecCustom();
    }

    @Override
    public Boolean isTrustFolderStat() {
        return wrappedEntity.isTrustFolderStat();
    }

    @Override
    public Boolean isLimitGitData() {
        return wrappedEntity.isLimitGitData();
    }

    /**
     * State values are handed to and from the entity without checks, so this view enforces no
     * allowed order of state changes.
     */
    @Override
    public State getState() {
        return wrappedEntity.getState();
    }

    /**
     * Changes the identifier that both getID and getId return, since all three go to the same
     * entity.
     */
    @Override
    public void setId(Integer id) {
        wrappedEntity.setId(id);
    }

    @Override
    public void setRoot(String root) {
        wrappedEntity.setRoot(root);
    }

    /**
     * Root and real root are stored as two values; setting one here does not update the other.
     */
    @Override
    public void setRealRoot(String realRoot) {
        wrappedEntity.setRealRoot(realRoot);
    }

    /**
     * setAbsoluteRoot stores the flag read by isAbsoluteRoot, while setRootToAbsolutePath forwards
     * a path to a separate entity method; what that method changes is decided by the entity, not
     * here.
     */
    @Override
    public void setAbsoluteRoot(Boolean absoluteRoot) {
        wrappedEntity.setAbsoluteRoot(absoluteRoot);
    }

    @Override
    public void setRootToAbsolutePath(String absoluteRoot) {
        wrappedEntity.setRootToAbsolutePath(absoluteRoot);
    }

    @Override
    public void setOrigin(String origin) {
        wrappedEntity.setOrigin(origin);
    }

    /**
     * As with the getters, these GitHub App setters pass values through unencrypted; the entity
     * receives exactly the string or number passed in.
     */
    @Override
    public void setGithubAppId(Long appId) {
        wrappedEntity.setGithubAppId(appId);
    }

    @Override
    public void setGithubAppSecret(String githubAppSecret) {
        wrappedEntity.setGithubAppSecret(githubAppSecret);
    }

    @Override
    public void setGithubAppPem(String pem) {
        wrappedEntity.setGithubAppPem(pem);
    }

    @Override
    public void setGithubAppSuspended(Boolean suspended) {
        wrappedEntity.setGithubAppSuspended(suspended);
    }

    @Override
    public void setGithubAppName(String name) {
        wrappedEntity.setGithubAppName(name);
    }

    @Override
    public void setGithubAppHtmlUrl(String url) {
        wrappedEntity.setGithubAppHtmlUrl(url);
    }

    @Override
    public void setGithubAppInstallationId(Integer installationId) {
        wrappedEntity.setGithubAppInstallationId(installationId);
    }

    @Override
    public void setGithubAppSlug(String appSlug) {
        wrappedEntity.setGithubAppSlug(appSlug);
    }

    @Override
    public void setGithubAppOrg(String appOrg) {
        wrappedEntity.setGithubAppOrg(appOrg);
    }

    @Override
    public void setGithubAppClientId(String clientId) {
        wrappedEntity.setGithubAppClientId(clientId);
    }

    @Override
    public void setGithubAppClientSecret(String clientSecret) {
        wrappedEntity.setGithubAppClientSecret(clientSecret);
    }

    @Override
    public void setGithubAppWebhookSecret(String webhookSecret) {
        wrappedEntity.setGithubAppWebhookSecret(webhookSecret);
    }

    @Override
    public void setSshKeyId(Integer sshKeyId) {
        wrappedEntity.setSshKeyId(sshKeyId);
    }

    @Override
    public void setGroupName(String group) {
        wrappedEntity.setGroupName(group);
    }

    @Override
    public void setDisplayName(String displayName) {
        wrappedEntity.setDisplayName(displayName);
    }

    @Override
    public void setRepositoryKey(String repositoryKey) {
        wrappedEntity.setRepositoryKey(repositoryKey);
    }

    @Override
    public void setEnableFetches(Boolean enableFetches) {
        wrappedEntity.setEnableFetches(enableFetches);
    }

    /**
     * The time limit is stored even when commit emails are off, since this view links neither
     * value to the other.
     */
    @Override
    public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail) {
        wrappedEntity.setMaxMinsToCommitEmail(maxMinsToCommitEmail);
    }

    @Override
    public void setSendCommitEmails(Boolean commitEmails) {
        wrappedEntity.setSendCommitEmails(commitEmails);
    }

    @Override
    public void setRevisionIndexing(Boolean revisionIndexing) {
        wrappedEntity.setRevisionIndexing(revisionIndexing);
    }

    @Deprecated
    @Override
    public void setRevisionCacheSize(Integer revisionCacheSize) {
        wrappedEntity.setRevisionCacheSize(revisionCacheSize);
    }

    @Deprecated
    @Override
    public void setWebLinkType(String webLinkType) {
        wrappedEntity.setWebLinkType(webLinkType);
    }

    @Override
    public void setUsername(String username) {
        wrappedEntity.setUsername(username);
    }

    @Deprecated
    @Override
    public void setChangesetFormat(String changesetFormat) {
        wrappedEntity.setChangesetFormat(changesetFormat);
    }

    @Deprecated
    @Override
    public void setFileAddedFormat(String fileAddedFormat) {
        wrappedEntity.setFileAddedFormat(fileAddedFormat);
    }

    @Deprecated
    @Override
    public void setViewFormat(String viewFormat) {
        wrappedEntity.setViewFormat(viewFormat);
    }

    @Deprecated
    @Override
    public void setFileModifiedFormat(String fileModifiedFormat) {
        wrappedEntity.setFileModifiedFormat(fileModifiedFormat);
    }

    @Deprecated
    @Override
    public void setFileDeletedFormat(String fileDeletedFormat) {
        wrappedEntity.setFileDeletedFormat(fileDeletedFormat);
    }

    @Deprecated
    @Override
    public void setMergeRequestFormat(String mergeRequestFormat) {
        wrappedEntity.setMergeRequestFormat(mergeRequestFormat);
    }

    @Deprecated
    @Override
    public void setBranchLinkFormat(String branchLinkFormat) {
        wrappedEntity.setBranchLinkFormat(branchLinkFormat);
    }

    @Override
    public void setMainBranch(String mainBranch) {
        wrappedEntity.setMainBranch(mainBranch);
    }

    @Override
    public void setDisabled(Boolean disabled) {
        wrappedEntity.setDisabled(disabled);
    }

    @Override
    public void setHosted(Boolean hosted) {
        wrappedEntity.setHosted(hosted);
    }

    @Override
    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        wrappedEntity.setSmartCommitsEnabled(smartCommitsEnabled);
    }

    @Override
    public void setGitViewerEnabled(Boolean gitViewerEnabled) {
        wrappedEntity.setGitViewerEnabled(gitViewerEnabled);
    }

    @Override
    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled) {
        wrappedEntity.setSourcesDiffViewEnabled(sourcesDiffViewEnabled);
    }

    @Override
    public void setGlobal(Boolean global) {
        wrappedEntity.setGlobal(global);
    }

    /**
     * Stores the given Date reference with no copy made by this view, matching getInitDate.
     */
    @Override
    public void setInitDate(Date initDate) {
        wrappedEntity.setInitDate(initDate);
    }

    @Override
    public void setCommitsValidationRequired(Boolean commitsValidationRequired) {
        wrappedEntity.setCommitsValidationRequired(commitsValidationRequired);
    }

    @Override
    public void setTagsFilter(String tagsFilter) {
        wrappedEntity.setTagsFilter(tagsFilter);
    }

    @Override
    public void setPrHideFilter(String prHideFilter) {
        wrappedEntity.setPrHideFilter(prHideFilter);
    }

    /**
     * Only the flag is stored; this view does not check that a Pat value is present when it is set
     * to true.
     */
    @Override
    public void setRequireUserPat(Boolean requireUserPat) {
        wrappedEntity.setRequireUserPat(requireUserPat);
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        wrappedEntity.setTrackedFolderId(trackedFolderId);
    }

    /**
     * Any IntegrationType, including null, is forwarded; the view does not check that the other
     * settings fit the chosen type.
     */
    @Override
    public void setIntegrationType(IntegrationType type) {
        wrappedEntity.setIntegrationType(type);
    }

    @Override
    public void setDisableSslVerification(Boolean disableSslVerification) {
        wrappedEntity.setDisableSslVerification(disableSslVerification);
    }

    @Override
    public void setLimitGitData(Boolean limitGitData) {
        wrappedEntity.setLimitGitData(limitGitData);
    }

    @Deprecated
    @Override
    public void setGitLabScanQueryParams(String queryParams) {
        wrappedEntity.setGitLabScanQueryParams(queryParams);
    }

    @Override
    public void setApiPath(String apiPath) {
        wrappedEntity.setApiPath(apiPath);
    }

    @Override
    public void setApiFilter(String apiFilter) {
        wrappedEntity.setApiFilter(apiFilter);
    }

    /**
     * No range check on the depth happens here; zero, negative or null values reach the entity as
     * given.
     */
    @Override
    public void setFolderDepth(Integer folderDepth) {
        wrappedEntity.setFolderDepth(folderDepth);
    }

    @Override
    public void setTfsCollection(String tfsCollection) {
        wrappedEntity.setTfsCollection(tfsCollection);
    }

    @Override
    public void setAwsRegion(String awsRegion) {
        wrappedEntity.setAwsRegion(awsRegion);
    }

    @Override
    public void setRefSpecHeads(Boolean refSpecHeads) {
        wrappedEntity.setRefSpecHeads(refSpecHeads);
    }

    @Override
    public void setRefSpecTags(Boolean refSpecTags) {
        wrappedEntity.setRefSpecTags(refSpecTags);
    }

    @Override
    public void setRefSpecNotes(Boolean refSpecNotes) {
        wrappedEntity.setRefSpecNotes(refSpecNotes);
    }

    @Override
    public void setRefSpecChanges(Boolean refSpecChanges) {
        wrappedEntity.setRefSpecChanges(refSpecChanges);
    }

    /**
     * The custom string is stored as given, with no parsing, next to the four ref spec flags set
     * above.
     */
    @Override
    public void setRefSpecCustom(String refSpecCustom) {
        wrappedEntity.setRefSpecCustom(refSpecCustom);
    }

    @Override
    public void setTrustFolderStat(Boolean trustFolderStat) {
        wrappedEntity.setTrustFolderStat(trustFolderStat);
    }

    /**
     * Like every setter here, this changes only the in-memory entity; nothing in this view saves
     * it after the change.
     */
    @Override
    public void setState(State state) {
        wrappedEntity.setState(state);
    }
}
