/*
 * Serves the same nineteen flags as AuditLogSettings, but each overridden getter reads its value
 * from a PropertySet on every call instead of from a field. Because Jackson serializes through the
 * getters, the JSON output shows whatever the property set holds at that moment. equals and
 * hashCode are rebuilt on the getters too, so they compare and hash live stored values rather than
 * a snapshot.
 */
package com.alnodex.jira.git.rest.settings;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class LazyAuditLogSettings extends AuditLogSettings {

	/**
	 * Keeps the backing property set out of JSON, so only the nineteen flag values are written.
	 */
	@JsonIgnore
	private final PropertySet propertySet;

	/**
	 * super() leaves the inherited flag fields null. The property set is stored without a null
	 * check, so a null argument only shows up as a NullPointerException on the first getter call.
	 */
	public LazyAuditLogSettings(PropertySet propertySet) {
		super();
		this.propertySet = propertySet;
	}

	/**
	 * Each key is the getter name without "get", written in snake_case. Example:
	 * getEnabledSshKeyAdded reads "enabled_ssh_key_added". A new flag needs a key that follows the
	 * same pattern, and the override must be added here, or it falls back to the parent's field.
	 */
	@Override
	public Boolean getEnabledGeneralSettingsFieldUpdated() {
		return propertySet.getBoolean("enabled_general_settings_field_updated");
	}


	@Override
	public Boolean getEnabledWebhookFieldUpdated() {
		return propertySet.getBoolean("enabled_webhook_field_updated");
	}


	@Override
	public Boolean getEnabledRepositorySettingsFieldUpdated() {
		return propertySet.getBoolean("enabled_repository_settings_field_updated");
	}


	@Override
	public Boolean getEnabledRepositoryConnectionCreated() {
		return propertySet.getBoolean("enabled_repository_connection_created");
	}


	@Override
	public Boolean getEnabledRepositoryConnectionRemoved() {
		return propertySet.getBoolean("enabled_repository_connection_removed");
	}


	@Override
	public Boolean getEnabledRepositoryEnableStateUpdated() {
		return propertySet.getBoolean("enabled_repository_enable_state_updated");
	}


	@Override
	public Boolean getEnabledRepositoryResetIndexRequested() {
		return propertySet.getBoolean("enabled_repository_reset_index_requested");
	}


	@Override
	public Boolean getEnabledRepositoryReindexRequested() {
		return propertySet.getBoolean("enabled_repository_reindex_requested");
	}


	@Override
	public Boolean getEnabledSshKeyAdded() {
		return propertySet.getBoolean("enabled_ssh_key_added");
	}


	@Override
	public Boolean getEnabledSshKeyRemoved() {
		return propertySet.getBoolean("enabled_ssh_key_removed");
	}


	@Override
	public Boolean getEnabledSshKeyAssociationAdded() {
		return propertySet.getBoolean("enabled_ssh_key_association_added");
	}


	@Override
	public Boolean getEnabledSshKeyAssociationRemoved() {
		return propertySet.getBoolean("enabled_ssh_key_association_removed");
	}


	@Override
	public Boolean getEnabledCommitIssuesChanged() {
		return propertySet.getBoolean("enabled_commit_issues_changed");
	}


	@Override
	public Boolean getEnabledIntegrationSettingsFieldUpdated() {
		return propertySet.getBoolean("enabled_integration_settings_field_updated");
	}


	@Override
	public Boolean getEnabledIntegrationConnectionCreated() {
		return propertySet.getBoolean("enabled_integration_connection_created");
	}


	@Override
	public Boolean getEnabledIntegrationConnectionRemoved() {
		return propertySet.getBoolean("enabled_integration_connection_removed");
	}


	@Override
	public Boolean getEnabledIntegrationEnableStateUpdated() {
		return propertySet.getBoolean("enabled_integration_enable_state_updated");
	}


	@Override
	public Boolean getEnabledIntegrationResetIndexRequested() {
		return propertySet.getBoolean("enabled_integration_reset_index_requested");
	}


	@Override
	public Boolean getEnabledBulkChangeExportImportRequested() {
		return propertySet.getBoolean("enabled_bulk_change_export_import_requested");
	}

	/**
	 * Compares the values the nineteen getters return at call time, so two instances over
	 * different property sets are equal when the stored values agree. The result can change later
	 * if either property set changes.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LazyAuditLogSettings that = (LazyAuditLogSettings) o;
		return
				Objects.equals(getEnabledGeneralSettingsFieldUpdated(), that.getEnabledGeneralSettingsFieldUpdated()) &&
				Objects.equals(getEnabledWebhookFieldUpdated(), that.getEnabledWebhookFieldUpdated()) &&
				Objects.equals(getEnabledRepositorySettingsFieldUpdated(), that.getEnabledRepositorySettingsFieldUpdated()) &&
				Objects.equals(getEnabledRepositoryConnectionCreated(), that.getEnabledRepositoryConnectionCreated()) &&
				Objects.equals(getEnabledRepositoryConnectionRemoved(), that.getEnabledRepositoryConnectionRemoved()) &&
				Objects.equals(getEnabledRepositoryEnableStateUpdated(), that.getEnabledRepositoryEnableStateUpdated()) &&
				Objects.equals(getEnabledRepositoryResetIndexRequested(), that.getEnabledRepositoryResetIndexRequested()) &&
				Objects.equals(getEnabledRepositoryReindexRequested(), that.getEnabledRepositoryReindexRequested()) &&
				Objects.equals(getEnabledSshKeyAdded(), that.getEnabledSshKeyAdded()) &&
				Objects.equals(getEnabledSshKeyRemoved(), that.getEnabledSshKeyRemoved()) &&
				Objects.equals(getEnabledSshKeyAssociationAdded(), that.getEnabledSshKeyAssociationAdded()) &&
				Objects.equals(getEnabledSshKeyAssociationRemoved(), that.getEnabledSshKeyAssociationRemoved()) &&
				Objects.equals(getEnabledCommitIssuesChanged(), that.getEnabledCommitIssuesChanged()) &&
				Objects.equals(getEnabledIntegrationSettingsFieldUpdated(), that.getEnabledIntegrationSettingsFieldUpdated()) &&
				Objects.equals(getEnabledIntegrationConnectionCreated(), that.getEnabledIntegrationConnectionCreated()) &&
				Objects.equals(getEnabledIntegrationConnectionRemoved(), that.getEnabledIntegrationConnectionRemoved()) &&
				Objects.equals(getEnabledIntegrationEnableStateUpdated(), that.getEnabledIntegrationEnableStateUpdated()) &&
				Objects.equals(getEnabledIntegrationResetIndexRequested(), that.getEnabledIntegrationResetIndexRequested()) &&
				Objects.equals(getEnabledBulkChangeExportImportRequested(), that.getEnabledBulkChangeExportImportRequested());
	}

	@Override
	public int hashCode() {
		// Hashes the same getter results that equals compares, so this value follows the property
		// set. When a stored flag changes, the hash code changes too, so an instance kept in a
		// hash-based collection is no longer found by lookup.
		return Objects.hash(
				getEnabledGeneralSettingsFieldUpdated(),
				getEnabledWebhookFieldUpdated(),
				getEnabledRepositorySettingsFieldUpdated(), getEnabledRepositoryConnectionCreated(), getEnabledRepositoryConnectionRemoved(), getEnabledRepositoryEnableStateUpdated(), getEnabledRepositoryResetIndexRequested(), getEnabledRepositoryReindexRequested(),
				getEnabledSshKeyAdded(), getEnabledSshKeyRemoved(), getEnabledSshKeyAssociationAdded(), getEnabledSshKeyAssociationRemoved(),
				getEnabledCommitIssuesChanged(),
				getEnabledIntegrationSettingsFieldUpdated(), getEnabledIntegrationConnectionCreated(), getEnabledIntegrationConnectionRemoved(), getEnabledIntegrationEnableStateUpdated(), getEnabledIntegrationResetIndexRequested(), getEnabledBulkChangeExportImportRequested()
		);
	}
}
