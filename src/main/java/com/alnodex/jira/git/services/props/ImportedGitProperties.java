/*
 * Holds the settings of one imported Git repository as a mutable bean behind GProperties, keeping
 * nearly every value in one map keyed by GitPropertyKey strings. Setters funnel through
 * setProperty and most getters cast the stored object back. Nullable boolean getters go through
 * getNullablePropertyOrDefault, so what they return depends on whether the key is absent, present
 * as null, and whether an id is set. The project mapping is a separate list kept alongside the
 * global flag, parsed from and rendered to comma text. Passwords and PATs are wrapped as
 * EncryptedString, while three GitHub app secrets are stored encrypted unless they already
 * decrypt.
 */
package com.alnodex.jira.git.services.props;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import static com.alnodex.jira.git.services.props.GitPropertyKey.*;
import static org.apache.commons.lang.StringUtils.deleteWhitespace;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.split;
import static org.apache.commons.lang.StringUtils.stripToNull;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public class ImportedGitProperties implements GProperties {

    // Used both to split incoming text and to join ids back, so a list [10, 20] renders as "10,20"
    // and parses back to the same list.
    private static final String PROJECTS_MAPPING_SEPARATOR = ",";
    // Matched case-insensitively on input, but always rendered as this exact upper-case text by
    // getProjectMapping.
    public static final String ALL_PROJECTS_SPECIAL_VALUE = "ALL";

    // A key mapped to null and a missing key are different states here:
    // getNullablePropertyOrDefault treats them differently, so removing a key and putting null are
    // not interchangeable.
    private final Map<String, Object> properties = new HashMap<>();

    private String delete;
    // Kept outside the map: null after blank input, an empty list after "ALL", otherwise the
    // parsed ids in input order, duplicates kept.
    private Collection<Long> projectMapping;

    // Stays null with the no-argument constructor, in which case isTrustFolderStat can only yield
    // the stored value or null.
    private JiraUtils jiraUtils;
    public ImportedGitProperties(){ }
    public ImportedGitProperties(JiraUtils jiraUtils){ this.jiraUtils = jiraUtils; }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////  Purely delete and projectMapping methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unused")
    public String getDelete() {
        return this.delete;
    }

    @SuppressWarnings("unused")
    public void setDelete(String delete) {
        this.delete = delete;
    }

    @SuppressWarnings("unused")
    public String getProjectMapping() {
        // The global flag wins over the list, and Boolean.TRUE.equals makes a null flag count as
        // not global; a null list then joins to null, so ids [10, 20] with global false give
        // "10,20" and global true gives "ALL".
        return Boolean.TRUE.equals(this.isGlobal())
                ? ALL_PROJECTS_SPECIAL_VALUE
                : StringUtils.join(this.projectMapping, PROJECTS_MAPPING_SEPARATOR);
    }

    public void setProjectMapping(String projectMappingStr) {
        // Whitespace is removed first, so " 10, 20 " becomes "10,20" and " all " matches the
        // special value; null input stays null and falls into the blank branch.
        projectMappingStr = deleteWhitespace(projectMappingStr);
        if (ALL_PROJECTS_SPECIAL_VALUE.equalsIgnoreCase(projectMappingStr)) {
            this.projectMapping = new ArrayList<>();
            this.setGlobal(true);
        } else if (isBlank(projectMappingStr)) {
            // Blank input clears the list and stores global as an explicit null, which makes
            // isGlobal return the key's default rather than null.
            this.projectMapping = null;
            this.setGlobal(null);
        } else {
            // Commons split drops empty tokens, so "10,,20" yields [10, 20]; a non-numeric token
            // makes Long.parseLong throw NumberFormatException, by which point the field already
            // holds the partly filled list and global keeps its previous value.
            String[] stringIds = split(projectMappingStr, PROJECTS_MAPPING_SEPARATOR);
            this.projectMapping = new ArrayList<>(stringIds.length);
            for (String string : stringIds) {
                this.projectMapping.add(Long.parseLong(string));
            }
            this.setGlobal(false);
        }
    }

    // Only replaces the list with the given reference; the global flag is not touched, so
    // getProjectMapping keeps following whatever global was before.
    public void setProjectMapping(Collection<Long> projectIds) {
        this.projectMapping = projectIds;
    }

    public Collection<Long> getMappedProjectIds() {
        return this.projectMapping;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////  Getters
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Integer getId() {
        // A null id is meaningful: while unset, nullable boolean getters return defaults for keys
        // never set.
        return (Integer) this.properties.get(GIT_ID.getKey());
    }

    @Override
    public String getRoot() {
        return (String) this.properties.get(GIT_ROOT_KEY.getKey());
    }

    @Override
    public String getRealRoot() {
        return (String) this.properties.get(GIT_REAL_ROOT_KEY.getKey());
    }

    @Override
    public Boolean isAbsoluteRoot() {
        return (Boolean) this.properties.get(GIT_ABSOLUTE_ROOT_KEY.getKey());
    }

    @Override
    public String getOrigin() {
        return (String) this.properties.get(GIT_ORIGIN_KEY.getKey());
    }

    @Override
    public Long getGithubAppId() {
        // getProperty casts unchecked, so a stored value of another type surfaces as a
        // ClassCastException here at the return, not at the put.
        return getProperty(GIT_GH_APP_ID);
    }

    @Override
    public String getGithubAppSecret() {
        return getProperty(GIT_GH_APP_SECRET);
    }

    @Override
    public String getGithubAppPem() {
        // Returns the text setGithubAppPem stored, which is the encrypted form unless the input
        // already decrypted, not necessarily the plaintext passed in.
        return getProperty(GIT_GH_APP_PEM);
    }

    @Override
    public Boolean getGithubAppSuspended() {
        return getProperty(GIT_GH_APP_SUSPENDED);
    }

    @Override
    public String getGithubAppName() {
        return getProperty(GIT_GH_APP_NAME);
    }

    @Override
    public String getGithubAppHtmlUrl() {
        return getProperty(GIT_GH_APP_HTML_URL);
    }

    @Override
    public Integer getGithubAppInstallationId() {
        return getProperty(GIT_GH_APP_INSTALLATION_ID);
    }

    @Override
    public String getGithubAppSlug() {
        return getProperty(GIT_GH_APP_SLUG);
    }

    @Override
    public String getGithubAppOrg() {
        return getProperty(GIT_GH_APP_ORG);
    }

    @Override
    public String getGithubAppClientId() {
        return getProperty(GIT_GH_APP_CLIENT_ID);
    }

    @Override
    public String getGithubAppClientSecret() {
        return getProperty(GIT_GH_APP_CLIENT_SECRET);
    }

    @Override
    public String getGithubAppWebhookSecret() {
        return getProperty(GIT_GH_APP_WEBHOOK_SECRET);
    }

    @Override
    public Integer getSshKeyId() {
        return (Integer) this.properties.get(GIT_SSH_KEY_ID.getKey());
    }

    @Override
    public String getGroupName() {
        return (String) this.properties.get(GIT_REPOSITORY_GROUP.getKey());
    }

    @Override
    public String getDisplayName() {
        return (String) this.properties.get(GIT_REPOSITORY_NAME.getKey());
    }

    @Override
    public String getRepositoryKey() {
        return (String) this.properties.get(GIT_REPOSITORY_KEY.getKey());
    }

    @Override
    @Nullable
    public Boolean getEnableFetches() {
        // Returns the key default when the value was set to null or no id is set yet; a never-set
        // key on a record with an id yields null.
        return getNullableBooleanOrDefault(GIT_ENABLE_FETCHES);
    }

    @Override
    public Boolean getSendCommitEmails() {
        return (Boolean) this.properties.get(GIT_SEND_COMMIT_EMAILS.getKey());
    }

    @Override
    public Integer getMaxMinsToCommitEmail() {
        return (Integer) this.properties.get(GIT_MAX_MINS_TO_COMMIT_EMAIL.getKey());
    }

    @Override
    @Nullable
    public Boolean getRevisionIndexing() {
        return getNullableBooleanOrDefault(GIT_REVISION_INDEXING_KEY);
    }

    @Override
    @Nullable
    @Deprecated
    public Integer getRevisionCacheSize() {
        // Always null; the matching setter ignores its argument, so nothing round-trips through
        // this pair.
        return null;
    }

    @Override
    public String getWebLinkType() {
        return (String) this.properties.get(GIT_LINKFORMAT_TYPE.getKey());
    }

    @Override
    public String getUsername() {
        return (String) this.properties.get(GIT_USERNAME.getKey());
    }

    @Override
    public EncryptedString getEncryptedPassword() {
        EncryptedString val = (EncryptedString) this.properties.get(GIT_PASSWORD.getKey());
        // Falls back to EncryptedString.NULL for an absent or null entry instead of returning
        // null.
        return val == null ? EncryptedString.NULL : val;
    }

    @Override
    public EncryptedString getEncryptedPat() {
        EncryptedString val = (EncryptedString) this.properties.get(GIT_PAT.getKey());
        return val == null ? EncryptedString.NULL : val;
    }

    public String getPassword() {
        // Always null; the password is readable only in wrapped form via getEncryptedPassword, as
        // setPassword stores nothing else.
        return null;
    }

    public String getPat() {
        return null;
    }

    @Override
    public String getChangesetFormat() {
        return (String) this.properties.get(GIT_LINKFORMAT_CHANGESET.getKey());
    }

    @Override
    public String getFileAddedFormat() {
        return (String) this.properties.get(GIT_LINKFORMAT_FILE_ADDED.getKey());
    }

    @Override
    public String getViewFormat() {
        return (String) this.properties.get(GIT_LINKFORMAT_PATH_KEY.getKey());
    }

    @Override
    public String getFileModifiedFormat() {
        return (String) this.properties.get(GIT_LINKFORMAT_FILE_MODIFIED.getKey());
    }

    @Override
    public String getFileDeletedFormat() {
        return (String) this.properties.get(GIT_LINKFORMAT_FILE_DELETED.getKey());
    }

    @Override
    public String getMergeRequestFormat() {
        return (String) this.properties.get(GIT_LINKFORMAT_MERGE_REQUEST.getKey());
    }

    @Override
    public String getBranchLinkFormat() {
        return (String) this.properties.get(GIT_LINKFORMAT_BRANCH.getKey());
    }

    @Override
    public String getMainBranch() {
        return (String) this.properties.get(GIT_MAIN_BRANCH.getKey());
    }

    @Override
    public String getTagsFilter() {
        return (String) this.properties.get(GIT_TAGS_FILTER.getKey());
    }

    @Override
    public String getPrHideFilter() {
        return (String) this.properties.get(GIT_PULL_REQUEST_FILTER_PARAM.getKey());
    }

    @Override
    public Boolean isRequireUserPat() {
        return getNullableBooleanOrDefault(GIT_INTEGRATION_REQUIRE_USER_PAT);
    }

    @Override
    @Nullable
    public Boolean isDisabled() {
        return getNullableBooleanOrDefault(GIT_REPOSITORY_DISABLED);
    }

    @Override
    @Nullable
    public Boolean isSmartCommitsEnabled() {
        return getNullableBooleanOrDefault(GIT_REPOSITORY_SMARTCOMMITS_ENABLED);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setId(Integer id) {
        // Written straight to the map; setting a non-null id switches absent nullable keys from
        // yielding defaults to yielding null.
        this.properties.put(GIT_ID.getKey(), id);
    }

    @Override
    public void setRoot(String root) {
        setProperty(GIT_ROOT_KEY, root);
    }

    @Override
    public void setRealRoot(String realRoot) {
        setProperty(GIT_REAL_ROOT_KEY, realRoot);
    }

    @Override
    public void setAbsoluteRoot(Boolean absoluteRoot) {
        setProperty(GIT_ABSOLUTE_ROOT_KEY, absoluteRoot);
    }

    @Override
    public void setOrigin(String origin) {
        // Surrounding whitespace is trimmed and an all-blank origin is stored as null, so "  "
        // reads back as null.
        setProperty(GIT_ORIGIN_KEY, stripToNull(origin));
    }

    @Override
    public void setGithubAppId(Long appId) {
        setProperty(GIT_GH_APP_ID, appId);
    }

    @Override
    public void setGithubAppSecret(String githubAppSecret) {
        setProperty(GIT_GH_APP_SECRET, githubAppSecret);
    }

    @Override
    public void setGithubAppPem(String pem) {
        // Stored encrypted unless the value already decrypts, unlike setGithubAppSecret, which
        // stores its argument unchanged.
        setMaybeEncryptedProperty(GIT_GH_APP_PEM, pem);
    }

    @Override
    public void setGithubAppSuspended(Boolean suspended) {
        setProperty(GIT_GH_APP_SUSPENDED, suspended);
    }

    @Override
    public void setGithubAppName(String name) {
        setProperty(GIT_GH_APP_NAME, name);
    }

    @Override
    public void setGithubAppHtmlUrl(String url) {
        setProperty(GIT_GH_APP_HTML_URL, url);
    }

    @Override
    public void setGithubAppInstallationId(Integer installationId) {
        setProperty(GIT_GH_APP_INSTALLATION_ID, installationId);
    }

    @Override
    public void setGithubAppSlug(String appSlug) {
        setProperty(GIT_GH_APP_SLUG, appSlug);
    }

    @Override
    public void setGithubAppOrg(String appOrg) {
        setProperty(GIT_GH_APP_ORG, appOrg);
    }

    @Override
    public void setGithubAppClientId(String clientId) {
        setProperty(GIT_GH_APP_CLIENT_ID, clientId);
    }

    @Override
    public void setGithubAppClientSecret(String clientSecret) {
        setMaybeEncryptedProperty(GIT_GH_APP_CLIENT_SECRET, clientSecret);
    }

    @Override
    public void setGithubAppWebhookSecret(String webhookSecret) {
        setMaybeEncryptedProperty(GIT_GH_APP_WEBHOOK_SECRET, webhookSecret);
    }

    @Override
    public void setSshKeyId(Integer sshKeyId) {
        setProperty(GIT_SSH_KEY_ID, sshKeyId);
    }

    @Override
    public void setGroupName(String group) {
        setProperty(GIT_REPOSITORY_GROUP, group);
    }

    @Override
    public void setDisplayName(String displayName) {
        setProperty(GIT_REPOSITORY_NAME, displayName);
    }

    @Override
    public void setRepositoryKey(String repositoryKey) {
        setProperty(GIT_REPOSITORY_KEY, repositoryKey);
    }

    @Override
    public void setEnableFetches(Boolean enableFetches) {
        setProperty(GIT_ENABLE_FETCHES, enableFetches);
    }

    @Override
    public void setSendCommitEmails(Boolean sendCommitEmails) {
        setProperty(GIT_SEND_COMMIT_EMAILS, sendCommitEmails);
    }

    @Override
    public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail) {
        setProperty(GIT_MAX_MINS_TO_COMMIT_EMAIL, maxMinsToCommitEmail);
    }

    @Override
    public void setRevisionIndexing(Boolean revisionIndexing) {
        setProperty(GIT_REVISION_INDEXING_KEY, revisionIndexing);
    }

    @Override
    @Deprecated
    public void setRevisionCacheSize(Integer revisionCacheSize) {
    }

    @Override
    public void setWebLinkType(String webLinkType) {
        setProperty(GIT_LINKFORMAT_TYPE, webLinkType);
    }

    @Override
    public void setUsername(String username) {
        setProperty(GIT_USERNAME, username);
    }

    @Override
    public void setEncryptedPassword(@Nonnull EncryptedString password) {
        // Bypasses setProperty but has the same effect; the caller supplies an already wrapped
        // value.
        this.properties.put(GIT_PASSWORD.getKey(), password);
    }

    @Override
    public void setEncryptedPat(@Nonnull EncryptedString pat) {
        this.properties.put(GIT_PAT.getKey(), pat);
    }
    public void setPassword(String password) {
        // Null or empty input stores EncryptedString.NULL instead of encrypting an empty string,
        // matching the fallback getEncryptedPassword uses.
        EncryptedString value = isEmpty(password) ? EncryptedString.NULL : EncryptedString.make(password);
        setProperty(GIT_PASSWORD, value);
    }

    public void setPat(String pat) {
        // Same rule as setPassword: an empty PAT becomes EncryptedString.NULL, anything else is
        // wrapped with EncryptedString.make.
        EncryptedString value = isEmpty(pat) ? EncryptedString.NULL : EncryptedString.make(pat);
        setProperty(GIT_PAT, value);
    }

    @Override
    public void setChangesetFormat(String changesetFormat) {
        setProperty(GIT_LINKFORMAT_CHANGESET, changesetFormat);
    }

    @Override
    public void setFileAddedFormat(String fileAddedFormat) {
        setProperty(GIT_LINKFORMAT_FILE_ADDED, fileAddedFormat);
    }

    @Override
    public void setViewFormat(String viewFormat) {
        setProperty(GIT_LINKFORMAT_PATH_KEY, viewFormat);
    }

    @Override
    public void setFileModifiedFormat(String fileModifiedFormat) {
        setProperty(GIT_LINKFORMAT_FILE_MODIFIED, fileModifiedFormat);
    }

    @Override
    public void setFileDeletedFormat(String fileDeletedFormat) {
        setProperty(GIT_LINKFORMAT_FILE_DELETED, fileDeletedFormat);
    }

    @Override
    public void setMergeRequestFormat(String mergeRequestFormat) {
        setProperty(GIT_LINKFORMAT_MERGE_REQUEST, mergeRequestFormat);
    }

    @Override
    public void setBranchLinkFormat(String branchLinkFormat) {
        setProperty(GIT_LINKFORMAT_BRANCH, branchLinkFormat);
    }

    @Override
    public void setMainBranch(String mainBranch) {
        setProperty(GIT_MAIN_BRANCH, mainBranch);
    }

    @Override
    public void setTagsFilter(String tagsFilter) {
        setProperty(GIT_TAGS_FILTER, tagsFilter);
    }

    @Override
    public void setPrHideFilter(String prHideFilter) {
        setProperty(GIT_PULL_REQUEST_FILTER_PARAM, prHideFilter);
    }

    @Override
    public void setRequireUserPat(Boolean requireUserPat) {
        setProperty(GIT_INTEGRATION_REQUIRE_USER_PAT, requireUserPat);
    }

    @Override
    public void setDisabled(Boolean disabled) {
        setProperty(GIT_REPOSITORY_DISABLED, disabled);
    }

    @Override
    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        setProperty(GIT_REPOSITORY_SMARTCOMMITS_ENABLED, smartCommitsEnabled);
    }

    @Override
    @Nullable
    public Boolean isGitViewerEnabled() {
        return getNullableBooleanOrDefault(GIT_VIEWER_ENABLED);
    }

    @Override
    @Nullable
    public Boolean isSourcesDiffViewEnabled() {
        return getNullableBooleanOrDefault(GIT_SOURCES_DIFF_VIEW_ENABLED);
    }

    @Override
    @Nullable
    public Boolean isGlobal() {
        // Backs getProjectMapping's choice between "ALL" and the id list;
        // setProjectMapping(String) writes this key on every call.
        return getNullableBooleanOrDefault(GIT_REPOSITORY_GLOBAL);
    }

    @Override
    public void setGitViewerEnabled(Boolean gitViewerEnabled) {
        setProperty(GIT_VIEWER_ENABLED, gitViewerEnabled);
    }

    @Override
    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled) {
        setProperty(GIT_SOURCES_DIFF_VIEW_ENABLED, sourcesDiffViewEnabled);
    }

    @Override
    public void setGlobal(Boolean global) {
        setProperty(GIT_REPOSITORY_GLOBAL, global);
    }

    @Override
    public Date getInitDate() {
        return (Date) properties.get(GIT_REPOSITORY_INIT_DATE.getKey());
    }

    @Override
    public void setInitDate(Date initDate) {
        setProperty(GIT_REPOSITORY_INIT_DATE, initDate);
    }

    @Override
    @Nullable
    public Boolean isCommitsValidationRequired() {
        return getNullableBooleanOrDefault(GIT_COMMITS_VALIDATION_REQUIRED);
    }

    @Override
    public void setCommitsValidationRequired(Boolean commitsValidationRequired) {
        setProperty(GIT_COMMITS_VALIDATION_REQUIRED, commitsValidationRequired);
    }

    @Override
    public Integer getTrackedFolderId() {
        return (Integer) properties.get(GIT_TRACKED_FOLDER_ID.getKey());
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        setProperty(GIT_TRACKED_FOLDER_ID, trackedFolderId);
    }

    @Override
    public Integer getFolderDepth() {
        return (Integer) properties.get(GIT_FOLDER_DEPTH.getKey());
    }

    @Override
    public void setFolderDepth(Integer folderDepth) {
        setProperty(GIT_FOLDER_DEPTH, folderDepth);
    }

    @Override
    public IntegrationType getIntegrationType() {
        return (IntegrationType) properties.get(GIT_INTEGRATION_TYPE.getKey());
    }

    @Override
    public void setIntegrationType(IntegrationType type) {
        setProperty(GIT_INTEGRATION_TYPE, type);
    }

    @Override
    @Nullable
    public Boolean isDisableSslVerification() {
        // A record with an id that is tied to a tracked folder or has the FILESPACE type counts as
        // legacy: for id 5 and tracked folder 3 the result is null even if the stored flag is
        // true.
        boolean legacy = this.getId() != null && (this.getTrackedFolderId() != null || this.getIntegrationType() == IntegrationType.FILESPACE);
        if (legacy) {
            return null;
        }

        // Outside the legacy case the usual null-or-default rule applies.
        return getNullableBooleanOrDefault(GIT_DISABLE_SSL_VERIFICATION);
    }

    @Override
    public void setDisableSslVerification(Boolean disableSslVerification) {
        setProperty(GIT_DISABLE_SSL_VERIFICATION, disableSslVerification);
    }

    @Override
    public GProperties.State getState() {
        // Always null; setState discards its argument, so state is never kept by this class.
        return null;
    }

    @Override
    @Nullable
    public Boolean isHosted() {
        return getNullableBooleanOrDefault(GIT_REPOSITORY_HOSTED);
    }

    @Override
    public void setHosted(Boolean hosted) {
        setProperty(GIT_REPOSITORY_HOSTED, hosted);
    }
    @Nullable
    public String getIntegrationTypeFromCsv() {
        // Reads the map directly instead of getIntegrationType, returning the enum's toString
        // text, or null when unset.
        IntegrationType value = (IntegrationType) this.properties.get(GIT_INTEGRATION_TYPE.getKey());
        return null != value ? value.toString() : null;
    }

    public void setIntegrationTypeToCsv(String type) {
        // Enum valueOf is exact and case-sensitive: an unknown name throws
        // IllegalArgumentException and null throws NullPointerException, leaving the stored type
        // unchanged.
        IntegrationType value = IntegrationType.valueOf(type);
        setProperty(GIT_INTEGRATION_TYPE, value);
    }

    @Override
    public String getGitLabScanQueryParams() {
        return (String) this.properties.get(GIT_GITLAB_SCAN_QUERY_PARAM.getKey());
    }

    @Override
    public void setGitLabScanQueryParams(String queryParams) {
        setProperty(GIT_GITLAB_SCAN_QUERY_PARAM, queryParams);
    }

    @Override
    public String getApiPath() {
        return (String) this.properties.get(GIT_API_PATH_PARAM.getKey());
    }

    @Override
    public void setApiPath(String apiPath) {
        setProperty(GIT_API_PATH_PARAM, apiPath);
    }

    @Override
    public String getApiFilter() {
        return (String) this.properties.get(GIT_API_FILTER_PARAM.getKey());
    }

    @Override
    public void setApiFilter(String apiFilter) {
        setProperty(GIT_API_FILTER_PARAM, apiFilter);
    }
    @Override
    public String getTfsCollection() {
        return (String) this.properties.get(TFS_COLLECTION.getKey());
    }
    @Override
    public void setTfsCollection(String tfsCollection){
        setProperty(TFS_COLLECTION, tfsCollection);
    }
    @Override
    public String getAwsRegion() {
        return (String) this.properties.get(AWS_REGION.getKey());
    }
    @Override
    public void setAwsRegion(String awsRegion){
        setProperty(AWS_REGION, awsRegion);
    }

    @Override
    @Nullable
    public Boolean isTrustFolderStat() {
        // The default here depends on whether the deployment is Data Center, so it needs
        // jiraUtils; without it a null or unset value stays null.
        return getNullablePropertyOrDefault(GIT_TRUST_FOLDER_STAT,
                gProp -> null == jiraUtils ? null : gProp.getDefaultBooleanValue(jiraUtils.isDataCenter()));
    }

    @Override
    public void setTrustFolderStat(Boolean trustFolderStat) {
        setProperty(GIT_TRUST_FOLDER_STAT, trustFolderStat);
    }

    @Override
    public void setState(State state) {

    }

    @Nullable
    public Boolean isSslVerify() {
        Boolean isDisableSslVerification = isDisableSslVerification();
        // Inverts the disable flag and keeps null as null, so a legacy record also yields null
        // here.
        return isDisableSslVerification == null ? null : !isDisableSslVerification;
    }

    public void setSslVerify(Boolean sslVerify) {
        // Stores the inverse under the disable key; null is stored as an explicit null, which
        // later reads back as the key default.
        setDisableSslVerification(sslVerify == null ? null : !sslVerify);
    }

    @Override
    @Nullable
    public Boolean isRefSpecHeads() {
        return getNullableBooleanOrDefault(GIT_REF_SPEC_HEADS);
    }

    @Override
    public void setRefSpecHeads(Boolean refSpecHeads) {
        setProperty(GIT_REF_SPEC_HEADS, refSpecHeads);
    }

    @Override
    @Nullable
    public Boolean isRefSpecTags() {
        return getNullableBooleanOrDefault(GIT_REF_SPEC_TAGS);
    }

    @Override
    public void setRefSpecTags(Boolean refSpecTags) {
        setProperty(GIT_REF_SPEC_TAGS, refSpecTags);
    }

    @Override
    @Nullable
    public Boolean isRefSpecNotes() {
        return getNullableBooleanOrDefault(GIT_REF_SPEC_NOTES);
    }

    @Override
    public void setRefSpecNotes(Boolean refSpecNotes) {
        setProperty(GIT_REF_SPEC_NOTES, refSpecNotes);
    }

    @Override
    @Nullable
    public Boolean isRefSpecChanges() {
        return getNullableBooleanOrDefault(GIT_REF_SPEC_CHANGES);
    }

    @Override
    public void setRefSpecChanges(Boolean refSpecChanges) {
        setProperty(GIT_REF_SPEC_CHANGES, refSpecChanges);
    }

    @Override
    public String getRefSpecCustom() {
        return (String) this.properties.get(GIT_REF_SPEC_CUSTOM.getKey());
    }

    @Override
    public void setRefSpecCustom(String refSpecCustom) {
        setProperty(GIT_REF_SPEC_CUSTOM, refSpecCustom);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @VisibleForTesting final void setProperty(GitPropertyKey propertyKey, Object value) {
        // Null is stored as a present key, which is what lets getNullablePropertyOrDefault tell an
        // explicit null from a key never set.
        this.properties.put(propertyKey.getKey(), value);
    }

    @SuppressWarnings("SameParameterValue")
    @Nullable @VisibleForTesting final Boolean getNullableBooleanOrDefault(GitPropertyKey propertyKey) {
        // Delegates with the key's own boolean default as the fallback, so every nullable boolean
        // getter shares the same absent-versus-null rule.
        return getNullablePropertyOrDefault(propertyKey, GitPropertyKey::getDefaultBooleanValue);
    }

    // The default is used when the key was explicitly set to null, or when no id is set yet
    @Nullable
    private <T> T getNullablePropertyOrDefault(
            GitPropertyKey propertyKey, Function<GitPropertyKey, T> defaultSupplier) {
        T maybeValue = (T) this.properties.get(propertyKey.getKey());
        // Traces: key set to false returns false; key set to null returns the default; key never
        // set with id 7 returns null; key never set with no id returns the default.
        return (null == maybeValue && (properties.containsKey(propertyKey.getKey()) || null == this.getId()))
                ? defaultSupplier.apply(propertyKey)
                : maybeValue;
    }

    @SuppressWarnings("unchecked")
    private <T> T getProperty(GitPropertyKey propertyKey) {
        // Unchecked cast resolved by the caller's expected type, so the stored object must already
        // have that type.
        return (T) this.properties.get(propertyKey.getKey());
    }

    // Stores the value as is if it already decrypts, otherwise stores it encrypted
    private void setMaybeEncryptedProperty(GitPropertyKey propertyKey, String maybeEncryptedValue) {
        try {
            (new EncryptedString(maybeEncryptedValue)).decrypt();
            setProperty(propertyKey, maybeEncryptedValue);
        } catch (Exception e) {
            // Any exception from the check, whatever its cause, routes here and the value is
            // stored in encrypted string form.
            setProperty(propertyKey, EncryptedString.make(maybeEncryptedValue).get());
        }
    }
}
