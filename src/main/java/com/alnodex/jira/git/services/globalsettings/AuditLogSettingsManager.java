/*
 * Persists one boolean audit toggle per event kind in a caching Jira property set under a fixed
 * prefix. On construction every key not yet stored is set to true, so a fresh setup audits all
 * event kinds and stored choices survive later restarts. Reads wrap the same property set in a
 * LazyAuditLogSettings. Writes compare each non-null incoming flag with the stored value and, only
 * when it differs, store it and report the change through AuditManager as a general settings field
 * change.
 */
package com.alnodex.jira.git.services.globalsettings;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.rest.settings.AuditLogSettings;
import com.alnodex.jira.git.rest.settings.LazyAuditLogSettings;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Component that stores the information about git audit settings.
 * and control the data consistency / audit log generation.
 */
public class AuditLogSettingsManager {

    /**
     * Scopes every key below; with a different prefix, previously stored toggles would not be
     * found and fillDefaults would reset them all to true.
     */
    private static final String PROPERTIES_PREFIX = "jira.plugins.git.auditlog.settings";

    /**
     * Each key doubles as the audit field name: "enabled_ssh_key_added" splits on "_" into
     * enabled, ssh, key, added, which are capitalized and joined into
     * "AuditLog.EnabledSshKeyAdded". A new key must also be added to fillDefaults and
     * setAuditLogSettings.
     */
    public static final String PROP_KEY_ENABLED_GENERAL_SETTINGS_FIELD_UPDATED = "enabled_general_settings_field_updated";
    public static final String PROP_KEY_ENABLED_WEBHOOK_FIELD_UPDATED = "enabled_webhook_field_updated";
    public static final String PROP_KEY_ENABLED_REPOSITORY_SETTINGS_FIELD_UPDATED = "enabled_repository_settings_field_updated";
    public static final String PROP_KEY_ENABLED_REPOSITORY_CONNECTION_CREATED = "enabled_repository_connection_created";
    public static final String PROP_KEY_ENABLED_REPOSITORY_CONNECTION_REMOVED = "enabled_repository_connection_removed";
    public static final String PROP_KEY_ENABLED_REPOSITORY_ENABLE_STATE_UPDATED = "enabled_repository_enable_state_updated";
    public static final String PROP_KEY_ENABLED_REPOSITORY_RESET_INDEX_REQUESTED = "enabled_repository_reset_index_requested";
    public static final String PROP_KEY_ENABLED_REPOSITORY_REINDEX_REQUESTED = "enabled_repository_reindex_requested";
    public static final String PROP_KEY_ENABLED_SSH_KEY_ADDED = "enabled_ssh_key_added";
    public static final String PROP_KEY_ENABLED_SSH_KEY_REMOVED = "enabled_ssh_key_removed";
    public static final String PROP_KEY_ENABLED_SSH_KEY_ASSOCIATION_ADDED = "enabled_ssh_key_association_added";
    public static final String PROP_KEY_ENABLED_SSH_KEY_ASSOCIATION_REMOVED = "enabled_ssh_key_association_removed";
    public static final String PROP_KEY_ENABLED_COMMIT_ISSUES_CHANGED = "enabled_commit_issues_changed";

    public static final String PROP_KEY_ENABLED_INTEGRATION_SETTINGS_FIELD_UPDATED = "enabled_integration_settings_field_updated";
    public static final String PROP_KEY_ENABLED_INTEGRATION_CONNECTION_CREATED = "enabled_integration_connection_created";
    public static final String PROP_KEY_ENABLED_INTEGRATION_CONNECTION_REMOVED = "enabled_integration_connection_removed";
    public static final String PROP_KEY_ENABLED_INTEGRATION_ENABLE_STATE_UPDATED = "enabled_integration_enable_state_updated";
    public static final String PROP_KEY_ENABLED_INTEGRATION_RESET_INDEX_REQUESTED = "enabled_integration_reset_index_requested";

    public static final String PROP_KEY_ENABLED_BULK_CHANGE_EXPORT_IMPORT_REQUESTED = "enabled_bulk_change_export_import_requested";

    private final PropertySet propertySet;
    private final AuditManager auditManager;

    /**
     * Passed to String.split, which reads it as a regular expression; "_" has no special meaning
     * there.
     */
    private static final String PROPERTY_DELIMITER = "_";

    /**
     * Constructor that creates new {@link AuditLogSettingsManager} instance.
     *
     * @param jiraPropertySetFactory {@link JiraPropertySetFactory} implementation for this plugin.
     * @param auditManager {@link AuditManager} object used for
     *                                    generation an audit logs when settings fields will be updated.
     */
    public AuditLogSettingsManager(final JiraPropertySetFactory jiraPropertySetFactory, AuditManager auditManager) {
        // The single property set shared by the defaults, the reads and the writes.
        this.propertySet = jiraPropertySetFactory.buildCachingDefaultPropertySet(PROPERTIES_PREFIX);
        this.auditManager = auditManager;

        // Must run after propertySet is assigned, since resolveValueAndSetDefault reads it.
        fillDefaults();
    }

    /**
     * Get the audit log setting.
     * @return the audit log setting for plugin.
     */
    public AuditLogSettings getAuditLogSettings() {
        // A new LazyAuditLogSettings is built around the shared property set on every call.
        return new LazyAuditLogSettings(propertySet);
    }

    /**
     * Set the new git audit log settings to the system.
     * @param value the auditlog settings instance that should be stored to the system.
     */
    public void setAuditLogSettings(AuditLogSettings value) {
        // A null argument changes nothing; a null getter result skips only that key in
        // setProperty, so partial updates leave other toggles as stored.
        if (value != null) {
            // Audit entries are emitted in this call order, one per toggle whose value actually
            // changes.
            setProperty(PROP_KEY_ENABLED_GENERAL_SETTINGS_FIELD_UPDATED, value.getEnabledGeneralSettingsFieldUpdated());
            setProperty(PROP_KEY_ENABLED_WEBHOOK_FIELD_UPDATED, value.getEnabledWebhookFieldUpdated());
            setProperty(PROP_KEY_ENABLED_REPOSITORY_SETTINGS_FIELD_UPDATED, value.getEnabledRepositorySettingsFieldUpdated());
            setProperty(PROP_KEY_ENABLED_REPOSITORY_CONNECTION_CREATED, value.getEnabledRepositoryConnectionCreated());
            setProperty(PROP_KEY_ENABLED_REPOSITORY_CONNECTION_REMOVED, value.getEnabledRepositoryConnectionRemoved());
            setProperty(PROP_KEY_ENABLED_REPOSITORY_ENABLE_STATE_UPDATED, value.getEnabledRepositoryEnableStateUpdated());
            setProperty(PROP_KEY_ENABLED_REPOSITORY_RESET_INDEX_REQUESTED, value.getEnabledRepositoryResetIndexRequested());
            setProperty(PROP_KEY_ENABLED_REPOSITORY_REINDEX_REQUESTED, value.getEnabledRepositoryReindexRequested());
            setProperty(PROP_KEY_ENABLED_SSH_KEY_ADDED, value.getEnabledSshKeyAdded());
            setProperty(PROP_KEY_ENABLED_SSH_KEY_REMOVED, value.getEnabledSshKeyRemoved());
            setProperty(PROP_KEY_ENABLED_SSH_KEY_ASSOCIATION_ADDED, value.getEnabledSshKeyAssociationAdded());
            setProperty(PROP_KEY_ENABLED_SSH_KEY_ASSOCIATION_REMOVED, value.getEnabledSshKeyAssociationRemoved());
            setProperty(PROP_KEY_ENABLED_COMMIT_ISSUES_CHANGED, value.getEnabledCommitIssuesChanged());
            setProperty(PROP_KEY_ENABLED_INTEGRATION_SETTINGS_FIELD_UPDATED, value.getEnabledIntegrationSettingsFieldUpdated());
            setProperty(PROP_KEY_ENABLED_INTEGRATION_CONNECTION_CREATED, value.getEnabledIntegrationConnectionCreated());
            setProperty(PROP_KEY_ENABLED_INTEGRATION_CONNECTION_REMOVED, value.getEnabledIntegrationConnectionRemoved());
            setProperty(PROP_KEY_ENABLED_INTEGRATION_ENABLE_STATE_UPDATED, value.getEnabledIntegrationEnableStateUpdated());
            setProperty(PROP_KEY_ENABLED_INTEGRATION_RESET_INDEX_REQUESTED, value.getEnabledIntegrationResetIndexRequested());
            setProperty(PROP_KEY_ENABLED_BULK_CHANGE_EXPORT_IMPORT_REQUESTED, value.getEnabledBulkChangeExportImportRequested());
        }
    }

    /**
     * Covers the same 19 keys that setAuditLogSettings writes, so getBoolean never finds a key
     * missing afterwards.
     */
    private void fillDefaults() {
        // Every property gets a default value so that none of them is null.

        // General settings
        resolveValueAndSetDefault(PROP_KEY_ENABLED_GENERAL_SETTINGS_FIELD_UPDATED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_WEBHOOK_FIELD_UPDATED);
        // Repository settings
        resolveValueAndSetDefault(PROP_KEY_ENABLED_REPOSITORY_SETTINGS_FIELD_UPDATED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_REPOSITORY_CONNECTION_CREATED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_REPOSITORY_CONNECTION_REMOVED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_REPOSITORY_ENABLE_STATE_UPDATED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_REPOSITORY_RESET_INDEX_REQUESTED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_REPOSITORY_REINDEX_REQUESTED);
        // SSH Keys settings
        resolveValueAndSetDefault(PROP_KEY_ENABLED_SSH_KEY_ADDED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_SSH_KEY_REMOVED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_SSH_KEY_ASSOCIATION_ADDED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_SSH_KEY_ASSOCIATION_REMOVED);
        // Repository issue operations
        resolveValueAndSetDefault(PROP_KEY_ENABLED_COMMIT_ISSUES_CHANGED);

        // Integration settings
        resolveValueAndSetDefault(PROP_KEY_ENABLED_INTEGRATION_SETTINGS_FIELD_UPDATED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_INTEGRATION_CONNECTION_CREATED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_INTEGRATION_CONNECTION_REMOVED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_INTEGRATION_ENABLE_STATE_UPDATED);
        resolveValueAndSetDefault(PROP_KEY_ENABLED_INTEGRATION_RESET_INDEX_REQUESTED);

        resolveValueAndSetDefault(PROP_KEY_ENABLED_BULK_CHANGE_EXPORT_IMPORT_REQUESTED);
    }

    private void resolveValueAndSetDefault(String fieldName) {
        // Checks existence rather than value, so a stored false is not overwritten with true on
        // the next construction.
        if (this.propertySet.exists(fieldName)) {
            return;
        }
        this.propertySet.setBoolean(fieldName, true);

    }

    private void setProperty(final String propertyName, final Boolean value) {
        if (value != null ) {
            // Read before writing so that the audit entry can show the previous value.
            Boolean oldValue = this.propertySet.getBoolean(propertyName);
            // An unchanged value writes nothing and produces no audit entry.
            if (!value.equals(oldValue)) {
                this.propertySet.setBoolean(propertyName, value);
                // Create the audit log for changing enable/disable state settings
                final String sanitizedPropertyName = Arrays.stream(propertyName.split(PROPERTY_DELIMITER))
                        .map(StringUtils::capitalize)
                        .collect(Collectors.joining());
                // Values go out as text, e.g. "true" → "false"; the final flag is true only when
                // the changed key is the general settings audit toggle.
                auditManager.auditGeneralSettingFieldChanged(
                        Objects.toString(oldValue),
                        Objects.toString(value),
                        "AuditLog." + sanitizedPropertyName,
                        // Set only when the general settings audit toggle itself is changed.
                        PROP_KEY_ENABLED_GENERAL_SETTINGS_FIELD_UPDATED.equals(propertyName)
                );
            }
        }
    }
}
