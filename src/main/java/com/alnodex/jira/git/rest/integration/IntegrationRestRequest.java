/*
 * Request subclass whose setters for the password, PAT, GitHub App PEM, client secret and webhook
 * secret pass the value through AESCipher.encrypt before storing it. Its password and PAT getters
 * return the stored value instead of null. Each of those five fields also has an init method that
 * stores a value without encrypting it. The copy constructor moves every setting of a plain
 * IntegrationRequest across. It reads the five credential fields directly, so values the base
 * getters hide still come through, and sends them through the encrypting setters.
 */
package com.alnodex.jira.git.rest.integration;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.AESCipher;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class IntegrationRestRequest extends IntegrationRequest {

    @Deprecated
    public IntegrationRestRequest() {
    }

    /**
     * super already calls setPat, which dispatches to the override here. The second call encrypts
     * the same raw pat again and overwrites the field, so the result is a single encryption of
     * pat, not a double one.
     */
    public IntegrationRestRequest(IntegrationType type,
                                  String origin, String pat, String displayName) {
        super(type, origin, pat, displayName);
        setPat(pat);
    }

    /**
     * Starts from the implicit no-arg super constructor, so every field is null until the setter
     * calls below fill it.
     */
    public IntegrationRestRequest(IntegrationRequest integrationRequest) {
        setGroup(integrationRequest.getGroup());
        setDisplayName(integrationRequest.getDisplayName());
        setOrigin(integrationRequest.getOrigin());
        setDisabled(integrationRequest.getDisabled());
        setSendCommitEmails(integrationRequest.getSendCommitEmails());
        setMaxMinsToCommitEmail(integrationRequest.getMaxMinsToCommitEmail());
        setType(integrationRequest.getType());
        setUsername(integrationRequest.getUsername());
        // Reads the field because the base getter returns null. setPassword here encrypts, so if
        // the source is itself an IntegrationRestRequest, its stored value is encrypted again.
        setPassword(integrationRequest.password);
        // Same pattern as the password: field read directly, value encrypted by the overriding
        // setter.
        setPat(integrationRequest.pat);
        setDisableSslVerification(integrationRequest.getDisableSslVerification());
        setApiPath(integrationRequest.getApiPath());
        setApiFilter(integrationRequest.getApiFilter());
        setFolderDepth(integrationRequest.getFolderDepth());
        setTfsCollection(integrationRequest.getTfsCollection());
        setAwsRegion(integrationRequest.getAwsRegion());
        setRequireUserPat(integrationRequest.getRequireUserPat());
        setGitViewerEnabled(integrationRequest.getGitViewerEnabled());
        setSmartCommitsEnabled(integrationRequest.getSmartCommitsEnabled());
        setGlobal(integrationRequest.getGlobal());
        setSourcesDiffViewEnabled(integrationRequest.getSourcesDiffViewEnabled());
        setRevisionIndexing(integrationRequest.getRevisionIndexing());
        setTagsFilter(integrationRequest.getTagsFilter());
        setPrHideFilter(integrationRequest.getPrHideFilter());
        setProjectMappingIds(integrationRequest.getProjectMappingIds());
        setRefSpecNotes(integrationRequest.getRefSpecNotes());
        setRefSpecChanges(integrationRequest.getRefSpecChanges());
        setRefSpecCustom(integrationRequest.getRefSpecCustom());
        setTrustFolderStat(integrationRequest.getTrustFolderStat());
        setGithubAppId(integrationRequest.getGithubAppId());
        // The app secret has no overriding setter, so it is copied as given, unlike the fields
        // encrypted around it.
        setGithubAppSecret(integrationRequest.getGithubAppSecret());
        setGithubAppOrg(integrationRequest.getGithubAppOrg());
        setGithubAppName(integrationRequest.getGithubAppName());
        setGithubAppSlug(integrationRequest.getGithubAppSlug());
        // Read from the field and encrypted by setGithubAppPem here, in the same way as the
        // password and PAT.
        setGithubAppPem(integrationRequest.githubAppPem);
        setGithubAppHtmlUrl(integrationRequest.getGithubAppHtmlUrl());
        setGithubAppInstallationId(integrationRequest.getGithubAppInstallationId());
        setGithubAppSuspended(integrationRequest.getGithubAppSuspended());
        setGithubAppClientId(integrationRequest.getGithubAppClientId());
        setGithubAppClientSecret(integrationRequest.githubAppClientSecret);
        setGithubAppWebhookSecret(integrationRequest.githubAppWebhookSecret);
    }

    @Override
    public void setPassword(String password) {
        // Every password set through this method, including by the copy constructor and Jackson
        // binding, is stored in encrypted form.
        this.password = AESCipher.encrypt(password);
    }

    @Override
    @SuppressWarnings("lgtm[java/missing-override-annotation]")
    public String getPassword() {
        // Returns the stored, encrypted value, so unlike the base class the password key appears
        // in serialized output when set.
        return password;
    }

    /**
     * Stores the value with no encryption, for callers that must place a value exactly as given.
     */
    @SuppressWarnings("lgtm[java/unused-method]")
    public void initPassword(String password) {
        this.password = password;
    }

    @Override
    @SuppressWarnings("lgtm[java/missing-override-annotation]")
    public String getPat() {
        // Returns the encrypted PAT, which therefore appears in serialized output when set.
        return pat;
    }

    @Override
    public void setPat(String pat) {
        this.pat = AESCipher.encrypt(pat);
    }

    /**
     * Bypasses encryption, like initPassword.
     */
    @SuppressWarnings("lgtm[java/unused-method]")
    public void initPat(String pat) {
        this.pat = pat;
    }

    @Override
    public void setGithubAppClientSecret(String githubAppClientSecret) {
        // Encrypts before storing; the inherited getter then returns the encrypted form.
        this.githubAppClientSecret = AESCipher.encrypt(githubAppClientSecret);
    }

    @SuppressWarnings("lgtm[java/unused-method]")
    public void initGithubAppClientSecret(String githubAppClientSecret) {
        this.githubAppClientSecret = githubAppClientSecret;
    }

    @Override
    public void setGithubAppWebhookSecret(String githubAppWebhookSecret) {
        // Encrypts before storing, the same as the client secret.
        this.githubAppWebhookSecret = AESCipher.encrypt(githubAppWebhookSecret);
    }

    @SuppressWarnings("lgtm[java/unused-method]")
    public void initGithubAppWebhookSecret(String githubAppWebhookSecret) {
        this.githubAppWebhookSecret = githubAppWebhookSecret;
    }

    @Override
    public void setGithubAppPem(String githubAppPem) {
        // Encrypts before storing; the matching init method below keeps the raw value instead.
        this.githubAppPem = AESCipher.encrypt(githubAppPem);
    }

    @SuppressWarnings("lgtm[java/unused-method]")
    public void initGithubAppPem(String githubAppPem) {
        this.githubAppPem = githubAppPem;
    }

}
