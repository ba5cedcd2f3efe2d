/*
 * Defines how integration services and web links are built for an integration type, and carries
 * the settings they are built from in the nested ExternalServiceProperties. That class gathers the
 * origin, GitHub App data, username, password or personal access token, SSL and API options, and
 * provider-specific fields. It can be filled positionally, from a GProperties entity or from a
 * GitManager, and turned back into a fresh GitProperties with toGProperties. Its constructors
 * normalize input on the way in: absent encrypted values become EncryptedString.NULL, a missing
 * SSL flag takes the configured default, and an empty API filter becomes null. Equality and
 * hashing are value-based over most fields.
 */
package com.alnodex.jira.git.services.integration;

import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Implementations map an IntegrationType to what is needed to work with that provider: an
 * ExternalApiService from a properties bundle, a WebLink for a repository, an endpoint string and
 * a web link type name.
 */
public interface ExternalServiceFactory {

    ExternalApiService buildApi(final ExternalServiceProperties props);

    /**
     * Build external repo webLinking.
     *
     * @param integrationType integration type, not null
     * @param repo repository, not null
     * @return webLinking instance configured or {@literal null} if an external repo link is invalid
     */
    @Nullable
    WebLink buildWebLinking(IntegrationType integrationType, ExternalRepository repo);

    String getEndpoint(IntegrationType integrationType);

    String getWebLinkType(IntegrationType integrationType);

    class ExternalServiceProperties {

        private IntegrationType integrationType;
        private String origin;

        // GitHub Apps integration
        private Long githubAppId;
        /**
         * Held as a plain String, unlike the encrypted pem, client secret and webhook secret, and
         * copied as is in every mapping below.
         */
        private String githubAppSecret;
        /**
         * Kept non-null because the main constructor swaps a null argument for
         * EncryptedString.NULL; the same holds for the client secret, webhook secret, password and
         * pat. The setters store whatever they are given, so callers must keep passing non-null
         * values.
         */
        @Nonnull
        private EncryptedString githubAppPem;
        private Integer githubAppInstallationId;
        private Boolean githubAppSuspended;
        private String githubAppOrg;
        private String githubAppName;
        private String githubAppHtmlUrl;
        private String githubAppSlug;
        private String githubAppClientId;
        @Nonnull
        private EncryptedString githubAppClientSecret;
        @Nonnull
        private EncryptedString githubAppWebhookSecret;

        // user + pass, PAT
        private String username;
        @Nonnull
        private EncryptedString password;
        @Nonnull
        private EncryptedString pat;

        /**
         * Primitive, unlike the Boolean constructor argument, so a null input is resolved at
         * construction to the default boolean of GIT_DISABLE_SSL_VERIFICATION.
         */
        private boolean disableSslVerification;

        private String apiPath;
        /**
         * Either null or a non-empty string, because every write to it, including the
         * constructor's, goes through setApiFilter.
         */
        private String apiFilter;

        /**
         * Stored and copied but left out of equals and hashCode, so two instances that differ only
         * here compare equal.
         */
        private Integer folderDepth;
        private String tfsCollection;
        private String awsRegion;
        private Boolean trustFolderStat;

        /**
         * Builds settings without a GitHub App. It forwards twelve nulls for the app fields, from
         * githubAppId to githubAppWebhookSecret, so the main constructor sets the three encrypted
         * app fields to EncryptedString.NULL and leaves the rest null.
         */
        public ExternalServiceProperties(@Nonnull IntegrationType integrationType, String origin, String username, EncryptedString password, EncryptedString pat, Boolean disableSslVerification, String apiPath, String apiFilter,
                                         Integer folderDepth, String tfsCollection, String awsRegion, Boolean trustFolderStat) {
            this(integrationType,
                    origin,
                    null, null, null, null, null, null, null, null, null, null, null, null,
                    username,
                    password,
                    pat,
                    disableSslVerification,
                    apiPath,
                    apiFilter,
                    folderDepth,
                    tfsCollection,
                    awsRegion,
                    trustFolderStat);
        }

        /**
         * Mind the positional order: githubAppName and githubAppHtmlUrl come right after the pem
         * and before githubAppInstallationId. This differs from the field order, so arguments must
         * follow this signature, not the field list.
         */
        public ExternalServiceProperties(@Nonnull IntegrationType integrationType, String origin,
                                         Long githubAppId, String githubAppSecret, EncryptedString githubAppPem, String githubAppName, String githubAppHtmlUrl, Integer githubAppInstallationId, Boolean githubAppSuspended, String githubAppOrg, String githubAppSlug, String githubAppClientId, EncryptedString githubAppClientSecret, EncryptedString githubAppWebhookSecret,
                                         String username, EncryptedString password, EncryptedString pat,
                                         Boolean disableSslVerification, String apiPath, String apiFilter,
                                         Integer folderDepth,
                                         String tfsCollection,
                                         String awsRegion,
                                         Boolean trustFolderStat)
        {
            // Plain fields are copied as given; only the encrypted values, the SSL flag and the
            // API filter are rewritten on the way in.
            this.integrationType = integrationType;
            this.origin = origin;

            this.githubAppId = githubAppId;
            this.githubAppSecret = githubAppSecret;
            this.githubAppPem = githubAppPem != null ? githubAppPem : EncryptedString.NULL;
            this.githubAppName = githubAppName;
            this.githubAppHtmlUrl = githubAppHtmlUrl;
            this.githubAppInstallationId = githubAppInstallationId;
            this.githubAppSuspended = githubAppSuspended;
            this.githubAppOrg = githubAppOrg;
            this.githubAppSlug = githubAppSlug;
            this.githubAppClientId = githubAppClientId;
            this.githubAppClientSecret = githubAppClientSecret != null ? githubAppClientSecret : EncryptedString.NULL;
            this.githubAppWebhookSecret = githubAppWebhookSecret != null ? githubAppWebhookSecret : EncryptedString.NULL;

            this.username = username;
            this.password = password != null ? password : EncryptedString.NULL;
            // This null-to-NULL substitution is what makes the @Nonnull getters hold. For example,
            // a null pat and an explicit EncryptedString.NULL both store the same reference, so
            // such instances still match in equals.
            this.pat = pat != null ? pat : EncryptedString.NULL;

            // For example, passing null takes the GIT_DISABLE_SSL_VERIFICATION default, while
            // passing Boolean.FALSE keeps false even if that default is true.
            this.disableSslVerification = disableSslVerification != null ?
                    disableSslVerification :
                    GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue();
            this.apiPath = apiPath;
            // Routed through the setter so that the empty-to-null rule applies from construction
            // on.
            this.setApiFilter(apiFilter);
            this.folderDepth = folderDepth;
            this.tfsCollection = tfsCollection;
            this.awsRegion = awsRegion;
            this.trustFolderStat = trustFolderStat;
        }

        /**
         * The three GitHub App secrets come from the entity as plain strings and are wrapped in
         * new EncryptedString objects here. Password and pat are taken as EncryptedString values
         * already, through getEncryptedPassword and getEncryptedPat.
         */
        public ExternalServiceProperties(GProperties entity) {
            this(entity.getIntegrationType(),
                    entity.getOrigin(),
                    entity.getGithubAppId(),
                    entity.getGithubAppSecret(),
                    new EncryptedString(entity.getGithubAppPem()),
                    entity.getGithubAppName(),
                    entity.getGithubAppHtmlUrl(),
                    entity.getGithubAppInstallationId(),
                    entity.getGithubAppSuspended(),
                    entity.getGithubAppOrg(),
                    entity.getGithubAppSlug(),
                    entity.getGithubAppClientId(),
                    new EncryptedString(entity.getGithubAppClientSecret()),
                    new EncryptedString(entity.getGithubAppWebhookSecret()),
                    entity.getUsername(),
                    entity.getEncryptedPassword(),
                    entity.getEncryptedPat(),
                    entity.isDisableSslVerification(),
                    entity.getApiPath(),
                    entity.getApiFilter(),
                    entity.getFolderDepth(),
                    entity.getTfsCollection(),
                    entity.getAwsRegion(),
                    entity.isTrustFolderStat());
        }

        /**
         * Same mapping as the GProperties constructor, except that password and pat come from
         * getPassword and getPat, which already supply EncryptedString values; the app secrets are
         * again wrapped from strings.
         */
        public ExternalServiceProperties(GitManager entity) {
            this(entity.getIntegrationType(),
                    entity.getOrigin(),
                    entity.getGithubAppId(),
                    entity.getGithubAppSecret(),
                    new EncryptedString(entity.getGithubAppPem()),
                    entity.getGithubAppName(),
                    entity.getGithubAppHtmlUrl(),
                    entity.getGithubAppInstallationId(),
                    entity.getGithubAppSuspended(),
                    entity.getGithubAppOrg(),
                    entity.getGithubAppSlug(),
                    entity.getGithubAppClientId(),
                    new EncryptedString(entity.getGithubAppClientSecret()),
                    new EncryptedString(entity.getGithubAppWebhookSecret()),
                    entity.getUsername(),
                    entity.getPassword(),
                    entity.getPat(),
                    entity.isDisableSslVerification(),
                    entity.getApiPath(),
                    entity.getApiFilter(),
                    entity.getFolderDepth(),
                    entity.getTfsCollection(),
                    entity.getAwsRegion(),
                    entity.isTrustFolderStat());
        }

        /**
         * Inverse of the GProperties constructor. It fills a new GitProperties, unwrapping the
         * three GitHub App secrets with get() and handing password and pat over as EncryptedString
         * values, so each field goes back through the setter that matches the getter the
         * constructor read.
         */
        public GProperties toGProperties() {
            // A new object on every call, so setting values on the result never reassigns this
            // instance's fields.
            GProperties res = new GitProperties();

            res.setIntegrationType(this.getIntegrationType());
            res.setOrigin(this.getOrigin());
            res.setGithubAppId(this.getGithubAppId());
            res.setGithubAppSecret(this.getGithubAppSecret());
            // get() is called directly on the field, which relies on the non-null rule; for an
            // absent pem, EncryptedString.NULL rather than null reaches this point.
            res.setGithubAppPem(this.getGithubAppPem().get());
            res.setGithubAppSuspended(this.getGithubAppSuspended());
            res.setGithubAppName(this.getGithubAppName());
            res.setGithubAppHtmlUrl(this.getGithubAppHtmlUrl());
            res.setGithubAppInstallationId(this.getGithubAppInstallationId());
            res.setGithubAppSlug(this.getGithubAppSlug());
            res.setGithubAppOrg(this.getGithubAppOrg());
            res.setGithubAppClientId(this.getGithubAppClientId());
            res.setGithubAppClientSecret(this.getGithubAppClientSecret().get());
            res.setGithubAppWebhookSecret(this.getGithubAppWebhookSecret().get());
            res.setUsername(this.getUsername());
            res.setEncryptedPassword(this.getPassword());
            res.setEncryptedPat(this.getPat());
            // Always a definite boolean here, since any null was replaced by the default at
            // construction.
            res.setDisableSslVerification(this.isDisableSslVerification());
            res.setApiPath(this.getApiPath());
            res.setApiFilter(this.getApiFilter());
            res.setFolderDepth(this.getFolderDepth());
            res.setTfsCollection(this.getTfsCollection());
            res.setAwsRegion(this.getAwsRegion());
            // Unlike the SSL flag, this Boolean is passed on as is, null included.
            res.setTrustFolderStat(this.isTrustFolderStat());

            return res;
        }

        public IntegrationType getIntegrationType() {
            return integrationType;
        }

        public void setIntegrationType(IntegrationType integrationType) {
            this.integrationType = integrationType;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public Long getGithubAppId() {
            return githubAppId;
        }

        public void setGithubAppId(Long githubAppId) {
            this.githubAppId = githubAppId;
        }

        public String getGithubAppSecret() {
            return githubAppSecret;
        }

        public void setGithubAppSecret(String githubAppSecret) {
            this.githubAppSecret = githubAppSecret;
        }

        @Nonnull
        public EncryptedString getGithubAppPem() {
            return githubAppPem;
        }

        public void setGithubAppPem(@Nonnull EncryptedString githubAppPem) {
            this.githubAppPem = githubAppPem;
        }

        public String getGithubAppName() {
            return githubAppName;
        }

        public void setGithubAppName(String appName) {
            this.githubAppName = appName;
        }

        public String getGithubAppHtmlUrl() {
            return githubAppHtmlUrl;
        }

        public void setGithubAppHtmlUrl(String appHtmlUrl) {
            this.githubAppHtmlUrl = appHtmlUrl;
        }

        public Integer getGithubAppInstallationId() {
            return githubAppInstallationId;
        }

        public void setGithubAppInstallationId(Integer githubAppInstallationId) {
            this.githubAppInstallationId = githubAppInstallationId;
        }

        public Boolean getGithubAppSuspended() {
            return githubAppSuspended;
        }

        public void setGithubAppSuspended(Boolean githubAppSuspended) {
            this.githubAppSuspended = githubAppSuspended;
        }

        public String getGithubAppOrg() {
            return githubAppOrg;
        }

        public void setGithubAppOrg(String githubAppOrg) {
            this.githubAppOrg = githubAppOrg;
        }

        public String getGithubAppSlug() {
            return githubAppSlug;
        }

        public void setGithubAppSlug(String githubAppSlug) {
            this.githubAppSlug = githubAppSlug;
        }

        public String getGithubAppClientId() {
            return githubAppClientId;
        }

        public void setGithubAppClientId(String githubAppClientId) {
            this.githubAppClientId = githubAppClientId;
        }

        @Nonnull
        public EncryptedString getGithubAppClientSecret() {
            return githubAppClientSecret;
        }

        public void setGithubAppClientSecret(@Nonnull EncryptedString githubAppClientSecret) {
            this.githubAppClientSecret = githubAppClientSecret;
        }

        @Nonnull
        public EncryptedString getGithubAppWebhookSecret() {
            return githubAppWebhookSecret;
        }

        public void setGithubAppWebhookSecret(@Nonnull EncryptedString githubAppWebhookSecret) {
            this.githubAppWebhookSecret = githubAppWebhookSecret;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        @Nonnull
        public EncryptedString getPassword() {
            return password;
        }

        public void setPassword(@Nonnull EncryptedString password) {
            this.password = password;
        }

        @Nonnull
        public EncryptedString getPat() {
            return pat;
        }

        public void setPat(@Nonnull EncryptedString pat) {
            this.pat = pat;
        }

        public boolean isDisableSslVerification() {
            return disableSslVerification;
        }

        /**
         * Takes a primitive, so after construction this flag can never become null.
         */
        public void setDisableSslVerification(boolean disableSslVerification) {
            this.disableSslVerification = disableSslVerification;
        }

        public String getApiPath() {
            return apiPath;
        }

        public String getApiFilter() {
            return apiFilter;
        }

        /**
         * No normalization here, unlike setApiFilter: an empty apiPath is stored as "", and equals
         * then tells it apart from null.
         */
        public void setApiPath(String apiPath) {
            this.apiPath = apiPath;
        }

        /**
         * Sets the api filter string; an empty value is stored as {@code null}.
         *
         * @param apiFilter api filter
         */
        public void setApiFilter(String apiFilter) {
            // Uses commons-lang isEmpty, so null and "" both become null, while a blank value such
            // as " " is kept as is.
            this.apiFilter = StringUtils.isEmpty(apiFilter) ? null : apiFilter;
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
         * Returns a Boolean that may be null, unlike isDisableSslVerification; unboxing it
         * directly throws NullPointerException when no value was set.
         */
        public Boolean isTrustFolderStat() {
            return trustFolderStat;
        }

        public void setTrustFolderStat(final Boolean trustFolderStat) {
            this.trustFolderStat = trustFolderStat;
        }

        /**
         * Value-based comparison of every field except folderDepth. The encrypted fields are
         * compared through EncryptedString's own equals, and the class check means a subclass
         * instance never equals a base one.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ExternalServiceProperties that = (ExternalServiceProperties) o;

            // The primitive SSL flag is compared first with ==, and integrationType is also
            // compared by reference; every other field goes through Objects.equals, so two nulls
            // match.
            return disableSslVerification == that.disableSslVerification &&
                    integrationType == that.integrationType &&
                    Objects.equals(origin, that.origin) &&
                    Objects.equals(githubAppId, that.githubAppId) &&
                    Objects.equals(githubAppSecret, that.githubAppSecret) &&
                    Objects.equals(githubAppPem, that.githubAppPem) &&
                    Objects.equals(githubAppInstallationId, that.githubAppInstallationId) &&
                    Objects.equals(githubAppSuspended, that.githubAppSuspended) &&
                    Objects.equals(githubAppName, that.githubAppName) &&
                    Objects.equals(githubAppHtmlUrl, that.githubAppHtmlUrl) &&
                    Objects.equals(githubAppClientId, that.githubAppClientId) &&
                    Objects.equals(githubAppClientSecret, that.githubAppClientSecret) &&
                    Objects.equals(githubAppOrg, that.githubAppOrg) &&
                    Objects.equals(githubAppSlug, that.githubAppSlug) &&
                    Objects.equals(username, that.username) &&
                    Objects.equals(password, that.password) &&
                    Objects.equals(pat, that.pat) &&
                    Objects.equals(apiPath, that.apiPath) &&
                    Objects.equals(apiFilter, that.apiFilter) &&
                    Objects.equals(tfsCollection, that.tfsCollection) &&
                    Objects.equals(awsRegion, that.awsRegion) &&
                    Objects.equals(trustFolderStat, that.trustFolderStat);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, with folderDepth left out as well, so
            // equal instances give equal hashes; a new field has to be added to both methods or to
            // neither.
            return Objects.hash(
                    integrationType,
                    origin,
                    githubAppId,
                    githubAppSecret,
                    githubAppPem,
                    githubAppInstallationId,
                    githubAppSuspended,
                    githubAppClientId,
                    githubAppClientSecret,
                    githubAppOrg,
                    githubAppSlug,
                    githubAppName,
                    githubAppHtmlUrl,
                    username,
                    password,
                    pat,
                    disableSslVerification,
                    apiPath,
                    apiFilter,
                    tfsCollection,
                    awsRegion,
                    trustFolderStat);
        }
    }
}
