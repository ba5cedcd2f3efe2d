/*
 * Stores the Git integration's global settings in a Jira property set under a single key prefix,
 * and exposes a typed getter and setter for each setting. The constructor builds that property
 * set, decides whether this is a first launch, and then writes a default for every key handled in
 * fillDefaults that is still missing. Some of those keys are also run through a validator and
 * overwritten with their default if the stored value fails. Most setters go through setProperty,
 * which writes the new value and reports the old and new values to the audit manager, while
 * getters read the property set directly. Code-review status ids are stored as a comma-joined
 * string, dedicated indexing nodes as a JSON array, and audit-log settings are handed to a
 * separate manager.
 */
package com.alnodex.jira.git.services.globalsettings;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.scheduler.config.Schedule;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.rest.settings.AuditLogSettings;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defaults are written once, in the constructor, so after construction the getters can rely on
 * every key that fillDefaults handles being present. Keys that fillDefaults does not handle, such
 * as the issue-tabs conversion flag and the legacy GC interval, exist only if something else wrote
 * them.
 */
public class GlobalSettingsManager {
    private static final Logger log = LoggerFactory.getLogger(GlobalSettingsManager.class);

    /**
     * Used only to turn the dedicated-indexing-nodes set into a JSON array string and back.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Kept after construction because the first-launch check builds a second property set from it,
     * under a different prefix.
     */
    private final JiraPropertySetFactory jiraPropertySetFactory;

    /**
     * Caching property set built from PROPERTIES_PREFIX. Every setting key below is stored here,
     * and every getter reads from it.
     */
    private final PropertySet propertySet;

    /**
     * Consulted for the Jira major version, which picks the commit-tab sort default, and for
     * whether code comments are hidden, which overrides the stored code-comments flag.
     */
    private final JiraUtils jiraUtils;

    /**
     * Audit-log settings are not stored in this class's property set; both the getter and the
     * setter hand them to this manager.
     */
    private final AuditLogSettingsManager auditLogSettingsManager;

    /**
     * Receives one change event per setProperty call, carrying the old value, the new value and a
     * display name built from the key.
     */
    private final AuditManager auditManager;

    /**
     * Computed once in the constructor, before any default is written, and never changed
     * afterwards.
     */
    private final boolean isFirstLaunch;

    /**
     * setProperty splits keys on this delimiter to build the CamelCase name it sends to the audit
     * manager.
     */
    private static final String PROPERTY_DELIMITER = "_";

    /**
     * Settings whose default depends on whether this is a first launch. A fresh install gets
     * installDefault, while an existing installation that lacks the key gets updateDefault. For
     * example, SHOW_TAGS is written as true on a first launch and as false on an upgrade.
     */
    private enum DualDefaults {

        SEND_COMMIT_NOTIFICATION_EMAILS(PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS, true, false),
        ENABLE_GIT_ACTIVITY_STREAM(ENABLED_GIT_ACTIVITY_STREAM, true, false),
        SHOW_TAGS(PROPKEY_SHOW_TAGS, true, false),
        ENABLED_CODE_COMMENTS(PROPKEY_ENABLED_CODE_COMMENTS, true, false),
        /**
         * Both defaults are false here, so for this key the first-launch flag makes no difference.
         */
        INDEXING_MERGE_REQUESTS_COMMITS(PROPKEY_INDEXING_MERGE_REQUESTS_COMMITS, false, DEFAULT_INDEXING_MERGE_REQUESTS_COMMITS),
        REQUIRE_USER_PAT(PROPKEY_REQUIRE_USER_PAT, true, false),
        ENABLED_AUDIT_LOG(PROPKEY_ENABLED_AUDIT_LOG, true, false),
        ;

        private final String propertyKey;
        /**
         * Declared as Object so that resolveValueAndSet can pass it straight to setAsActualType,
         * which stores it with its runtime type.
         */
        private final Object installDefault;
        private final Object updateDefault;

        DualDefaults(String propertyKey, Object installDefault, Object updateDefault) {
            this.propertyKey = propertyKey;
            this.installDefault = installDefault;
            this.updateDefault = updateDefault;
        }
    }

    /**
     * Accepts null, or a size that NumberValidationUtil.isInRange accepts for the bounds 1 and
     * Integer.MAX_VALUE. A stored 0 or a negative size fails, and resolveIntValueAndSet then
     * forces the default.
     */
    public static final Predicate<Integer> CACHE_SIZE_VALIDATOR = (revisionCacheSize) ->
            revisionCacheSize == null || NumberValidationUtil.isInRange(revisionCacheSize, 1, Integer.MAX_VALUE);

    /**
     * Same rule as CACHE_SIZE_VALIDATOR. fillDefaults uses it for branch name length, max open
     * pack files, diff size threshold and git operations timeout.
     */
    public static final Predicate<Integer> INT_VALIDATOR = (intVal) ->
            intVal == null || NumberValidationUtil.isInRange(intVal, 1, Integer.MAX_VALUE);

    /**
     * Long range check that resolveTimestampValueAndSet applies to the reindex and GC interval
     * keys. Null is accepted, zero and negative values are not.
     */
    public static final Predicate<Long> MINUTES_VALIDATOR = (intVal) ->
            intVal == null || NumberValidationUtil.isInRange(intVal, 1, 76861433640456L);

    /**
     * Rejects only the empty string. Null passes, so fillDefaults adds Objects::nonNull where null
     * must also be refused.
     */
    public static final Predicate<String> STRING_EMPTINESS_VALIDATOR = (strVal) ->
            strVal == null || !StringUtils.isEmpty(strVal);

    public static final Predicate<String> DIFF_ENCODING_VALIDATOR = (diffEncoding) -> {
        // encoding is optional
        if (diffEncoding == null) {
            return true;
        }

        // The charset name is checked by actually encoding a sample string. A name that
        // String.getBytes cannot resolve raises UnsupportedEncodingException, and the predicate
        // then returns false.
        try {
            "Hello World".getBytes(diffEncoding);
            return true;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    };

    /**
     * A value is valid only if it is non-null and names a Schedule.Type constant. valueOf throws
     * IllegalArgumentException for any other name, and that exception is mapped to false.
     */
    public static final Predicate<String> RUN_SCHEDULE_TYPE_VALIDATOR = reindexJobRunScheduleType -> {
        try {
            // valueOf never returns null, so the null comparison is always true once the call
            // succeeds; the result depends only on the null check and the exception.
            return reindexJobRunScheduleType != null && Schedule.Type.valueOf(reindexJobRunScheduleType) != null;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    };

    /**
     * Valid when code review is required on resolution, or when at least one issue status id is
     * configured. If the flag is false and the id list is empty, no status would demand review, so
     * the check fails. Because it tests the whole manager, it reads two keys rather than one
     * value.
     */
    private static final Predicate<GlobalSettingsManager> CODE_REVIEW_SETTINGS_VALIDATOR = globalSettingsManager ->
            Boolean.TRUE.equals(globalSettingsManager.getCodeReviewRequiredResolvedStatus())
                    || !globalSettingsManager.getCodeReviewRequiredIssueStatusesIds().isEmpty();

    /**
     * Every setting key in this class lives under this prefix, which keeps it apart from the
     * plugin property set read by the first-launch check.
     */
    private static final String PROPERTIES_PREFIX = "jira.plugins.git.global.settings";
    private static final String PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB = "show_code_review_issue_tab";
    private static final String PROPKEY_SHOW_COMMITS_ISSUE_TAB = "show_commits_issue_tab";
    private static final String PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS = "send_commit_notification_emails";
    private static final String PROPKEY_SHOW_ROLLUP_ISSUE_TAB = "show_rollup_issue_tab";
    private static final String PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE = "touch_issue_last_updated_date";
    private static final String PROPKEY_SHOW_TAGS = "show_tags";
    private static final String PROPKEY_SHOW_CODE_SOURCE_PANEL = "show_code_source_panel";
    private static final String PROPKEY_ENABLED_CODE_COMMENTS = "enabled_code_comments";
    private static final String ENABLED_GIT_ACTIVITY_STREAM = "enabled_git_activity_stream";
    private static final String PROPKEY_ENABLED_BRANCH_CREATION = "enabled_branch_creation";
    private static final String PROPKEY_ENABLED_PULLREQ_CREATION = "enabled_pullreq_creation";
    private static final String PROPKEY_BRANCH_NAME_TEMPLATE = "branch_name_template";
    public static final String DEFAULT_BRANCH_NAME_TEMPLATE = "${issuekey}-${summary}";
    private static final String PROPKEY_BRANCH_NAME_MAX_LENGTH = "branch_name_max_length";
    private static final String PROPKEY_EMAIL_REGEX_PATTERN = "email_regex_pattern";
    public static final String DEFAULT_EMAIL_REGEX_PATTERN = "";
    private static final String PROPKEY_ENABLED_AUTOMATION_FOR_JIRA = "enabled_automation_for_jira";
    private static final String PROPKEY_ENABLED_JQL = "enabled_jql";

    private static final String REINDEX_JOB_RUN_INTERVAL_IN_MINS = "reindex_job_run_interval";
    private static final String REINDEX_JOB_RUN_CRON = "reindex_job_run_cron";
    private static final String REINDEX_JOB_RUN_SCHEDULE_TYPE = "reindex_job_run_schedule_type";

    private static final String MAX_OPEN_PACK_FILES_COUNT = "max_open_pack_files_count";

    private static final String PROPKEY_REVERSE_SORT_COMMIT_TAB = "reverse_sort_commit_tab";

    private static final String GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS = "gc_job_and_revision_validation_run_interval";
    private static final String GC_JOB_RUN_AND_REVISION_VALIDATION_CRON = "gc_job_and_revision_validation_run_cron";
    private static final String GC_JOB_RUN_AND_REVISION_VALIDATION_SCHEDULE_TYPE = "gc_job_and_revision_validation_schedule_type";

    private static final String GC_JOB_MAX_LOOSE_OBJECTS_COUNT = "gc_job_max_loose_objects_count";
    private static final String GC_JOB_MAX_PACK_FILES_COUNT = "gc_job_max_pack_files_count";

    private static final String CODE_REVIEW_REQUIRED_RESOLVED_STATUS = "gc_code_review_required_resolved_status";
    private static final String CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS = "gc_code_review_issue_statuses_ids";

    private static final String GIT_OPERATIONS_TIMEOUT = "git_operations_timeout";

    private static final String DIFF_SIZE_THRESHOLD = "diff_size_threshold";
    private static final String DIFF_ENCODING = "diff_encoding";

    private static final String PROPKEY_PROCESS_BINARIES_TYPE = "process_binaries_type";

    private static final String PROPKEY_FILELIST_TO_PROCESS = "files_to_process";

    private static final String PROPKEY_BRANCH_NAME_SPACE_SEPARATOR = "branch_name_space_separator";

    private static final String PROPKEY_MAX_AGE_SMART_COMMIT_IN_DAYS = "max_age_smart_commit";

    private static final String PROPKEY_REVISION_CACHE_SIZE = "revision_cache_size";

    private static final String PROPKEY_BRANCH_CACHE_SIZE = "branch_cache_size";

    private static final String PROPKEY_TAG_CACHE_SIZE = "tag_cache_size";

    private static final String PROPKEY_ENABLED_REPOSITORY_BROWSER = "enabled_repository_browser";

    private static final String PROPKEY_ENABLED_SOURCE_CODE_DIFF = "enabled_source_code_diff";

    private static final String PROPKEY_REQUIRE_USER_PAT = "require_user_pat";

    private static final String PROPKEY_SECURE_MODE = "secure_mode";

    private static final String PROPKEY_PERMISSION_CACHE_MAX_AGE_IN_HOURS = "permission_cache_max_age_in_hours";

    private static final String PROPKEY_ENABLED_AUDIT_LOG = "enabled_audit_log";

    private static final String PROPKEY_INDEXING_MERGE_REQUESTS_API = "indexing_merge_requests_api";

    private static final String PROPKEY_INDEXING_MERGE_REQUESTS_COMMITS = "indexing_merge_requests_commits";

    private static final String PROPKEY_MAX_SHOWED_GIT_COMMITS_PER_PAGE = "max_showed_git_commits_per_page";

    private static final String PROPKEY_INDEXING_ALLOW_ALL_NODES = "indexing_allow_all_nodes";

    private static final String PROPKEY_INDEXING_DEDICATED_NODES = "indexing_dedicated_nodes";

    private static final String PROPKEY_ENABLED_GIT_KRAKEN_APP = "enabled_git_kraken_app";

    private static final String PROPKEY_ENABLED_GITLENS_APP = "enabled_gitlens_app";

    private static final String PROPKEY_SHOW_MAIN_BRANCH = "show_main_branch";

    private static final String PROPKEY_PERMISSION_CACHE_MAX_SIZE = "permission_cache_max_size";

    private static final String PROPKEY_PERMISSION_CACHE_INVALIDATION_PERCENT = "permission_cache_invalidation_percent";

    /**
     * fillDefaults writes no default for this key, so it is absent until
     * setIssueTabsSettingsConverted is called.
     */
    private static final String PROPKEY_ISSUE_TABS_SETTINGS_CONVERTED = "issue_tabs_settings_converted";

    /**
     * The GC interval before it was renamed to GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS;
     * only read by the migration.
     */
    private static final String GC_JOB_RUN_INTERVAL = "gc_job_run_interval";

    /**
     * Defaults to 0. This class has no setter for it, only
     * getDurationOfRepositoriesLoadingEmulation.
     */
    private static final String PROPKEY_HIDDEN_EMULATE_REPOS_LOADING_DURING_N_SECONDS = "emulate_repositories_loading_during_n_secs";

    /**
     * The process-binaries mode is stored as a plain int, and setProcessBinariesType maps null to
     * this value.
     */
    public static final int PROCESS_BINARIES_TYPE_KEEP_ALL = 0;

    public static final int PROCESS_BINARIES_TYPE_REMOVE_SPECIFIED_BINARIES = 1;

    public static final int PROCESS_BINARIES_TYPE_KEEP_ONLY_SPECIFIED_BINARIES = 2;

    public static final long DEFAULT_RUN_INTERVAL_IN_MINS = 5;

    /**
     * Cron counterpart of the interval default: second 0 of every fifth minute, for example
     * 10:00:00, 10:05:00, 10:10:00.
     */
    public static final String DEFAULT_RUN_CRON = "0 0/" + DEFAULT_RUN_INTERVAL_IN_MINS + " * * * ? *";

    public static final Schedule.Type DEFAULT_RUN_SCHEDULE_TYPE = Schedule.Type.INTERVAL;

    /**
     * 24 * 60 = 1440 minutes, one run per day when the interval schedule type is in effect.
     */
    public static final long DEFAULT_GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS = 24 * 60;

    /**
     * Cron form of the daily run: second 0, minute 2, hour 0, so it fires once a day at 00:02.
     */
    public static final String DEFAULT_GC_JOB_RUN_AND_REVISION_VALIDATION_CRON = "0 2 0 * * ?";

    public static final Schedule.Type DEFAULT_GC_JOB_RUN_AND_REVISION_VALIDATION_SCHEDULE_TYPE = Schedule.Type.INTERVAL;

    public static final int DEFAULT_MAX_OPEN_PACK_FILES_COUNT = 16;

    public static final int DEFAULT_MAX_LOOSE_OBJECTS_COUNT = 2000;

    public static final int DEFAULT_MAX_PACK_FILES_COUNT = 30;

    /**
     * Stored as the join of an empty set. convertStringToSet reads that back as an empty set, so
     * by default the resolved-status flag alone decides code review.
     */
    private static final Set<Integer> DEFAULT_CODE_REVIEW_REQUIRED_STATUSES_IDS = Collections.emptySet();

    /**
     * Separator used both to join status ids when they are written and to split them when they are
     * read.
     */
    public static final char COMMA_SEPARATOR = ',';

    /**
     * Kept as one comma-separated string of glob patterns; getFilelistToProcess returns it
     * unparsed.
     */
    public static final String DEFAULT_FILELIST_TO_PROCESS = "*.mp3, *.mp4, *.mov, *.pdf, *.png, *.jpg, *.jpeg, *.webm, "
            + "*.ogv, *.gif, *.mkv, *.zip, *.gz, *.bz2";

    public static final String DEFAULT_DIFF_ENCODING = "utf-8";

    public static final int DEFAULT_BRANCH_NAME_MAX_LENGTH = 250;

    public static final String DEFAULT_BRANCH_NAME_SPACE_SEPARATOR = "-";

    public static final int DEFAULT_MAX_AGE_SMART_COMMIT_IN_DAYS = 14;

    public static final boolean DEFAULT_PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE = true;

    public static final boolean DEFAULT_PROPKEY_SHOW_CODE_SOURCE_PANEL = true;

    public static final boolean DEFAULT_PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB = true;

    public static final boolean DEFAULT_PROPKEY_SHOW_COMMITS_ISSUE_TAB = true;

    public static final boolean DEFAULT_PROPKEY_SHOW_ROLLUP_ISSUE_TAB = true;

    public static final boolean DEFAULT_ENABLED_GIT_ACTIVITY_STREAM = true;

    public static final boolean DEFAULT_PROPKEY_ENABLED_BRANCH_CREATION = true;

    public static final boolean DEFAULT_PROPKEY_ENABLED_PULLREQ_CREATION = true;

    public static final boolean DEFAULT_PROPKEY_ENABLED_AUTOMATION_FOR_JIRA = true;

    public static final boolean DEFAULT_PROPKEY_ENABLED_JQL = true;

    public static final boolean DEFAULT_CODE_REVIEW_REQUIRED_RESOLVED_STATUS = true;

    public static final int DEFAULT_GIT_OPERATIONS_TIMEOUT = 60;

    /**
     * Chosen in fillDefaults when the Jira major version is below 9. The JIRA9 constant is used
     * from 9 upward.
     */
    public static final boolean DEFAULT_JIRA8_PROPKEY_REVERSE_SORT_COMMIT_TAB = true;

    public static final boolean DEFAULT_JIRA9_PROPKEY_REVERSE_SORT_COMMIT_TAB = false;

    public static final boolean DEFAULT_INDEXING_MERGE_REQUESTS_API = true;

    public static final boolean DEFAULT_ENABLED_REPOSITORY_BROWSER = true;

    public static final boolean DEFAULT_ENABLED_SOURCE_CODE_DIFF = true;

    private static final boolean DEFAULT_SECURE_MODE = false;

    private static final int DEFAULT_PERMISSION_CACHE_MAX_AGE_IN_HOURS = 24;

    public static final boolean DEFAULT_ENABLED_AUDIT_LOG = true;

    public static final boolean DEFAULT_INDEXING_MERGE_REQUESTS_COMMITS = false;

    public static final boolean DEFAULT_INDEXING_ALLOW_ALL_NODES = true;

    /**
     * JSON for an empty array, so getIndexingDedicatedNodes parses the default into an empty set.
     */
    public static final String DEFAULT_INDEXING_DEDICATED_NODES = "[]";

    public static final boolean DEFAULT_ENABLED_GIT_KRAKEN_APP = true;

    public static final boolean DEFAULT_ENABLED_GITLENS_APP = true;

    public static final boolean DEFAULT_SHOW_MAIN_BRANCH = true;

    private static final int DEFAULT_PERMISSION_CACHE_MAX_SIZE = 10000;

    private static final int DEFAULT_PERMISSION_CACHE_INVALIDATION_PERCENT = 20;

    public static final int DEFAULT_HIDDEN_EMULATE_REPOS_LOADING_DURING_N_SECONDS = 0;

    /**
     * Floor for the revision cache default. fillDefaults takes the larger of this and the
     * memory-based estimate.
     */
    public static final int DEFAULT_REVISION_CACHE_SIZE = 100000;

    /**
     * Per-entry byte estimate. It divides the memory share to give an entry count, so larger
     * entries mean fewer cached entries.
     */
    public static final int REVISION_CACHE_ENTRY_SIZE_BYTES = 256;

    /**
     * The three cache ratios, 0.5, 0.15 and 0.35, add up to 1.0, so they split the single 5% heap
     * budget used by calculatedDefaultSizeBasedOnJVMMemory.
     */
    public static final float REVISION_CACHE_SIZE_RATIO = 0.5f;

    public static final int DEFAULT_BRANCH_CACHE_SIZE = 10000;

    public static final int BRANCH_CACHE_ENTRY_SIZE_BYTES = 500;

    public static final float BRANCH_CACHE_SIZE_RATIO = 0.15f;

    public static final int DEFAULT_TAG_CACHE_SIZE = 500;

    /**
     * With 100,000 bytes per entry, the tag cache estimate stays small, and the 500 floor often
     * decides the default.
     */
    public static final int TAG_CACHE_ENTRY_SIZE_BYTES = 100_000;

    public static final float TAG_CACHE_SIZE_RATIO = 0.35f;

    public static final int DEFAULT_MAX_SHOWED_GIT_COMMITS_PER_PAGE = 20;

    /**
     * startup is just calculation of defaults and setting all settings fields
     */
    public GlobalSettingsManager(final JiraPropertySetFactory jiraPropertySetFactory,
            final JiraUtils jiraUtils, final AuditLogSettingsManager auditLogSettingsManager,
            final AuditManager auditManager) {
        // Assigned first because both the property set below and the first-launch check build
        // property sets from it.
        this.jiraPropertySetFactory = jiraPropertySetFactory;
        // Every read and write in this class goes through this one property set, which is bound to
        // the global settings prefix.
        this.propertySet = this.jiraPropertySetFactory.buildCachingDefaultPropertySet(PROPERTIES_PREFIX);
        this.jiraUtils = jiraUtils;
        this.auditLogSettingsManager = auditLogSettingsManager;
        this.auditManager = auditManager;
        // Has to run before fillDefaults. fillDefaults writes the touch-last-updated key that this
        // check looks for, so running the check afterwards would always report a repeat launch.
        this.isFirstLaunch = calcIsFirstLaunched();

        fillDefaults();
    }

    public Boolean getShowCodeReviewIssueTab() {
        return this.propertySet.getBoolean(PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB);
    }

    public void setShowCodeReviewIssueTab(final Boolean value) {
        setProperty(PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB, value);
    }

    public Boolean getShowCommitsIssueTab() {
        return this.propertySet.getBoolean(PROPKEY_SHOW_COMMITS_ISSUE_TAB);
    }

    public void setShowCommitsIssueTab(final Boolean value) {
        setProperty(PROPKEY_SHOW_COMMITS_ISSUE_TAB, value);
    }

    /**
     * Returns a primitive, unlike the neighbouring Boolean getters.
     */
    public boolean getSendCommitNotificationEmails() {
        return this.propertySet.getBoolean(PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS);
    }

    public void setSendCommitNotificationEmails(final Boolean value) {
        setProperty(PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS, value);
    }

    public Boolean getShowRollUpIssueTab() {
        return this.propertySet.getBoolean(PROPKEY_SHOW_ROLLUP_ISSUE_TAB);
    }

    public void setShowRollUpIssueTab(final Boolean value) {
        setProperty(PROPKEY_SHOW_ROLLUP_ISSUE_TAB, value);
    }

    public Boolean getTouchIssueLastUpdatedDate() {
        return this.propertySet.getBoolean(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE);
    }

    public void setTouchIssueLastUpdatedDate(final Boolean value) {
        setProperty(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE, value);
    }

    public void setEnabledActivityStream(final Boolean value) {
        setProperty(ENABLED_GIT_ACTIVITY_STREAM, value);
    }

    public Boolean getEnabledActivityStream() {
        return this.propertySet.getBoolean(ENABLED_GIT_ACTIVITY_STREAM);
    }

    public void setEnabledBranchCreation(final Boolean value) {
        setProperty(PROPKEY_ENABLED_BRANCH_CREATION, value);
    }

    public Boolean getEnabledBranchCreation() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_BRANCH_CREATION);
    }

    public void setEnabledPullReqCreation(final Boolean value) {
        setProperty(PROPKEY_ENABLED_PULLREQ_CREATION, value);
    }

    public Boolean getEnabledPullReqCreation() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_PULLREQ_CREATION);
    }

    /**
     * Null and the empty string both fall back to the default template, so an empty template is
     * never stored through this setter.
     */
    public void setBranchNameTemplate(String value) {
        if (StringUtils.isEmpty(value)) {
            value = DEFAULT_BRANCH_NAME_TEMPLATE;
        }

        setProperty(PROPKEY_BRANCH_NAME_TEMPLATE, value);
    }

    public String getBranchNameTemplate() {
        return this.propertySet.getString(PROPKEY_BRANCH_NAME_TEMPLATE);
    }

    /**
     * A null length is replaced by DEFAULT_BRANCH_NAME_MAX_LENGTH (250) before it is stored and
     * audited.
     */
    public void setBranchNameMaxLength(final Integer value) {
        setProperty(PROPKEY_BRANCH_NAME_MAX_LENGTH, value, DEFAULT_BRANCH_NAME_MAX_LENGTH);
    }

    public Integer getBranchNameMaxLength() {
        return this.propertySet.getInt(PROPKEY_BRANCH_NAME_MAX_LENGTH);
    }

    public void setEmailRegexPattern(String value) {
        if (StringUtils.isEmpty(value)) {
            value = DEFAULT_EMAIL_REGEX_PATTERN;
        }

        setProperty(PROPKEY_EMAIL_REGEX_PATTERN, value);
    }

    public String getEmailRegexPattern() {
        return this.propertySet.getString(PROPKEY_EMAIL_REGEX_PATTERN);
    }

    public void setAutomationForJira(final Boolean value) {
        setProperty(PROPKEY_ENABLED_AUTOMATION_FOR_JIRA, value);
    }

    public Boolean getAutomationForJira() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_AUTOMATION_FOR_JIRA);
    }

    public void setEnabledJql(final Boolean value) {
        setProperty(PROPKEY_ENABLED_JQL, value);
    }

    public Boolean getEnabledJql() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_JQL);
    }

    /**
     * Interval in minutes. At startup, fillDefaults has checked it with MINUTES_VALIDATOR and
     * replaced any out-of-range value.
     */
    public Long getReindexJobRunInterval() {
        return this.propertySet.getLong(REINDEX_JOB_RUN_INTERVAL_IN_MINS);
    }

    public void setReindexJobRunInterval(@Nonnull final Long value) {
        setProperty(REINDEX_JOB_RUN_INTERVAL_IN_MINS, value);
    }

    public String getReindexJobRunCron() {
        return this.propertySet.getString(REINDEX_JOB_RUN_CRON);
    }

    public void setReindexJobRunCron(@Nonnull final String value) {
        setProperty(REINDEX_JOB_RUN_CRON, value);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a Schedule.Type constant.
     * fillDefaults corrects such a value at startup, but a later direct write would not be
     * corrected.
     */
    public Schedule.Type getReindexJobRunScheduleType() {
        return Schedule.Type.valueOf(this.propertySet.getString(REINDEX_JOB_RUN_SCHEDULE_TYPE));
    }

    /**
     * Stored by enum name, such as the name of Schedule.Type.INTERVAL, so that the getter can
     * rebuild the constant with valueOf.
     */
    public void setReindexJobRunScheduleType(@Nonnull final Schedule.Type value) {
        setProperty(REINDEX_JOB_RUN_SCHEDULE_TYPE, value.name());
    }

    public Integer getMaxOpenPackFilesCount() {
        return this.propertySet.getInt(MAX_OPEN_PACK_FILES_COUNT);
    }

    /**
     * The default argument is null, so a null value reaches the property set unchanged instead of
     * being replaced.
     */
    public void setMaxOpenPackFilesCount(@Nonnull final Integer value) {
        setProperty(MAX_OPEN_PACK_FILES_COUNT, value, null);
    }

    public Long getGcAndRevisionValidationJobRunInterval() {
        return this.propertySet.getLong(GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS);
    }

    public void setGcAndRevisionValidationJobRunInterval(@Nonnull final Long value) {
        setProperty(GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS, value);
    }

    /**
     * Reads the legacy key, which nothing in this class fills, so it returns whatever was stored
     * before the key was renamed.
     */
    public Integer getGcJobRunInterval() {
        return this.propertySet.getInt(GC_JOB_RUN_INTERVAL);
    }

    public String getGcAndRevisionValidationJobRunCron() {
        return this.propertySet.getString(GC_JOB_RUN_AND_REVISION_VALIDATION_CRON);
    }

    public void setGcAndRevisionValidationJobRunCron(@Nonnull final String value) {
        setProperty(GC_JOB_RUN_AND_REVISION_VALIDATION_CRON, value);
    }

    public Schedule.Type getGcAndRevisionValidationJobRunScheduleType() {
        return Schedule.Type.valueOf(this.propertySet.getString(GC_JOB_RUN_AND_REVISION_VALIDATION_SCHEDULE_TYPE));
    }

    public void setGcAndRevisionValidationJobRunScheduleType(@Nonnull final Schedule.Type value) {
        setProperty(GC_JOB_RUN_AND_REVISION_VALIDATION_SCHEDULE_TYPE, value.name());
    }

    public Integer getGcJobMaxLooseObjectsCount() {
        return this.propertySet.getInt(GC_JOB_MAX_LOOSE_OBJECTS_COUNT);
    }

    public void setGcJobMaxLooseObjectsCount(@Nonnull final Integer value) {
        setProperty(GC_JOB_MAX_LOOSE_OBJECTS_COUNT, value, null);
    }

    public Integer getGcJobMaxPackFilesCount() {
        return this.propertySet.getInt(GC_JOB_MAX_PACK_FILES_COUNT);
    }

    public void setGcJobMaxPackFilesCount(@Nonnull final Integer value) {
        setProperty(GC_JOB_MAX_PACK_FILES_COUNT, value, null);
    }

    public Boolean getCodeReviewRequiredResolvedStatus() {
        return this.propertySet.getBoolean(CODE_REVIEW_REQUIRED_RESOLVED_STATUS);
    }

    public void setCodeReviewRequiredResolvedStatus(final Boolean value) {
        setProperty(CODE_REVIEW_REQUIRED_RESOLVED_STATUS, value);
    }

    /**
     * Parsed from the comma-joined string on every call. A missing key gives an empty set, and see
     * convertStringToSet for malformed input.
     */
    public Set<Integer> getCodeReviewRequiredIssueStatusesIds() {
        final String statusesStr = this.propertySet.getString(CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS);
        return convertStringToSet(statusesStr);
    }

    /**
     * Joined in set iteration order, so {3, 10001} may be stored as "3,10001" or "10001,3"; the
     * getter does not depend on order.
     */
    public void setCodeReviewRequiredIssueStatusesIds(@Nonnull final Set<Integer> statusesIds) {
        final String statusesStr = convertSetToString(statusesIds);
        setProperty(CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS, statusesStr);
    }

    public Boolean getShowTags() {
        return this.propertySet.getBoolean(PROPKEY_SHOW_TAGS);
    }

    public void setShowTags(final Boolean value) {
        setProperty(PROPKEY_SHOW_TAGS, value);
    }

    public Boolean getShowCodeSourcePanel() {
        return this.propertySet.getBoolean(PROPKEY_SHOW_CODE_SOURCE_PANEL);
    }

    public void setShowCodeSourcePanel(final Boolean value) {
        setProperty(PROPKEY_SHOW_CODE_SOURCE_PANEL, value);
    }

    /**
     * Reports false whenever jiraUtils says code comments are hidden, no matter what is stored.
     * The setter still stores the flag, so it takes effect once comments are no longer hidden.
     */
    public Boolean getEnabledCodeComments() {
        return !this.jiraUtils.isCodeCommentsHidden() && this.propertySet.getBoolean(PROPKEY_ENABLED_CODE_COMMENTS);
    }

    public void setEnabledCodeComments(final Boolean value) {
        setProperty(PROPKEY_ENABLED_CODE_COMMENTS, value);
    }

    public Integer getDiffSizeThreshold() {
        return this.propertySet.getInt(DIFF_SIZE_THRESHOLD);
    }

    public void setDiffSizeThreshold(@Nonnull final Integer value) {
        setProperty(DIFF_SIZE_THRESHOLD, value, null);
    }

    public String getDiffEncoding() {
        return this.propertySet.getString(DIFF_ENCODING);
    }

    /**
     * Null or empty falls back to utf-8. Unlike at startup, this setter does not run
     * DIFF_ENCODING_VALIDATOR on other values.
     */
    public void setDiffEncoding(String value) {
        if (StringUtils.isEmpty(value)) {
            value = DEFAULT_DIFF_ENCODING;
        }

        setProperty(DIFF_ENCODING, value);
    }

    public Integer getProcessBinariesType() {
        return this.propertySet.getInt(PROPKEY_PROCESS_BINARIES_TYPE);
    }

    /**
     * Null becomes PROCESS_BINARIES_TYPE_KEEP_ALL (0). Other integers are stored as given,
     * including numbers outside 0 to 2.
     */
    public void setProcessBinariesType(final Integer value) {
        setProperty(PROPKEY_PROCESS_BINARIES_TYPE, value, PROCESS_BINARIES_TYPE_KEEP_ALL);
    }

    public String getFilelistToProcess() {
        return this.propertySet.getString(PROPKEY_FILELIST_TO_PROCESS);
    }

    /**
     * Stored verbatim, so null or an empty string is written as is, with no fallback to
     * DEFAULT_FILELIST_TO_PROCESS.
     */
    public void setFilelistToProcess(final String value) {
        setProperty(PROPKEY_FILELIST_TO_PROCESS, value);
    }

    public Integer getGitOperationsTimeout() {
        return this.propertySet.getInt(GIT_OPERATIONS_TIMEOUT);
    }

    public void setGitOperationsTimeout(@Nonnull final Integer value) {
        setProperty(GIT_OPERATIONS_TIMEOUT, value, null);
    }

    public Boolean getReverseSortCommitTab() {
        return this.propertySet.getBoolean(PROPKEY_REVERSE_SORT_COMMIT_TAB);
    }

    public void setReverseSortCommitTab(@Nonnull final Boolean value) {
        setProperty(PROPKEY_REVERSE_SORT_COMMIT_TAB, value);
    }

    public void setBranchNameSpaceSeparator(String value) {
        if (StringUtils.isEmpty(value)) {
            value = DEFAULT_BRANCH_NAME_SPACE_SEPARATOR;
        }

        setProperty(PROPKEY_BRANCH_NAME_SPACE_SEPARATOR, value);
    }

    public String getBranchNameSpaceSeparator() {
        return this.propertySet.getString(PROPKEY_BRANCH_NAME_SPACE_SEPARATOR);
    }

    /**
     * Days converted to seconds in long arithmetic because of 24L: the default 14 days gives 14 *
     * 86400 = 1,209,600.
     */
    public Long getAutomationMaxAgeCommitInSec() {
        return (getMaxAgeSmartCommitInDays() * 24L * 60L * 60L);
    }

    public Integer getAutomationMaxAgeCommitInDays() {
        return getMaxAgeSmartCommitInDays();
    }

    /**
     * Shared by the smart-commit and automation getters above, so both report the same stored day
     * count.
     */
    public Integer getMaxAgeSmartCommitInDays() {
        return this.propertySet.getInt(PROPKEY_MAX_AGE_SMART_COMMIT_IN_DAYS);
    }

    public void setMaxAgeSmartCommitInDays(@Nonnull final Integer value) {
        setProperty(PROPKEY_MAX_AGE_SMART_COMMIT_IN_DAYS, value, null);
    }

    public Integer getRevisionCacheSize() {
        return this.propertySet.getInt(PROPKEY_REVISION_CACHE_SIZE);
    }

    public void setRevisionCacheSize(@Nonnull final Integer value) {
        setProperty(PROPKEY_REVISION_CACHE_SIZE, value, null);
    }

    public Integer getBranchCacheSize() {
        return this.propertySet.getInt(PROPKEY_BRANCH_CACHE_SIZE);
    }

    /**
     * Uses the two-argument setProperty. A null size is stored without substitution, unlike
     * setters that pass a default.
     */
    public void setBranchCacheSize(@Nonnull final Integer value) {
        setProperty(PROPKEY_BRANCH_CACHE_SIZE, value);
    }

    public Integer getTagCacheSize() {
        return this.propertySet.getInt(PROPKEY_TAG_CACHE_SIZE);
    }

    public void setTagCacheSize(@Nonnull final Integer value) {
        setProperty(PROPKEY_TAG_CACHE_SIZE, value);
    }

    public Boolean getEnabledRepoBrowser() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_REPOSITORY_BROWSER);
    }

    public void setEnabledRepoBrowser(@Nonnull final Boolean value) {
        setProperty(PROPKEY_ENABLED_REPOSITORY_BROWSER, value);
    }

    public Boolean getEnabledSourceCodeDiff() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_SOURCE_CODE_DIFF);
    }

    public void setEnabledSourceCodeDiff(@Nonnull final Boolean value) {
        setProperty(PROPKEY_ENABLED_SOURCE_CODE_DIFF, value);
    }

    public Boolean getRequireUserPat() {
        return this.propertySet.getBoolean(PROPKEY_REQUIRE_USER_PAT);
    }

    public void setRequireUserPat(@Nonnull final Boolean value) {
        setProperty(PROPKEY_REQUIRE_USER_PAT, value);
    }

    public Boolean getSecureMode() {
        return this.propertySet.getBoolean(PROPKEY_SECURE_MODE);
    }

    public void setSecureMode(@Nonnull final Boolean value) {
        setProperty(PROPKEY_SECURE_MODE, value);
    }

    public Integer getPermissionCacheMaxAge() {
        return this.propertySet.getInt(PROPKEY_PERMISSION_CACHE_MAX_AGE_IN_HOURS);
    }

    public void setPermissionCacheMaxAge(@Nonnull final Integer valueInHours) {
        setProperty(PROPKEY_PERMISSION_CACHE_MAX_AGE_IN_HOURS, valueInHours);
    }

    public Integer getPermissionCacheMaxSize() {
        return this.propertySet.getInt(PROPKEY_PERMISSION_CACHE_MAX_SIZE);
    }

    public void setPermissionCacheMaxSize(@Nonnull final Integer value) {
        setProperty(PROPKEY_PERMISSION_CACHE_MAX_SIZE, value);
    }

    public Integer getPermissionCacheInvalidationPercent() {
        return this.propertySet.getInt(PROPKEY_PERMISSION_CACHE_INVALIDATION_PERCENT);
    }

    public void setPermissionCacheInvalidationPercent(@Nonnull final Integer value) {
        setProperty(PROPKEY_PERMISSION_CACHE_INVALIDATION_PERCENT, value);
    }

    public Boolean getEnabledAuditLog() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_AUDIT_LOG);
    }

    public void setEnabledAuditLog(@Nonnull final Boolean value) {
        setProperty(PROPKEY_ENABLED_AUDIT_LOG, value);
    }

    /**
     * Delegates both ways, so audit-log settings are neither stored in this property set nor
     * audited by setProperty.
     */
    public AuditLogSettings getAuditLogSettings() {
        return auditLogSettingsManager.getAuditLogSettings();
    }

    public void setAuditLogSettings(@Nonnull AuditLogSettings value) {
        auditLogSettingsManager.setAuditLogSettings(value);
    }

    public Boolean getIndexingMergeRequestsAPI() {
        return this.propertySet.getBoolean(PROPKEY_INDEXING_MERGE_REQUESTS_API);
    }

    public void setIndexingMergeRequestsAPI(@Nonnull final Boolean value) {
        setProperty(PROPKEY_INDEXING_MERGE_REQUESTS_API, value);
    }

    public Boolean getIndexingMergeRequestsCommits() {
        return this.propertySet.getBoolean(PROPKEY_INDEXING_MERGE_REQUESTS_COMMITS);
    }

    public void setIndexingMergeRequestsCommits(@Nonnull final Boolean value) {
        setProperty(PROPKEY_INDEXING_MERGE_REQUESTS_COMMITS, value);
    }

    public Integer getMaxShowedGitCommitsPerPage() {
        return this.propertySet.getInt(PROPKEY_MAX_SHOWED_GIT_COMMITS_PER_PAGE);
    }

    /**
     * Writes straight to the property set rather than through setProperty, so this change sends no
     * audit event to auditManager.
     */
    public void setMaxShowedGitCommitsPerPage(@Nonnull final Integer value) {
        this.propertySet.setInt(PROPKEY_MAX_SHOWED_GIT_COMMITS_PER_PAGE, value);
    }

    public Boolean getEnabledGitKrakenApp() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_GIT_KRAKEN_APP);
    }

    public void setEnabledGitKrakenApp(final Boolean value) {
        setProperty(PROPKEY_ENABLED_GIT_KRAKEN_APP, value);
    }

    public Boolean getEnabledGitLensApp() {
        return this.propertySet.getBoolean(PROPKEY_ENABLED_GITLENS_APP);
    }

    public void setEnabledGitLensApp(final Boolean value) {
        setProperty(PROPKEY_ENABLED_GITLENS_APP, value);
    }

    /**
     * False hides the main branch among an issue's branches.
     */
    public Boolean getShowMainBranch() {
        return this.propertySet.getBoolean(PROPKEY_SHOW_MAIN_BRANCH);
    }

    public void setShowMainBranch(@Nonnull final Boolean value) {
        setProperty(PROPKEY_SHOW_MAIN_BRANCH, value);
    }

    public Boolean getIssueTabsSettingsConverted() {
        return this.propertySet.getBoolean(PROPKEY_ISSUE_TABS_SETTINGS_CONVERTED);
    }

    /**
     * Takes a primitive, so the Boolean-to-false handling in setProperty never applies here.
     */
    public void setIssueTabsSettingsConverted(final boolean value) {
        setProperty(PROPKEY_ISSUE_TABS_SETTINGS_CONVERTED, value);
    }

    /**
     * Returns the stored number of seconds; the default is 0.
     */
    public int getDurationOfRepositoriesLoadingEmulation() {
        return this.propertySet.getInt(PROPKEY_HIDDEN_EMULATE_REPOS_LOADING_DURING_N_SECONDS);
    }

    /**
     * Each resolve call writes its default only when the key is missing, so values an
     * administrator has set are kept. The validating variants may still overwrite a stored value
     * that fails their check, and every such overwrite is logged.
     */
    private void fillDefaults() {
        // order is important, isFirstLaunch should be calculated before any defaults filling
        resolveAndSetAllDualDefaults(isFirstLaunch);

        // Writing this key on the first startup is what makes later calls to calcIsFirstLaunched
        // return false.
        resolveValueAndSet(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE,
                DEFAULT_PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE);
        resolveValueAndSet(PROPKEY_SHOW_CODE_SOURCE_PANEL,
                DEFAULT_PROPKEY_SHOW_CODE_SOURCE_PANEL);
        resolveValueAndSet(PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB,
                DEFAULT_PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB);
        resolveValueAndSet(PROPKEY_SHOW_COMMITS_ISSUE_TAB,
                DEFAULT_PROPKEY_SHOW_COMMITS_ISSUE_TAB);
        resolveValueAndSet(PROPKEY_SHOW_ROLLUP_ISSUE_TAB,
                DEFAULT_PROPKEY_SHOW_ROLLUP_ISSUE_TAB);
        resolveValueAndSet(ENABLED_GIT_ACTIVITY_STREAM,
                DEFAULT_ENABLED_GIT_ACTIVITY_STREAM);
        resolveValueAndSet(PROPKEY_ENABLED_BRANCH_CREATION,
                DEFAULT_PROPKEY_ENABLED_BRANCH_CREATION);
        resolveValueAndSet(PROPKEY_ENABLED_PULLREQ_CREATION,
                DEFAULT_PROPKEY_ENABLED_PULLREQ_CREATION);
        // Combining with Objects::nonNull makes null fail as well as empty, so a missing or blank
        // template is reset to DEFAULT_BRANCH_NAME_TEMPLATE.
        resolveStringValueAndSet(PROPKEY_BRANCH_NAME_TEMPLATE,
                DEFAULT_BRANCH_NAME_TEMPLATE,
                GlobalSettingsManager.STRING_EMPTINESS_VALIDATOR.and(Objects::nonNull));
        resolveIntValueAndSet(PROPKEY_BRANCH_NAME_MAX_LENGTH,
                DEFAULT_BRANCH_NAME_MAX_LENGTH, INT_VALIDATOR);
        resolveValueAndSet(PROPKEY_EMAIL_REGEX_PATTERN,
                DEFAULT_EMAIL_REGEX_PATTERN);
        resolveValueAndSet(PROPKEY_ENABLED_AUTOMATION_FOR_JIRA,
                DEFAULT_PROPKEY_ENABLED_AUTOMATION_FOR_JIRA);
        resolveValueAndSet(PROPKEY_ENABLED_JQL,
                DEFAULT_PROPKEY_ENABLED_JQL);

        // Missing keys get 5 minutes. A stored value that fails MINUTES_VALIDATOR, such as 0, is
        // logged and reset to 5.
        resolveTimestampValueAndSet(REINDEX_JOB_RUN_INTERVAL_IN_MINS,
                DEFAULT_RUN_INTERVAL_IN_MINS);
        resolveValueAndSet(REINDEX_JOB_RUN_CRON, DEFAULT_RUN_CRON);
        // A stored name that is not a Schedule.Type constant is reset to INTERVAL, so
        // getReindexJobRunScheduleType can call valueOf without failing.
        resolveStringValueAndSet(REINDEX_JOB_RUN_SCHEDULE_TYPE,
                DEFAULT_RUN_SCHEDULE_TYPE.name(),
                RUN_SCHEDULE_TYPE_VALIDATOR);

        resolveIntValueAndSet(MAX_OPEN_PACK_FILES_COUNT,
                DEFAULT_MAX_OPEN_PACK_FILES_COUNT, INT_VALIDATOR);

        // git gc!
        resolveTimestampValueAndSet(GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS,
                DEFAULT_GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS);
        resolveValueAndSet(GC_JOB_RUN_AND_REVISION_VALIDATION_CRON,
                DEFAULT_GC_JOB_RUN_AND_REVISION_VALIDATION_CRON);
        resolveStringValueAndSet(GC_JOB_RUN_AND_REVISION_VALIDATION_SCHEDULE_TYPE,
                DEFAULT_GC_JOB_RUN_AND_REVISION_VALIDATION_SCHEDULE_TYPE.name(),
                RUN_SCHEDULE_TYPE_VALIDATOR);

        resolveValueAndSet(GC_JOB_MAX_LOOSE_OBJECTS_COUNT,
                DEFAULT_MAX_LOOSE_OBJECTS_COUNT);
        resolveValueAndSet(GC_JOB_MAX_PACK_FILES_COUNT,
                DEFAULT_MAX_PACK_FILES_COUNT);
        // Runs before the status-id default below is written. On a store with no id key and the
        // flag false, the id set reads as empty, the validator fails, and the flag is forced back
        // to true.
        resolveCodeReviewSettingsAndSet(CODE_REVIEW_REQUIRED_RESOLVED_STATUS,
                DEFAULT_CODE_REVIEW_REQUIRED_RESOLVED_STATUS, CODE_REVIEW_SETTINGS_VALIDATOR);
        // Writes the comma-join of an empty set when no id list exists yet.
        resolveValueAndSet(CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS,
                convertSetToString(DEFAULT_CODE_REVIEW_REQUIRED_STATUSES_IDS));

        // Default of 4096 given inline; a stored value that fails INT_VALIDATOR, such as 0, is
        // replaced with it.
        resolveIntValueAndSet(DIFF_SIZE_THRESHOLD,
                4096, INT_VALIDATOR);
        // A stored charset name that Java cannot encode with, or a null one, is replaced by utf-8.
        resolveStringValueAndSet(DIFF_ENCODING,
                DEFAULT_DIFF_ENCODING,
                GlobalSettingsManager.DIFF_ENCODING_VALIDATOR.and(Objects::nonNull));

        resolveValueAndSet(PROPKEY_PROCESS_BINARIES_TYPE,
                PROCESS_BINARIES_TYPE_KEEP_ALL);
        resolveValueAndSet(PROPKEY_FILELIST_TO_PROCESS,
                DEFAULT_FILELIST_TO_PROCESS);

        resolveIntValueAndSet(GIT_OPERATIONS_TIMEOUT,
                DEFAULT_GIT_OPERATIONS_TIMEOUT, INT_VALIDATOR);

        // The commit-tab sort default depends on the Jira major version: false from 9 upward, true
        // below 9. Only a missing key is affected.
        if (jiraUtils.isVersionGreaterOrEqualsThan(9)) {
            resolveValueAndSet(PROPKEY_REVERSE_SORT_COMMIT_TAB,
                    DEFAULT_JIRA9_PROPKEY_REVERSE_SORT_COMMIT_TAB);
        } else {
            resolveValueAndSet(PROPKEY_REVERSE_SORT_COMMIT_TAB,
                    DEFAULT_JIRA8_PROPKEY_REVERSE_SORT_COMMIT_TAB);
        }

        resolveValueAndSet(PROPKEY_BRANCH_NAME_SPACE_SEPARATOR,
                DEFAULT_BRANCH_NAME_SPACE_SEPARATOR);
        resolveValueAndSet(PROPKEY_MAX_AGE_SMART_COMMIT_IN_DAYS,
                DEFAULT_MAX_AGE_SMART_COMMIT_IN_DAYS);

        // The revision cache default is the larger of the heap-based estimate (rounded down to a
        // multiple of 10,000) and 100,000, so small heaps still get 100,000 entries.
        int defaultRevisionCacheSize = Math.max(
                calculatedDefaultSizeBasedOnJVMMemory(REVISION_CACHE_SIZE_RATIO, REVISION_CACHE_ENTRY_SIZE_BYTES,
                        10000) ,
                DEFAULT_REVISION_CACHE_SIZE);
        resolveIntValueAndSet(PROPKEY_REVISION_CACHE_SIZE,
                defaultRevisionCacheSize, CACHE_SIZE_VALIDATOR);

        // Branch and tag defaults use the same max-of-estimate-and-floor rule through their public
        // helpers, which outside callers can use to show the computed defaults.
        resolveIntValueAndSet(PROPKEY_BRANCH_CACHE_SIZE,
                getDefaultBranchCacheSize(), CACHE_SIZE_VALIDATOR);
        resolveIntValueAndSet(PROPKEY_TAG_CACHE_SIZE,
                getDefaultTagCacheSize(), CACHE_SIZE_VALIDATOR);
        resolveValueAndSet(PROPKEY_INDEXING_MERGE_REQUESTS_API,
                DEFAULT_INDEXING_MERGE_REQUESTS_API);

        // Not validated, so a stored 0 or a negative page size is kept as is.
        resolveValueAndSet(PROPKEY_MAX_SHOWED_GIT_COMMITS_PER_PAGE,
                DEFAULT_MAX_SHOWED_GIT_COMMITS_PER_PAGE);
        resolveValueAndSet(PROPKEY_INDEXING_ALLOW_ALL_NODES,
                DEFAULT_INDEXING_ALLOW_ALL_NODES);
        resolveValueAndSet(PROPKEY_INDEXING_DEDICATED_NODES,
                DEFAULT_INDEXING_DEDICATED_NODES);
        resolveValueAndSet(PROPKEY_ENABLED_GIT_KRAKEN_APP,
                DEFAULT_ENABLED_GIT_KRAKEN_APP);
        resolveValueAndSet(PROPKEY_ENABLED_GITLENS_APP,
                DEFAULT_ENABLED_GITLENS_APP);
        resolveValueAndSet(PROPKEY_SHOW_MAIN_BRANCH,
                DEFAULT_SHOW_MAIN_BRANCH);
        resolveValueAndSet(PROPKEY_ENABLED_REPOSITORY_BROWSER,
                DEFAULT_ENABLED_REPOSITORY_BROWSER);
        resolveValueAndSet(PROPKEY_ENABLED_SOURCE_CODE_DIFF,
                DEFAULT_ENABLED_SOURCE_CODE_DIFF);
        resolveValueAndSet(PROPKEY_SECURE_MODE,
                DEFAULT_SECURE_MODE);
        resolveValueAndSet(PROPKEY_PERMISSION_CACHE_MAX_AGE_IN_HOURS,
                DEFAULT_PERMISSION_CACHE_MAX_AGE_IN_HOURS);
        resolveValueAndSet(PROPKEY_PERMISSION_CACHE_MAX_SIZE,
                DEFAULT_PERMISSION_CACHE_MAX_SIZE);
        resolveValueAndSet(PROPKEY_PERMISSION_CACHE_INVALIDATION_PERCENT,
                DEFAULT_PERMISSION_CACHE_INVALIDATION_PERCENT);

        resolveValueAndSet(PROPKEY_HIDDEN_EMULATE_REPOS_LOADING_DURING_N_SECONDS,
                DEFAULT_HIDDEN_EMULATE_REPOS_LOADING_DURING_N_SECONDS);
    }

    /**
     * StringUtils.join with a char separator gives, for example, "1,2" for {1, 2} and an empty
     * string for an empty set.
     */
    private String convertSetToString(Set<Integer> set) {
        return StringUtils.join(set, COMMA_SEPARATOR);
    }

    /**
     * Inverse of convertSetToString. Null gives an immutable empty set, while any other input
     * gives a new HashSet.
     */
    private Set<Integer> convertStringToSet(final String value) {
        if (value == null) {
            return Collections.emptySet();
        }

        // StringUtils.split drops empty tokens, so "3,,5" gives {3, 5} and an empty string gives
        // no tokens at all.
        final String[] statusesIds = StringUtils.split(value, COMMA_SEPARATOR);
        final Set<Integer> res = new HashSet<>();

        // The loop is inside the try, so the first id that fails to parse ends it: "3,x,5" gives
        // {3}, and " 5" with a leading space also fails to parse.
        try {
            for (final String statusId : statusesIds) {
                res.add(Integer.parseInt(statusId));
            }
        } catch (NumberFormatException ex) {
            log.error("Issue status id isn't a number", ex);
        }

        return res;
    }

    /**
     * Fills the key if it is missing and then validates the manager as a whole instead of one
     * value, because the check spans two keys.
     */
    private void resolveCodeReviewSettingsAndSet(
            final String fieldName,
            final Object defaultValue,
            final Predicate<GlobalSettingsManager> validator) {
        resolveValueAndSet(fieldName, defaultValue);

        if (!validator.test(this)) {
            forceSettingToDefaultValue(fieldName, defaultValue);
        }
    }

    /**
     * The check runs on the value read back from the store, so a value written by an earlier
     * release is checked as well as one written here.
     */
    private void resolveIntValueAndSet(
            final String fieldName,
            final Object defaultValue,
            final Predicate<Integer> validator) {
        resolveValueAndSet(fieldName, defaultValue);

        // getInt returns a primitive, so the validator sees a boxed number here and never the null
        // case.
        if (!validator.test(propertySet.getInt(fieldName))) {
            forceSettingToDefaultValue(fieldName, defaultValue);
        }
    }

    /**
     * Same fill-then-validate pattern as for ints, but with a long read and the fixed
     * MINUTES_VALIDATOR.
     */
    private void resolveTimestampValueAndSet(
            final String fieldName,
            final Object defaultValue) {
        resolveValueAndSet(fieldName, defaultValue);

        if (!MINUTES_VALIDATOR.test(propertySet.getLong(fieldName))) {
            forceSettingToDefaultValue(fieldName, defaultValue);
        }
    }

    /**
     * Used for the branch template, the two schedule types and the diff encoding. Each caller
     * passes a validator that decides whether the stored string must be replaced.
     */
    private void resolveStringValueAndSet(
            final String fieldName,
            final Object defaultValue,
            final Predicate<String> validator) {
        resolveValueAndSet(fieldName, defaultValue);

        if (!validator.test(propertySet.getString(fieldName))) {
            forceSettingToDefaultValue(fieldName, defaultValue);
        }
    }

    /**
     * Writes directly rather than through setProperty, so a startup correction is logged but does
     * not produce an audit event.
     */
    private void forceSettingToDefaultValue(final String fieldName, final Object defaultValue) {
        // The rejected value is read and logged before it is overwritten, so the log keeps the
        // value that failed.
        log.error("{} general setting is incorrect ({}). It is forced to its default value.", fieldName,
                propertySet.getAsActualType(fieldName));
        propertySet.setAsActualType(fieldName, defaultValue);
    }

    /**
     * The key's existence decides, not its value. A stored false or 0 counts as set and is never
     * replaced here.
     */
    private void resolveValueAndSet(final String fieldName, final Object defaultValue) {
        if (propertySet.exists(fieldName)) {
            return;
        }

        propertySet.setAsActualType(fieldName, defaultValue);
    }

    /**
     * Picks the install or update default from the enum entry and then defers to the plain
     * existence check.
     */
    private void resolveValueAndSet(boolean firstLaunch, DualDefaults defaults) {
        resolveValueAndSet(defaults.propertyKey, firstLaunch ? defaults.installDefault : defaults.updateDefault);
    }

    /**
     * Iterates every DualDefaults entry in declaration order, each with the same first-launch
     * flag.
     */
    private void resolveAndSetAllDualDefaults(boolean firstLaunch) {
        for (DualDefaults value : DualDefaults.values()) {
            resolveValueAndSet(firstLaunch, value);
        }
    }

    /**
     * A first launch means the touch-last-updated key is absent and the older plugin property set
     * shows no earlier install. Example: a fresh instance has neither, so the result is true; an
     * upgraded instance that only has the plugin key gives false.
     */
    private boolean calcIsFirstLaunched() {
        return !propertySet.exists(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE)
                && !isInstalledBeforeMigration2_6_12();
    }

    /**
     * Reports the value cached at construction. It stays true for the lifetime of this instance
     * even after the defaults have been written.
     */
    public boolean isFirstLaunched() {
        return isFirstLaunch;
    }

    /**
     * Migration to 2.6.12
     */
    private boolean isInstalledBeforeMigration2_6_12() {
        // Reads a separate property set under the plugin's own prefix, and treats the presence of
        // its repository-id key as proof of an earlier install.
        final PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git");
        return pluginProperties.exists("last.repo.id");
    }

    private void setProperty(final String propertyName, final Object value) {
        // Read before the write so the audit event can show both values.
        Object oldValue = propertySet.getAsActualType(propertyName);
        // A null Boolean is stored as false through BooleanUtils.isTrue, while other types are
        // stored unchanged. The audit event below still receives the original value, so it reports
        // "null" in that case.
        propertySet.setAsActualType(propertyName, value instanceof Boolean ? BooleanUtils.isTrue((Boolean) value) : value);
        // Builds the audit name by capitalising each underscore-separated part:
        // "enabled_audit_log" becomes "EnabledAuditLog".
        String sanitizedPropertyName = Arrays.stream(propertyName.split(PROPERTY_DELIMITER))
                .map(StringUtils::capitalize)
                .collect(Collectors.joining());
        // Objects.toString turns a missing old value into "null". The last argument is true only
        // when the change is to the audit-log toggle itself.
        auditManager.auditGeneralSettingFieldChanged(Objects.toString(oldValue), Objects.toString(value),
                sanitizedPropertyName, Objects.equals(PROPKEY_ENABLED_AUDIT_LOG, propertyName));
    }

    /**
     * Swaps in the default only for null. When the default is null too, the null goes on to the
     * two-argument setProperty unchanged.
     */
    private void setProperty(final String propertyName, final Object value, final Object defaultValue) {
        setProperty(propertyName, value == null ? defaultValue : value);
    }

    //############## cache default size
    public int getDefaultBranchCacheSize() {
        // Memory estimate rounded down to a multiple of 1,000, with 10,000 as a floor. With a 4
        // GiB maximum heap: about 214.7 MB is 5%, times 0.15 is about 32.2 MB, divided by 500
        // bytes gives 64,424 entries, rounded to 64,000.
        return Math.max(calculatedDefaultSizeBasedOnJVMMemory(BRANCH_CACHE_SIZE_RATIO,
                BRANCH_CACHE_ENTRY_SIZE_BYTES, 1000), DEFAULT_BRANCH_CACHE_SIZE);
    }

    public int getDefaultTagCacheSize() {
        // Memory estimate rounded down to a multiple of 100, with 500 as a floor. With a 4 GiB
        // heap: about 214.7 MB times 0.35 is about 75.2 MB, divided by 100,000 bytes gives 751,
        // rounded to 700.
        return Math.max(calculatedDefaultSizeBasedOnJVMMemory(TAG_CACHE_SIZE_RATIO,
                TAG_CACHE_ENTRY_SIZE_BYTES, 100), DEFAULT_TAG_CACHE_SIZE);
    }

    /**
     * Sizes a cache as a share of 5% of the JVM's maximum heap, measured in entries and rounded
     * down to a multiple of the given step. Float arithmetic makes the figures approximate.
     */
    private int calculatedDefaultSizeBasedOnJVMMemory(float cacheTypeRatio, int entrySizeInBytes, int multiplier) {
        long maxMemory = Runtime.getRuntime().maxMemory();

        // Runtime.maxMemory may report Long.MAX_VALUE when the heap has no limit. The float result
        // then exceeds the int range, and the cast below saturates at Integer.MAX_VALUE.
        float allCachesUsedMemory = maxMemory * 0.05f;
        float cacheTypeMemory = allCachesUsedMemory * cacheTypeRatio;
        // The cast applies to the quotient, and the integer divide-then-multiply rounds down. For
        // revisions with a 4 GiB heap: 107,374,182 / 256 gives 419,430 entries, which becomes
        // 410,000.
        return (int) (cacheTypeMemory / entrySizeInBytes) / multiplier * multiplier;
    }

    public Boolean getIndexingAllowAllNodes() {
        return this.propertySet.getBoolean(PROPKEY_INDEXING_ALLOW_ALL_NODES);
    }

    public void setIndexingAllowAllNodes(final Boolean value) {
        setProperty(PROPKEY_INDEXING_ALLOW_ALL_NODES, value);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getIndexingDedicatedNodes() {
        try {
            String nodesStr = this.propertySet.getString(PROPKEY_INDEXING_DEDICATED_NODES);
            // Parses the stored JSON array into a set, so "[]" gives an empty set and duplicate
            // node names collapse to one.
            return objectMapper.readValue(nodesStr, new TypeReference<Set<String>>() {});
        } catch (IOException e) {
            log.error("Error reading dedicated indexing nodes list", e);
            // A parse or read failure is logged and treated as having no dedicated nodes, rather
            // than being thrown to the caller.
            return Collections.emptySet();
        }
    }

    public void setIndexingDedicatedNodes(@Nonnull final Set<String> nodes) {
        try {
            // Serialises to a JSON array string such as ["node-a","node-b"], which the getter
            // parses back.
            String nodesStr = objectMapper.writeValueAsString(nodes);
            setProperty(PROPKEY_INDEXING_DEDICATED_NODES, nodesStr);
        } catch (IOException e) {
            // If serialisation fails, the stored list is left as it was and no audit event is
            // sent.
            log.error("Error writing dedicated indexing nodes list", e);
        }
    }
}
