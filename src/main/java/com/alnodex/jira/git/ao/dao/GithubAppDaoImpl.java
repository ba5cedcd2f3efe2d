/*
 * Keeps GitHub App registration records in Active Objects and moves each through the statuses
 * INTENTION, MANIFEST_REGISTERED and APP_CREATED. intentGithubAppCreation creates a record and
 * returns its random secret. githubAppManifestRegistered finds that record by the secret, or takes
 * the newest server record, and marks it registered. githubAppCreated then stores the app details
 * with encrypted credentials. Single-record lookups return the first match or null, and cleanup
 * drops records that stayed short of APP_CREATED for over a day.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.EncryptedString;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class GithubAppDaoImpl implements GithubAppDao {
    private final ActiveObjects ao;

    public GithubAppDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public String intentGithubAppCreation(
            IntegrationType type,
            String hostUrl,
            String organizationName,
            String apiFilter,
            String refSpecJson,
            String projectMappingJson)
    {
        // The new row starts in INTENTION with a random UUID as its secret and the current time in
        // epoch milliseconds, which later drives both the newest-first ordering and the one-day
        // cleanup cutoff.
        final GithubAppProperties ghAppProps = ao.create(GithubAppProperties.class,
                new DBParam("TYPE", type),
                new DBParam("CREATED_AT", Instant.now().toEpochMilli()),
                new DBParam("STATUS", GithubAppProperties.Status.INTENTION),
                new DBParam("SECRET", UUID.randomUUID().toString()),
                new DBParam("HOST_URL", hostUrl),
                new DBParam("ORGANIZATION_NAME", organizationName),
                new DBParam("API_FILTER", apiFilter),
                new DBParam("REF_SPEC_JSON", refSpecJson),
                new DBParam("PROJECT_MAPPING_JSON", projectMappingJson)
        );
        return ghAppProps.getSecret();
    }

    @Override
    public GithubAppProperties githubAppManifestRegistered(String secret) {
        final GithubAppProperties appProps[];
        // With a secret, rows already in MANIFEST_REGISTERED also match, so a repeated call for
        // the same registration finds the row again instead of returning null.
        if (secret != null) {
            appProps = ao.find(GithubAppProperties.class, Query.select()
                    .where("SECRET = ? AND STATUS IN (?, ?)", secret,
                            GithubAppProperties.Status.INTENTION, GithubAppProperties.Status.MANIFEST_REGISTERED)
            );
        } else { // no secret given: take the most recently created server app registration
            // The newest GITHUB_APP_SERVER row still in INTENTION or MANIFEST_REGISTERED is taken,
            // and is then set to MANIFEST_REGISTERED.
            appProps = ao.find(GithubAppProperties.class, Query.select()
                    .where("TYPE = ? AND STATUS IN (?, ?)", IntegrationType.GITHUB_APP_SERVER,
                            GithubAppProperties.Status.INTENTION, GithubAppProperties.Status.MANIFEST_REGISTERED)
                    .order("CREATED_AT DESC")
            );
        }
        // No match returns null and changes nothing.
        if (appProps == null || appProps.length == 0)
            return null;

        // Only the first row is updated; the secret branch sets no order, so if several rows share
        // a secret, which one comes first is up to the database.
        final GithubAppProperties appProp = appProps[0];
        appProp.setStatus(GithubAppProperties.Status.MANIFEST_REGISTERED);
        appProp.save();
        return appProp;
    }

    @Override
    public GithubAppProperties getGhAppPropsByAppSecret(String appSecret) {
        // Only the WEBHOOK_SECRET and SECRET columns are requested, and status is not filtered, so
        // a row in any state can be returned.
        final GithubAppProperties[] appPropsArr = ao.find(GithubAppProperties.class, Query.select("WEBHOOK_SECRET, SECRET")
                .where("SECRET = ?", appSecret));
        return (appPropsArr != null && appPropsArr.length > 0) ? appPropsArr[0] : null;
    }

    @Override
    public void githubAppCreated(GithubAppProperties appProps, Long appId, String orgName, String appName,
            String appHtmlUrl, String appSlug, String clientId, String clientSecret, String webhookSecret, String pem)
    {
        // The client secret, webhook secret and PEM go through EncryptedString.make before
        // storing, while ids, names and the URL are stored as given; the single save at the end
        // writes all fields together.
        appProps.setStatus(GithubAppProperties.Status.APP_CREATED);
        appProps.setAppId(appId);
        appProps.setOrganizationName(orgName);
        appProps.setAppName(appName);
        appProps.setAppSlug(appSlug);
        appProps.setAppHtmlUrl(appHtmlUrl);
        appProps.setClientId(clientId);
        appProps.setClientSecret(EncryptedString.make(clientSecret).get());
        appProps.setWebhookSecret(EncryptedString.make(webhookSecret).get());
        appProps.setPem(EncryptedString.make(pem).get());
        appProps.save();
    }

    @Override
    public GithubAppProperties githubAppPropsByAppId(Long appId) {
        // A null id returns null without running a query.
        if(null == appId){
            return null;
        }
        final GithubAppProperties[] appProps = ao.find(GithubAppProperties.class, Query.select().where("APP_ID = ?", appId));
        if (appProps == null || appProps.length == 0)
            return null;
        return appProps[0];
    }

    @Override
    public GithubAppProperties[] getPartiallyInstalledGithubApps() {
        // INTENTION rows are left out, so only registrations that reached at least the manifest
        // step are returned; the array from find is returned as is.
        return ao.find(GithubAppProperties.class, Query.select()
                .where("STATUS IN (?, ?)", GithubAppProperties.Status.MANIFEST_REGISTERED, GithubAppProperties.Status.APP_CREATED)
        );
    }

    @Override
    public int deleteByAppId(long appId) {
        // Returns the count of deleted rows, 0 when no row has that app id.
        return ao.deleteWithSQL(GithubAppProperties.class, "APP_ID = ?", appId);
    }

    @Override
    public void cleanup() {
        // Example: called at noon, this removes INTENTION and MANIFEST_REGISTERED rows created
        // before noon the previous day; APP_CREATED rows are kept whatever their age.
        ao.deleteWithSQL(GithubAppProperties.class,
                "STATUS IN (?, ?) AND CREATED_AT < ?",
                GithubAppProperties.Status.INTENTION,
                GithubAppProperties.Status.MANIFEST_REGISTERED,
                Instant.now().minus(1, ChronoUnit.DAYS).toEpochMilli()
        );
    }
}
