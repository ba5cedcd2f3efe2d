package com.alnodex.jira.git.ao.model;

import com.alnodex.jira.git.services.integration.IntegrationType;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("GithubApps")
@Indexes({ @Index(name = "indexIntegrationIds", methodNames = "getIntegrationId"),
        @Index(name = "indexSecrets", methodNames = "getSecret"),
        @Index(name = "indexStatuses", methodNames = "getStatus"),
        @Index(name = "indexAppIds", methodNames = "getAppId")})
public interface GithubAppProperties extends Entity {

    enum Status {

        /** The state when the Github app is in the manifest flow, but was not yet registered in Github */
        INTENTION,

        /** The state when Jira produced a manifest for an app, but app was not yet registered in Github yet */
        MANIFEST_REGISTERED,

        /** The state when Github App was created inside the Github */
        APP_CREATED,

        /** The state when Github App was installed to Organization */
        @Deprecated
        APP_INSTALLED
    }

    Status getStatus();

    void setStatus(Status state);

    // Kept only for compatibility. The getter always returns null and the setter discards its
    // argument, so no value is stored or read through them.
    @Deprecated
    default Integer getIntegrationId() {
        return null;
    }

    @Deprecated
    default void setIntegrationId(Integer integrationId) {
        // do nothing
    }

    Long getCreatedAt();

    void setCreatedAt(Long createdAt);

    String getSecret();

    void setSecret(String secret);

    IntegrationType getType();

    void setType(IntegrationType type);

    // Unlimited length maps to a large text column. Fields without @StringLength keep the Active
    // Objects default string length.
    @StringLength(StringLength.UNLIMITED)
    String getHostUrl();

    void setHostUrl(String hostUrl);

    String getApiFilter();

    void setApiFilter(String apiFilter);

    String getOrganizationName();

    void setOrganizationName(String name);

    @StringLength(StringLength.UNLIMITED)
    String getRefSpecJson();

    void setRefSpecJson(String refSpecJson);

    @StringLength(StringLength.UNLIMITED)
    String getProjectMappingJson();

    void setProjectMappingJson(String projectMappingJson);

    Long getAppId();

    void setAppId(Long id);

    String getAppName();

    void setAppName(String name);

    @StringLength(StringLength.UNLIMITED)
    String getAppHtmlUrl();

    void setAppHtmlUrl(String htmlUrl);

    String getAppSlug();

    void setAppSlug(String appSlug);

    String getClientId();

    void setClientId(String id);

    String getClientSecret();

    void setClientSecret(String secret);

    String getWebhookSecret();

    void setWebhookSecret(String secret);

    @StringLength(StringLength.UNLIMITED)
    String getPem();

    void setPem(String pem);

}
