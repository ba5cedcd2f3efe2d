/*
 * Jackson-bound holder for the settings of one git integration, read from and written to JSON.
 * Unknown JSON properties are ignored, and null fields are left out on output. Each Boolean flag
 * goes through BooleanFieldDeserializer, so a non-boolean value is rejected rather than coerced.
 * The password, PAT, GitHub App PEM, client secret and webhook secret are protected so a subclass
 * can read and write them directly. Here getPassword and getPat always return null, so with
 * NON_NULL inclusion those two keys never appear in this class's serialized output, whatever was
 * set.
 */
package com.alnodex.jira.git.rest.integration;

import com.alnodex.jira.git.services.integration.IntegrationType;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL inclusion drops every unset field from output, which is why all settings are boxed
 * types rather than primitives.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class IntegrationRequest {

    private String group;
    private String displayName;
    private String origin;

    /**
     * Boxed so an absent flag stays null and is distinguishable from false; the custom
     * deserializer also passes an explicit JSON null through.
     */
    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean disabled;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean sendCommitEmails;

    /**
     * Null when the request omits it; no range is enforced here, so zero or negative values pass
     * through unchanged.
     */
    private Integer maxMinsToCommitEmail;

    private String type;
    private String username;

    /**
     * Written by setPassword but never returned by this class's getter; IntegrationRestRequest
     * reads the field directly to carry it over.
     */
    @SuppressWarnings({"lgtm[java/unused-container]", "MismatchedQueryAndUpdateOfCollection"})
    protected String password;
    /**
     * Like password, only reachable through the field, since getPat in this class returns null.
     */
    @SuppressWarnings({"lgtm[java/unused-container]", "MismatchedQueryAndUpdateOfCollection"})
    protected String pat;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean disableSslVerification;

    private String apiPath;
    private String apiFilter;
    /**
     * Stored as given; this class applies no bound or default.
     */
    private Integer folderDepth;

    private String tfsCollection;
    private String awsRegion;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean requireUserPat;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean gitViewerEnabled;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean smartCommitsEnabled;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean global;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean sourcesDiffViewEnabled;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean revisionIndexing;

    private String tagsFilter;
    private String prHideFilter;

    /**
     * The setter keeps the caller's set object itself, so later changes to that set show through
     * here.
     */
    private Set<Long> projectMappingIds;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean refSpecNotes;
    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean refSpecChanges;
    private String refSpecCustom;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean trustFolderStat;

    /**
     * Long here while the installation ID below is an Integer.
     */
    private Long githubAppId;
    private String githubAppOrg;
    private String githubAppName;
    private String githubAppSlug;
    private String githubAppHtmlUrl;

    @JsonDeserialize(using = BooleanFieldDeserializer.class)
    private Boolean githubAppSuspended;

    private Integer githubAppInstallationId;
    /**
     * Unlike password and PAT, this class's getter returns the PEM field, so a set value is
     * serialized.
     */
    @SuppressWarnings({"lgtm[java/unused-container]", "MismatchedQueryAndUpdateOfCollection"})
    protected String githubAppPem;
    /**
     * Private and plain: neither this class nor IntegrationRestRequest overrides its accessors, so
     * it is stored and returned as given.
     */
    private String githubAppSecret;

    private String githubAppClientId;

    /**
     * The getter returns the field as stored, so a set value appears in output.
     */
    @SuppressWarnings({"lgtm[java/unused-container]", "MismatchedQueryAndUpdateOfCollection"})
    protected String githubAppClientSecret;

    /**
     * Same handling as the client secret: set as given here, returned by its getter.
     */
    @SuppressWarnings({"lgtm[java/unused-container]", "MismatchedQueryAndUpdateOfCollection"})
    protected String githubAppWebhookSecret;

    /**
     * Jackson binds JSON through a no-arg constructor; this one leaves every field null.
     */
    @Deprecated
    public IntegrationRequest() {
    }

    /**
     * The type is stored as the enum constant's name. The PAT goes through the overridable setPat,
     * so in IntegrationRestRequest it is encrypted on the way in.
     */
    public IntegrationRequest(IntegrationType type,
                              String origin, String pat, String displayName) {
        this.type = type.name();
        this.origin = origin;
        this.displayName = displayName;
        setPat(pat);
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getOrigin() {
        return this.origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Boolean getDisabled() {
        return this.disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getSendCommitEmails() {
        return this.sendCommitEmails;
    }

    public void setSendCommitEmails(Boolean sendCommitEmails) {
        this.sendCommitEmails = sendCommitEmails;
    }

    public Integer getMaxMinsToCommitEmail() {
        return maxMinsToCommitEmail;
    }

    public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail) {
        this.maxMinsToCommitEmail = maxMinsToCommitEmail;
    }

    /**
     * Always null whatever was set, which keeps the password out of JSON written from this class.
     */
    public String getPassword() {
        return null;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Always null, for the same reason as getPassword; the value lives only in the protected
     * field.
     */
    public String getPat() {
        return null;
    }

    /**
     * Stores the value as given here; IntegrationRestRequest overrides this to encrypt.
     */
    public void setPat(String pat) {
        this.pat = pat;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getDisableSslVerification() {
        return disableSslVerification;
    }

    public void setDisableSslVerification(Boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public String getApiFilter() {
        return apiFilter;
    }

    public void setApiFilter(String apiFilter) {
        this.apiFilter = apiFilter;
    }

    public Integer getFolderDepth() {
        return folderDepth;
    }

    public void setFolderDepth(Integer folderDepth) {
        this.folderDepth = folderDepth;
    }

    public String getTfsCollection() {
        return tfsCollection;
    }

    public void setTfsCollection(String tfsCollection) {
        this.tfsCollection = tfsCollection;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    /**
     * Returns the held set itself, not a copy, so callers can modify it.
     */
    public Set<Long> getProjectMappingIds() {
        return projectMappingIds;
    }

    public void setProjectMappingIds(Set<Long> projectMappingIds) {
        this.projectMappingIds = projectMappingIds;
    }

    public Boolean getRequireUserPat() {
        return requireUserPat;
    }

    public void setRequireUserPat(Boolean requireUserPat) {
        this.requireUserPat = requireUserPat;
    }

    public Boolean getGitViewerEnabled() {
        return gitViewerEnabled;
    }

    public void setGitViewerEnabled(Boolean gitViewerEnabled) {
        this.gitViewerEnabled = gitViewerEnabled;
    }

    public Boolean getSmartCommitsEnabled() {
        return smartCommitsEnabled;
    }

    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        this.smartCommitsEnabled = smartCommitsEnabled;
    }

    public Boolean getGlobal() {
        return global;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    public Boolean getSourcesDiffViewEnabled() {
        return sourcesDiffViewEnabled;
    }

    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled) {
        this.sourcesDiffViewEnabled = sourcesDiffViewEnabled;
    }

    public Boolean getRevisionIndexing() {
        return revisionIndexing;
    }

    public void setRevisionIndexing(Boolean revisionIndexing) {
        this.revisionIndexing = revisionIndexing;
    }

    public String getTagsFilter() {
        return tagsFilter;
    }

    public void setTagsFilter(String tagsFilter) {
        this.tagsFilter = tagsFilter;
    }

    public String getPrHideFilter() {
        return this.prHideFilter;
    }

    public void setPrHideFilter(String prHideFilter) {
        this.prHideFilter = prHideFilter;
    }

    public Boolean getRefSpecNotes() {
        return refSpecNotes;
    }

    public void setRefSpecNotes(Boolean refSpecNotes) {
        this.refSpecNotes = refSpecNotes;
    }

    public Boolean getRefSpecChanges() {
        return refSpecChanges;
    }

    public void setRefSpecChanges(Boolean refSpecChanges) {
        this.refSpecChanges = refSpecChanges;
    }

    public String getRefSpecCustom() {
        return refSpecCustom;
    }

    public void setRefSpecCustom(String refSpecCustom) {
        this.refSpecCustom = refSpecCustom;
    }

    public Boolean getTrustFolderStat() {
        return trustFolderStat;
    }

    public void setTrustFolderStat(Boolean trustFolderStat) {
        this.trustFolderStat = trustFolderStat;
    }

    public Long getGithubAppId() {
        return this.githubAppId;
    }

    public void setGithubAppId(Long githubAppId) {
        this.githubAppId = githubAppId;
    }

    public String getGithubAppOrg() {
        return githubAppOrg;
    }

    public void setGithubAppOrg(String githubAppOrg) {
        this.githubAppOrg = githubAppOrg;
    }

    public String getGithubAppName() {
        return this.githubAppName;
    }

    public void setGithubAppName(String githubAppName) {
        this.githubAppName = githubAppName;
    }

    public String getGithubAppSlug() {
        return githubAppSlug;
    }

    public void setGithubAppSlug(String githubAppSlug) {
        this.githubAppSlug = githubAppSlug;
    }

    public String getGithubAppHtmlUrl() {
        return githubAppHtmlUrl;
    }

    public void setGithubAppHtmlUrl(String githubAppHtmlUrl) {
        this.githubAppHtmlUrl = githubAppHtmlUrl;
    }

    public Integer getGithubAppInstallationId() {
        return this.githubAppInstallationId;
    }

    public void setGithubAppInstallationId(Integer githubAppInstallationId) {
        this.githubAppInstallationId = githubAppInstallationId;
    }

    /**
     * Returns the stored PEM; IntegrationRestRequest changes only the setter, so this yields
     * whatever form the setter stored.
     */
    public String getGithubAppPem() {
        return githubAppPem;
    }

    public void setGithubAppPem(String githubAppPem) {
        this.githubAppPem = githubAppPem;
    }

    public String getGithubAppSecret() {
        return githubAppSecret;
    }

    public void setGithubAppSecret(String githubAppSecret) {
        this.githubAppSecret = githubAppSecret;
    }

    public Boolean getGithubAppSuspended() {
        return githubAppSuspended;
    }

    public void setGithubAppSuspended(Boolean githubAppSuspended) {
        this.githubAppSuspended = githubAppSuspended;
    }

    public String getGithubAppClientId() {
        return githubAppClientId;
    }

    public void setGithubAppClientId(String githubAppClientId) {
        this.githubAppClientId = githubAppClientId;
    }

    /**
     * Returns the stored value, which in IntegrationRestRequest is the encrypted form.
     */
    public String getGithubAppClientSecret() {
        return githubAppClientSecret;
    }

    public void setGithubAppClientSecret(String githubAppClientSecret) {
        this.githubAppClientSecret = githubAppClientSecret;
    }

    /**
     * Returns the stored value, which in IntegrationRestRequest is the encrypted form.
     */
    public String getGithubAppWebhookSecret() {
        return githubAppWebhookSecret;
    }

    public void setGithubAppWebhookSecret(String githubAppWebhookSecret) {
        this.githubAppWebhookSecret = githubAppWebhookSecret;
    }

}
