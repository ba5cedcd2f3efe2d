/*
 * Lists the settings kept for a Git repository or integration, each bound to a string property key
 * and optionally a default. A default can be a fixed value or a ValueGetter that is evaluated
 * again on each read, and a separate data-center default can override it.
 * getDefaultDataCenterValue falls back to the plain default when no data-center value is set, and
 * the typed getters only cast the resolved value.
 */
package com.alnodex.jira.git.services.props;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.Date;

public enum GitPropertyKey {

    GIT_ID("git.id"),
    GIT_ROOT_KEY("git.root"),
    GIT_REAL_ROOT_KEY("git.real.root"),
    GIT_ABSOLUTE_ROOT_KEY("git.absolute.root"),
    GIT_ORIGIN_KEY("git.origin"),
    /**
     * The default of -404 matches NONE_SSH_KEY_ID below, so a repository with no stored key reads
     * as having no SSH key.
     */
    GIT_SSH_KEY_ID("git.ssh.key", Integer.valueOf(-404)),
    GIT_REPOSITORY_GROUP("git.display.group"),
    GIT_REPOSITORY_NAME("git.display.name"),
    GIT_REPOSITORY_KEY("git.repository.key"),
    GIT_ENABLE_FETCHES("git.enable.fetches", TRUE),
    GIT_SEND_COMMIT_EMAILS("git.send.commit.emails", TRUE),
    /**
     * The int literal is autoboxed to Integer, which is what lets getDefaultIntValue cast it
     * without error.
     */
    GIT_MAX_MINS_TO_COMMIT_EMAIL("git.max.mins.to.commit.email", 1440),
    GIT_REVISION_INDEXING_KEY("revision.indexing", TRUE),
    GIT_LINKFORMAT_TYPE("linkformat.type"),
    GIT_USERNAME("git.username"),
    GIT_PASSWORD("git.password"),
    GIT_PAT("git.pat"),
    GIT_LINKFORMAT_CHANGESET("linkformat.changeset"),
    GIT_LINKFORMAT_FILE_ADDED("linkformat.file.added"),
    GIT_LINKFORMAT_PATH_KEY("linkformat.copyfrom"),
    GIT_LINKFORMAT_FILE_MODIFIED("linkformat.file.modified"),
    GIT_LINKFORMAT_FILE_DELETED("linkformat.file.deleted"),
    GIT_LINKFORMAT_MERGE_REQUEST("linkformat.mergerequest"),
    GIT_LINKFORMAT_BRANCH("linkformat.branchlink"),
    GIT_MAIN_BRANCH("main.branch"),
    GIT_REPOSITORY_DISABLED("git.repository.disabled", FALSE),
    GIT_REPOSITORY_HOSTED("git.repository.hosted", FALSE),
    GIT_COMMITS_VALIDATION_REQUIRED("git.repository.commits.validation.required", TRUE),
    GIT_REPOSITORY_SMARTCOMMITS_ENABLED("git.repository.smartcommits.enabled", TRUE),
    GIT_LAST_INDEXED_DATE_KEY("last.indexed.repo"),
    GIT_LAST_INDEXED_COMMIT_BRANCH("last.commit.branch"),
    GIT_LAST_INDEXED_COMMIT_DATE("last.commit.date"),
    GIT_BRANCH_INDEXED_REVISION("branch."),
    GIT_VIEWER_ENABLED("git.repository.gitviewer.enabled", TRUE),
    GIT_REPOSITORY_GLOBAL("git.repository.global", TRUE),
    GIT_TAGS_FILTER("git.tags.filter"),
    /**
     * Filter for pull requests to import from external system
     */
    GIT_PULL_REQUEST_FILTER_PARAM("git.pullrequest.filter"),
    GIT_INTEGRATION_REQUIRE_USER_PAT("git.integration.require.user.pat", FALSE),
    /**
     * Repository creation date
     */
    GIT_REPOSITORY_INIT_DATE("git.repository.init.date", (ValueGetter) Date::new),
    /**
     * ID of the folder to which the repository is linked
     */
    GIT_TRACKED_FOLDER_ID("git.tracked.folder.id"),
    /**
     * Scan depth
     */
    GIT_FOLDER_DEPTH("git.folder.depth"),
    GIT_INTEGRATION_TYPE("git.integration.type"),
    GIT_DISABLE_SSL_VERIFICATION("git.disable.ssl.verification", FALSE),
    GIT_SOURCES_DIFF_VIEW_ENABLED("git.repository.source.code.viewing.enabled", TRUE),
    GIT_GITLAB_SCAN_QUERY_PARAM("git.gitlab.scan.queryparams"),
    GIT_API_PATH_PARAM("git.gitlab.scan.apiPath"),
    GIT_API_FILTER_PARAM("git.gitlab.scan.apiFilter"),
    // TFS use this option as TFS collection link, AWS repo use as AWS region
    TFS_COLLECTION("git.tfs.collection"),
    AWS_REGION("git.aws.region"),
    /**
     * The only constant given a separate data-center default: TRUE normally, but FALSE when
     * getDefaultBooleanValue(true) or getDefaultDataCenterValue is used.
     */
    GIT_TRUST_FOLDER_STAT("git.trust.folder.stat", TRUE, FALSE),
    GIT_REF_SPEC_HEADS("git.ref.spec.heads", TRUE),
    GIT_REF_SPEC_TAGS("git.ref.spec.tags", TRUE),
    GIT_REF_SPEC_NOTES("git.ref.spec.notes", TRUE),
    GIT_REF_SPEC_CHANGES("git.ref.spec.changes", FALSE),
    GIT_REF_SPEC_CUSTOM("git.ref.spec.custom"),

    // CONFIGURATION AND INTERNAL STATE
    GIT_STATE("git.state"),

    // GitHub Application integration settings
    GIT_GH_APP_ID("git.ghapp.id"),
    GIT_GH_APP_SECRET("git.ghapp.secret"),
    GIT_GH_APP_ORG("git.ghapp.org"),
    GIT_GH_APP_NAME("git.ghapp.name"),
    GIT_GH_APP_SLUG("git.ghapp.slug"),
    GIT_GH_APP_HTML_URL("git.ghapp.html.url"),
    GIT_GH_APP_PEM("git.ghapp.pem"),
    GIT_GH_APP_WEBHOOK_SECRET("git.ghapp.webhook.secret"),
    GIT_GH_APP_CLIENT_ID("git.ghapp.client.id"),
    GIT_GH_APP_CLIENT_SECRET("git.ghapp.client.secret"),
    GIT_GH_APP_INSTALLATION_ID("git.ghapp.installation.id"),
    GIT_GH_APP_SUSPENDED("git.ghapp.suspended");

    // SSH key id meaning "no key" for repositories upgraded from 2.6.8
    public static final Integer NONE_SSH_KEY_ID_AFTER_UPGRADE_FROM_2_6_8 = 0;
    /**
     * Same value as the GIT_SSH_KEY_ID default; the 0 constant above is a second value that also
     * stands for no key.
     */
    public static final Integer NONE_SSH_KEY_ID = -404;

    private final String key;
    private final Object defaultValue;
    /**
     * Null means no separate data-center default, which makes getDefaultDataCenterValue return the
     * ordinary default.
     */
    private final Object defaultDataCenterValue;

    /**
     * Leaves the data-center default null, so these constants behave the same on data center.
     */
    GitPropertyKey(String key, Object defaultValue) {
        this(key, defaultValue, null);
    }

    GitPropertyKey(String key) {
        this(key, null, null);
    }

    GitPropertyKey(String key, Object defaultValue, Object defaultDataCenterValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.defaultDataCenterValue = defaultDataCenterValue;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns null for keys declared with only a string, and resolves a ValueGetter so callers
     * never receive the getter itself.
     */
    public Object getDefaultValue() {
        if (defaultValue instanceof ValueGetter) {
            return ((ValueGetter) defaultValue).get();
        }
        return defaultValue;
    }

    /**
     * Example: GIT_TRUST_FOLDER_STAT returns FALSE here, while GIT_ENABLE_FETCHES has no
     * data-center value and returns its plain default TRUE.
     */
    public Object getDefaultDataCenterValue() {
        if (defaultDataCenterValue == null) {
            return getDefaultValue();
        }
        if (defaultDataCenterValue instanceof ValueGetter) {
            return ((ValueGetter) defaultDataCenterValue).get();
        }
        return defaultDataCenterValue;
    }

    /**
     * A null default gives null; a non-Boolean default, such as the Date from
     * GIT_REPOSITORY_INIT_DATE, throws ClassCastException.
     */
    public Boolean getDefaultBooleanValue() {
        return (Boolean) getDefaultValue();
    }

    /**
     * Chooses between the two default paths at run time; the same cast rules apply to both
     * branches.
     */
    public Boolean getDefaultBooleanValue(boolean isDataCenter) {
        return isDataCenter ? (Boolean) getDefaultDataCenterValue() : (Boolean) getDefaultValue();
    }

    public Boolean getDefaultDataCenterBooleanValue() {
        return (Boolean) getDefaultDataCenterValue();
    }

    /**
     * Example: GIT_MAX_MINS_TO_COMMIT_EMAIL gives 1440 and GIT_SSH_KEY_ID gives -404, while a
     * Boolean default throws ClassCastException.
     */
    public Integer getDefaultIntValue() {
        return (Integer) getDefaultValue();
    }

    /**
     * Marks a default as computed: the default getters only invoke values of this type, and any
     * other value is returned as stored.
     */
    private interface ValueGetter {
        Object get();
    }
}
