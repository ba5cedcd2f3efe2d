/*
 * Holds one repository's settings as plain fields behind the GProperties accessors, so code
 * written against that interface can read and change settings without a stored entity. No field is
 * a primitive: every setting is an object whose null stands for "not set", which lets a partly
 * filled instance be merged onto another without overwriting the values it leaves out. Each setter
 * stores its argument as given, with no check or copy, except the two encrypted-credential
 * setters, which replace null with EncryptedString.NULL. Default values come only from
 * GProperties.Util.fillDefaults, reached through the constructors.
 */
package com.alnodex.jira.git.services.props;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Date;

import javax.annotation.Nonnull;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Detached repository settings, not bound to a stored entity. The no-argument constructor gives
 * the default settings; {@code new GitProperties(false)} leaves every field unset (null), so that
 * the merge helpers of {@link GProperties.Util} leave the target's values as they are. The secrets
 * are kept out of JSON.
 */
public class GitProperties implements GProperties {

    /**
     * Starts null unless fillDefaults assigns it; within this class only setId writes this field.
     */
    private Integer id;
    private String root;
    private String realRoot;
    /**
     * Boolean rather than boolean, so it has three states: true, false and null for unset; a plain
     * if on the getter's result throws NullPointerException when it is null.
     */
    private Boolean absoluteRoot;
    private String origin;
    private Long githubAppId;
    /**
     * Jackson skips the fields marked like this one: the three GitHub App secrets, the PEM key and
     * both encrypted credentials; githubAppId and githubAppClientId stay in JSON, and a new secret
     * field needs the same annotation to stay out.
     */
    @JsonIgnore
    private String githubAppSecret;
    @JsonIgnore
    private String githubAppPem;
    private Boolean githubAppSuspended;
    private String githubAppName;
    private String githubAppHtmlUrl;
    /**
     * Integer, unlike the Long githubAppId above, so an installation id beyond Integer.MAX_VALUE
     * (2147483647) can't be held here.
     */
    private Integer githubAppInstallationId;
    private String githubAppSlug;
    private String githubAppOrg;
    private String githubAppClientId;
    @JsonIgnore
    private String githubAppClientSecret;
    @JsonIgnore
    private String githubAppWebhookSecret;
    private Integer sshKeyId;
    private String groupName;
    private String displayName;
    private String repositoryKey;
    private Boolean enableFetches;
    private Boolean sendCommitEmails;
    private Integer maxMinsToCommitEmail;
    private Boolean revisionIndexing;
    private Integer revisionCacheSize;
    private String webLinkType;
    private String username;
    @JsonIgnore
    private EncryptedString encryptedPassword = EncryptedString.NULL;
    @JsonIgnore
    private EncryptedString encryptedPat = EncryptedString.NULL;
    private String changesetFormat;
    private String fileAddedFormat;
    private String viewFormat;
    private String fileModifiedFormat;
    private String fileDeletedFormat;
    private String mergeRequestFormat;
    private String branchLinkFormat;
    private String mainBranch;
    private Boolean disabled;
    private Boolean hosted;
    private Boolean smartCommitsEnabled;
    private Boolean gitViewerEnabled;
    private Boolean sourcesDiffViewEnabled;
    private Boolean global;
    /**
     * A mutable Date held by reference: setInitDate keeps the caller's object and getInitDate
     * hands the same object back, so changing it through either reference changes these settings.
     */
    private Date initDate;
    private Boolean commitsValidationRequired;
    private String tagsFilter;
    private String prHideFilter;
    private Boolean requireUserPat;
    private Integer trackedFolderId;
    private Integer folderDepth;
    private IntegrationType integrationType;
    private Boolean disableSslVerification;
    private String gitLabScanQueryParams;
    private String apiPath;
    private String apiFilter;
    private String tfsCollection;
    private String awsRegion;
    private Boolean refSpecHeads;
    private Boolean refSpecTags;
    private Boolean refSpecNotes;
    private Boolean refSpecChanges;
    private String refSpecCustom;
    private Boolean trustFolderStat;
    private State state;

    /**
     * Repository settings with their default values.
     */
    public GitProperties() {
        // Delegates to the boolean constructor so the defaults are filled in one place; new
        // GitProperties() and new GitProperties(true) run the same code.
        this(true);
    }

    /**
     * @param withDefaults false leaves every setting unset; the password and PAT are then
     *                     {@link EncryptedString#NULL}, never null
     */
    public GitProperties(boolean withDefaults) {
        // fillDefaults receives this object before construction ends; all field initialisers have
        // already run, so it starts from null fields and the two NULL credentials.
        if (withDefaults) {
            GProperties.Util.fillDefaults(this);
        }
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The root is returned exactly as set; this class keeps it apart from realRoot and never
     * derives one from the other.
     */
    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public void setRoot(String root) {
        this.root = root;
    }

    @Override
    public String getRealRoot() {
        return realRoot;
    }

    @Override
    public void setRealRoot(String realRoot) {
        this.realRoot = realRoot;
    }

    /**
     * Returns the boxed value, possibly null; test with Boolean.TRUE.equals(isAbsoluteRoot()),
     * which gives false for both false and null.
     */
    @Override
    public Boolean isAbsoluteRoot() {
        return absoluteRoot;
    }

    @Override
    public void setAbsoluteRoot(Boolean absoluteRoot) {
        // Accepts null, which returns the setting to unset rather than to false.
        this.absoluteRoot = absoluteRoot;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public Long getGithubAppId() {
        return githubAppId;
    }

    @Override
    public void setGithubAppId(Long githubAppId) {
        this.githubAppId = githubAppId;
    }

    /**
     * The GitHub App secret is held as plain text, unlike the password and PAT, which are
     * EncryptedString values; nothing here encrypts it apart from the Jackson exclusion.
     */
    @Override
    public String getGithubAppSecret() {
        return githubAppSecret;
    }

    @Override
    public void setGithubAppSecret(String githubAppSecret) {
        this.githubAppSecret = githubAppSecret;
    }

    @Override
    public String getGithubAppPem() {
        return githubAppPem;
    }

    /**
     * Stores the PEM text as passed; no parsing or format check happens here.
     */
    @Override
    public void setGithubAppPem(String githubAppPem) {
        this.githubAppPem = githubAppPem;
    }

    @Override
    public Boolean getGithubAppSuspended() {
        return githubAppSuspended;
    }

    @Override
    public void setGithubAppSuspended(Boolean githubAppSuspended) {
        this.githubAppSuspended = githubAppSuspended;
    }

    @Override
    public String getGithubAppName() {
        return githubAppName;
    }

    @Override
    public void setGithubAppName(String githubAppName) {
        this.githubAppName = githubAppName;
    }

    @Override
    public String getGithubAppHtmlUrl() {
        return githubAppHtmlUrl;
    }

    @Override
    public void setGithubAppHtmlUrl(String githubAppHtmlUrl) {
        this.githubAppHtmlUrl = githubAppHtmlUrl;
    }

    @Override
    public Integer getGithubAppInstallationId() {
        return githubAppInstallationId;
    }

    @Override
    public void setGithubAppInstallationId(Integer githubAppInstallationId) {
        this.githubAppInstallationId = githubAppInstallationId;
    }

    @Override
    public String getGithubAppSlug() {
        return githubAppSlug;
    }

    @Override
    public void setGithubAppSlug(String githubAppSlug) {
        this.githubAppSlug = githubAppSlug;
    }

    @Override
    public String getGithubAppOrg() {
        return githubAppOrg;
    }

    @Override
    public void setGithubAppOrg(String githubAppOrg) {
        this.githubAppOrg = githubAppOrg;
    }

    @Override
    public String getGithubAppClientId() {
        return githubAppClientId;
    }

    @Override
    public void setGithubAppClientId(String githubAppClientId) {
        this.githubAppClientId = githubAppClientId;
    }

    @Override
    public String getGithubAppClientSecret() {
        return githubAppClientSecret;
    }

    @Override
    public void setGithubAppClientSecret(String githubAppClientSecret) {
        this.githubAppClientSecret = githubAppClientSecret;
    }

    @Override
    public String getGithubAppWebhookSecret() {
        return githubAppWebhookSecret;
    }

    /**
     * Stored as given, like the other GitHub App fields; an empty string is kept as empty, not
     * turned into null.
     */
    @Override
    public void setGithubAppWebhookSecret(String githubAppWebhookSecret) {
        this.githubAppWebhookSecret = githubAppWebhookSecret;
    }

    @Override
    public Integer getSshKeyId() {
        return sshKeyId;
    }

    @Override
    public void setSshKeyId(Integer sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getRepositoryKey() {
        return repositoryKey;
    }

    @Override
    public void setRepositoryKey(String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    /**
     * getEnableFetches and the other get-named Boolean accessors return null for an unset value,
     * the same as the is-named ones.
     */
    @Override
    public Boolean getEnableFetches() {
        return enableFetches;
    }

    @Override
    public void setEnableFetches(Boolean enableFetches) {
        this.enableFetches = enableFetches;
    }

    @Override
    public Boolean getSendCommitEmails() {
        return sendCommitEmails;
    }

    @Override
    public void setSendCommitEmails(Boolean sendCommitEmails) {
        this.sendCommitEmails = sendCommitEmails;
    }

    @Override
    public Integer getMaxMinsToCommitEmail() {
        return maxMinsToCommitEmail;
    }

    /**
     * No range check: 0 or a negative number of minutes is stored like any other value, and null
     * means unset.
     */
    @Override
    public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail) {
        this.maxMinsToCommitEmail = maxMinsToCommitEmail;
    }

    @Override
    public Boolean getRevisionIndexing() {
        return revisionIndexing;
    }

    @Override
    public void setRevisionIndexing(Boolean revisionIndexing) {
        this.revisionIndexing = revisionIndexing;
    }

    @Override
    public Integer getRevisionCacheSize() {
        return revisionCacheSize;
    }

    /**
     * The cache size is not bounded here; a caller passing 0 or a negative size gets it stored as
     * is.
     */
    @Override
    public void setRevisionCacheSize(Integer revisionCacheSize) {
        this.revisionCacheSize = revisionCacheSize;
    }

    @Override
    public String getWebLinkType() {
        return webLinkType;
    }

    @Override
    public void setWebLinkType(String webLinkType) {
        this.webLinkType = webLinkType;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Stored in plain text beside the encrypted password; only the password and PAT go through
     * EncryptedString.
     */
    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Both the field initialiser and the setter substitute EncryptedString.NULL for null, so this
     * getter's result can be dereferenced directly.
     */
    @Override
    public EncryptedString getEncryptedPassword() {
        return encryptedPassword;
    }

    @Override
    public void setEncryptedPassword(@Nonnull EncryptedString encryptedPassword) {
        // Never null: the merge helpers call isEmpty() on it.
        this.encryptedPassword = encryptedPassword != null ? encryptedPassword : EncryptedString.NULL;
    }

    @Override
    public EncryptedString getEncryptedPat() {
        return encryptedPat;
    }

    @Override
    public void setEncryptedPat(@Nonnull EncryptedString encryptedPat) {
        // Never null: the merge helpers call isEmpty() on it.
        this.encryptedPat = encryptedPat != null ? encryptedPat : EncryptedString.NULL;
    }

    @Override
    public String getChangesetFormat() {
        return changesetFormat;
    }

    /**
     * Stored as given; null (unset) and "" are different values here, and this class never turns
     * one into the other.
     */
    @Override
    public void setChangesetFormat(String changesetFormat) {
        this.changesetFormat = changesetFormat;
    }

    @Override
    public String getFileAddedFormat() {
        return fileAddedFormat;
    }

    @Override
    public void setFileAddedFormat(String fileAddedFormat) {
        this.fileAddedFormat = fileAddedFormat;
    }

    @Override
    public String getViewFormat() {
        return viewFormat;
    }

    @Override
    public void setViewFormat(String viewFormat) {
        this.viewFormat = viewFormat;
    }

    @Override
    public String getFileModifiedFormat() {
        return fileModifiedFormat;
    }

    @Override
    public void setFileModifiedFormat(String fileModifiedFormat) {
        this.fileModifiedFormat = fileModifiedFormat;
    }

    @Override
    public String getFileDeletedFormat() {
        return fileDeletedFormat;
    }

    @Override
    public void setFileDeletedFormat(String fileDeletedFormat) {
        this.fileDeletedFormat = fileDeletedFormat;
    }

    /**
     * Like the other format strings, stored without any check of its content.
     */
    @Override
    public String getMergeRequestFormat() {
        return mergeRequestFormat;
    }

    @Override
    public void setMergeRequestFormat(String mergeRequestFormat) {
        this.mergeRequestFormat = mergeRequestFormat;
    }

    @Override
    public String getBranchLinkFormat() {
        return branchLinkFormat;
    }

    @Override
    public void setBranchLinkFormat(String branchLinkFormat) {
        this.branchLinkFormat = branchLinkFormat;
    }

    @Override
    public String getMainBranch() {
        return mainBranch;
    }

    /**
     * The main branch name is stored as given; no check is made here that such a branch exists.
     */
    @Override
    public void setMainBranch(String mainBranch) {
        this.mainBranch = mainBranch;
    }

    @Override
    public Boolean isDisabled() {
        return disabled;
    }

    /**
     * Null here is unset, not false; a caller deciding whether the repository is disabled must
     * choose how to treat null.
     */
    @Override
    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public Boolean isHosted() {
        return hosted;
    }

    @Override
    public void setHosted(Boolean hosted) {
        this.hosted = hosted;
    }

    @Override
    public Boolean isSmartCommitsEnabled() {
        return smartCommitsEnabled;
    }

    @Override
    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        this.smartCommitsEnabled = smartCommitsEnabled;
    }

    @Override
    public Boolean isGitViewerEnabled() {
        return gitViewerEnabled;
    }

    @Override
    public void setGitViewerEnabled(Boolean gitViewerEnabled) {
        this.gitViewerEnabled = gitViewerEnabled;
    }

    @Override
    public Boolean isSourcesDiffViewEnabled() {
        return sourcesDiffViewEnabled;
    }

    @Override
    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled) {
        this.sourcesDiffViewEnabled = sourcesDiffViewEnabled;
    }

    @Override
    public Boolean isGlobal() {
        return global;
    }

    @Override
    public void setGlobal(Boolean global) {
        this.global = global;
    }

    @Override
    public Date getInitDate() {
        return initDate;
    }

    /**
     * Keeps the caller's Date object; pass a copy if the caller will go on changing its own.
     */
    @Override
    public void setInitDate(Date initDate) {
        this.initDate = initDate;
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        return commitsValidationRequired;
    }

    @Override
    public void setCommitsValidationRequired(Boolean commitsValidationRequired) {
        this.commitsValidationRequired = commitsValidationRequired;
    }

    @Override
    public String getTagsFilter() {
        return tagsFilter;
    }

    /**
     * Like prHideFilter below, the filter is stored as raw text with no parsing or validation
     * here.
     */
    @Override
    public void setTagsFilter(String tagsFilter) {
        this.tagsFilter = tagsFilter;
    }

    @Override
    public String getPrHideFilter() {
        return prHideFilter;
    }

    @Override
    public void setPrHideFilter(String prHideFilter) {
        this.prHideFilter = prHideFilter;
    }

    /**
     * Returns null when unset; Boolean.TRUE.equals(isRequireUserPat()) treats that as not
     * required.
     */
    @Override
    public Boolean isRequireUserPat() {
        return requireUserPat;
    }

    @Override
    public void setRequireUserPat(Boolean requireUserPat) {
        this.requireUserPat = requireUserPat;
    }

    /**
     * Null when unset; no check here that the id refers to anything.
     */
    @Override
    public Integer getTrackedFolderId() {
        return trackedFolderId;
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        this.trackedFolderId = trackedFolderId;
    }

    @Override
    public Integer getFolderDepth() {
        return folderDepth;
    }

    /**
     * No bounds: a depth of 0 or a negative depth is stored as given.
     */
    @Override
    public void setFolderDepth(Integer folderDepth) {
        this.folderDepth = folderDepth;
    }

    @Override
    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    /**
     * Null is accepted and leaves the integration type unset.
     */
    @Override
    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    @Override
    public Boolean isDisableSslVerification() {
        return disableSslVerification;
    }

    /**
     * Null, false and true are all stored; whichever code reads this decides what null means for
     * SSL checks.
     */
    @Override
    public void setDisableSslVerification(Boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
    }

    /**
     * Stored as raw text; nothing here encodes or splits the parameters.
     */
    @Override
    public String getGitLabScanQueryParams() {
        return gitLabScanQueryParams;
    }

    @Override
    public void setGitLabScanQueryParams(String gitLabScanQueryParams) {
        this.gitLabScanQueryParams = gitLabScanQueryParams;
    }

    @Override
    public String getApiPath() {
        return apiPath;
    }

    @Override
    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    @Override
    public String getApiFilter() {
        return apiFilter;
    }

    @Override
    public void setApiFilter(String apiFilter) {
        this.apiFilter = apiFilter;
    }

    @Override
    public String getTfsCollection() {
        return tfsCollection;
    }

    @Override
    public void setTfsCollection(String tfsCollection) {
        this.tfsCollection = tfsCollection;
    }

    @Override
    public String getAwsRegion() {
        return awsRegion;
    }

    @Override
    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    /**
     * The four ref-spec flags and refSpecCustom are independent fields; this class enforces no
     * combination, so all four false with a null custom spec is accepted.
     */
    @Override
    public Boolean isRefSpecHeads() {
        return refSpecHeads;
    }

    @Override
    public void setRefSpecHeads(Boolean refSpecHeads) {
        this.refSpecHeads = refSpecHeads;
    }

    @Override
    public Boolean isRefSpecTags() {
        return refSpecTags;
    }

    @Override
    public void setRefSpecTags(Boolean refSpecTags) {
        this.refSpecTags = refSpecTags;
    }

    @Override
    public Boolean isRefSpecNotes() {
        return refSpecNotes;
    }

    @Override
    public void setRefSpecNotes(Boolean refSpecNotes) {
        this.refSpecNotes = refSpecNotes;
    }

    @Override
    public Boolean isRefSpecChanges() {
        return refSpecChanges;
    }

    @Override
    public void setRefSpecChanges(Boolean refSpecChanges) {
        this.refSpecChanges = refSpecChanges;
    }

    @Override
    public String getRefSpecCustom() {
        return refSpecCustom;
    }

    /**
     * Stored as given; no syntax check of the custom ref spec happens here.
     */
    @Override
    public void setRefSpecCustom(String refSpecCustom) {
        this.refSpecCustom = refSpecCustom;
    }

    @Override
    public Boolean isTrustFolderStat() {
        return trustFolderStat;
    }

    @Override
    public void setTrustFolderStat(Boolean trustFolderStat) {
        this.trustFolderStat = trustFolderStat;
    }

    @Override
    public State getState() {
        return state;
    }

    /**
     * The State is stored and returned by reference as given; null is allowed.
     */
    @Override
    public void setState(State state) {
        this.state = state;
    }
}
