/*
 * Holds nineteen nullable on/off flags as a plain bean that Jackson maps to and from JSON through
 * its getter and setter pairs. A new instance starts with every flag null, while defaults()
 * returns one with all nineteen set to true. Callers either get an instance from incoming JSON or
 * start from defaults() and change single flags through the setters. equals and hashCode cover all
 * nineteen values, so two instances match only when every flag agrees, with null counted as its
 * own value. LazyAuditLogSettings extends this class and replaces every getter with a property-set
 * lookup.
 */
package com.alnodex.jira.git.rest.settings;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * With ignoreUnknown set, JSON properties that match no getter or setter here are skipped during
 * reading instead of making deserialization fail, so extra keys in a request body are dropped
 * silently.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditLogSettings {

	/**
	 * Every flag is a Boolean object rather than a primitive, so each one has three states: true,
	 * false, and null for not set. A flag left out of incoming JSON stays null, not false, and a
	 * new AuditLogSettings() holds null in all nineteen.
	 */
	private Boolean enabledGeneralSettingsFieldUpdated;
	private Boolean enabledWebhookFieldUpdated;
	private Boolean enabledRepositorySettingsFieldUpdated;
	private Boolean enabledRepositoryConnectionCreated;
	private Boolean enabledRepositoryConnectionRemoved;
	private Boolean enabledRepositoryEnableStateUpdated;
	private Boolean enabledRepositoryResetIndexRequested;
	private Boolean enabledRepositoryReindexRequested;
	private Boolean enabledSshKeyAdded;
	private Boolean enabledSshKeyRemoved;
	private Boolean enabledSshKeyAssociationAdded;
	private Boolean enabledSshKeyAssociationRemoved;
	private Boolean enabledCommitIssuesChanged;
	private Boolean enabledIntegrationSettingsFieldUpdated;
	private Boolean enabledIntegrationConnectionCreated;
	private Boolean enabledIntegrationConnectionRemoved;
	private Boolean enabledIntegrationEnableStateUpdated;
	private Boolean enabledIntegrationResetIndexRequested;
	private Boolean enabledBulkChangeExportImportRequested;


	/**
	 * Sets each of the nineteen flags to true, one by one, and returns the new instance. A flag
	 * added to the class must also be added here, or it stays null in the defaults and
	 * defaults().equals(other) starts comparing that null. Example: defaults().equals(defaults())
	 * is true, but defaults().equals(new AuditLogSettings()) is false, because
	 * Objects.equals(TRUE, null) is false on the first flag.
	 */
	public static AuditLogSettings defaults() {
		AuditLogSettings settings = new AuditLogSettings();
		settings.enabledGeneralSettingsFieldUpdated = true;
		settings.enabledWebhookFieldUpdated = true;
		settings.enabledRepositorySettingsFieldUpdated = true;
		settings.enabledRepositoryConnectionCreated = true;
		settings.enabledRepositoryConnectionRemoved = true;
		settings.enabledRepositoryEnableStateUpdated = true;
		settings.enabledRepositoryResetIndexRequested = true;
		settings.enabledRepositoryReindexRequested = true;
		settings.enabledSshKeyAdded = true;
		settings.enabledSshKeyRemoved = true;
		settings.enabledSshKeyAssociationAdded = true;
		settings.enabledSshKeyAssociationRemoved = true;
		settings.enabledCommitIssuesChanged = true;
		settings.enabledIntegrationSettingsFieldUpdated = true;
		settings.enabledIntegrationConnectionCreated = true;
		settings.enabledIntegrationConnectionRemoved = true;
		settings.enabledIntegrationEnableStateUpdated = true;
		settings.enabledIntegrationResetIndexRequested = true;
		settings.enabledBulkChangeExportImportRequested = true;
		return settings;
	}

	/**
	 * Each getter returns the stored field as is, so an unset flag comes back as null and not
	 * false. Unboxing it into a boolean throws a NullPointerException. Jackson serializes through
	 * these getters, so a subclass that overrides them changes the JSON output.
	 */
	public Boolean getEnabledGeneralSettingsFieldUpdated() {
		return enabledGeneralSettingsFieldUpdated;
	}

	/**
	 * Each setter stores its argument as given, null included, with no check. When Jackson reads a
	 * JSON body, it calls the matching setter once for each known property present.
	 */
	public void setEnabledGeneralSettingsFieldUpdated(Boolean enabledGeneralSettingsFieldUpdated) {
		this.enabledGeneralSettingsFieldUpdated = enabledGeneralSettingsFieldUpdated;
	}

	public Boolean getEnabledWebhookFieldUpdated() {
		return enabledWebhookFieldUpdated;
	}

	public void setEnabledWebhookFieldUpdated(Boolean enabledWebhookFieldUpdated) {
		this.enabledWebhookFieldUpdated = enabledWebhookFieldUpdated;
	}

	public Boolean getEnabledRepositorySettingsFieldUpdated() {
		return enabledRepositorySettingsFieldUpdated;
	}

	public void setEnabledRepositorySettingsFieldUpdated(Boolean enabledRepositorySettingsFieldUpdated) {
		this.enabledRepositorySettingsFieldUpdated = enabledRepositorySettingsFieldUpdated;
	}

	public Boolean getEnabledRepositoryConnectionCreated() {
		return enabledRepositoryConnectionCreated;
	}

	public void setEnabledRepositoryConnectionCreated(Boolean enabledRepositoryConnectionCreated) {
		this.enabledRepositoryConnectionCreated = enabledRepositoryConnectionCreated;
	}

	public Boolean getEnabledRepositoryConnectionRemoved() {
		return enabledRepositoryConnectionRemoved;
	}

	public void setEnabledRepositoryConnectionRemoved(Boolean enabledRepositoryConnectionRemoved) {
		this.enabledRepositoryConnectionRemoved = enabledRepositoryConnectionRemoved;
	}

	public Boolean getEnabledRepositoryEnableStateUpdated() {
		return enabledRepositoryEnableStateUpdated;
	}

	public void setEnabledRepositoryEnableStateUpdated(Boolean enabledRepositoryEnableStateUpdated) {
		this.enabledRepositoryEnableStateUpdated = enabledRepositoryEnableStateUpdated;
	}

	public Boolean getEnabledRepositoryResetIndexRequested() {
		return enabledRepositoryResetIndexRequested;
	}

	public void setEnabledRepositoryResetIndexRequested(Boolean enabledRepositoryResetIndexRequested) {
		this.enabledRepositoryResetIndexRequested = enabledRepositoryResetIndexRequested;
	}

	public Boolean getEnabledRepositoryReindexRequested() {
		return enabledRepositoryReindexRequested;
	}

	public void setEnabledRepositoryReindexRequested(Boolean enabledRepositoryReindexRequested) {
		this.enabledRepositoryReindexRequested = enabledRepositoryReindexRequested;
	}

	public Boolean getEnabledSshKeyAdded() {
		return enabledSshKeyAdded;
	}

	public void setEnabledSshKeyAdded(Boolean enabledSshKeyAdded) {
		this.enabledSshKeyAdded = enabledSshKeyAdded;
	}

	public Boolean getEnabledSshKeyRemoved() {
		return enabledSshKeyRemoved;
	}

	public void setEnabledSshKeyRemoved(Boolean enabledSshKeyRemoved) {
		this.enabledSshKeyRemoved = enabledSshKeyRemoved;
	}

	public Boolean getEnabledSshKeyAssociationAdded() {
		return enabledSshKeyAssociationAdded;
	}

	public void setEnabledSshKeyAssociationAdded(Boolean enabledSshKeyAssociationAdded) {
		this.enabledSshKeyAssociationAdded = enabledSshKeyAssociationAdded;
	}

	public Boolean getEnabledSshKeyAssociationRemoved() {
		return enabledSshKeyAssociationRemoved;
	}

	public void setEnabledSshKeyAssociationRemoved(Boolean enabledSshKeyAssociationRemoved) {
		this.enabledSshKeyAssociationRemoved = enabledSshKeyAssociationRemoved;
	}

	public Boolean getEnabledCommitIssuesChanged() {
		return enabledCommitIssuesChanged;
	}

	public void setEnabledCommitIssuesChanged(Boolean enabledCommitIssuesChanged) {
		this.enabledCommitIssuesChanged = enabledCommitIssuesChanged;
	}

	public Boolean getEnabledIntegrationSettingsFieldUpdated() {
		return enabledIntegrationSettingsFieldUpdated;
	}

	public void setEnabledIntegrationSettingsFieldUpdated(Boolean enabledIntegrationSettingsFieldUpdated) {
		this.enabledIntegrationSettingsFieldUpdated = enabledIntegrationSettingsFieldUpdated;
	}

	public Boolean getEnabledIntegrationConnectionCreated() {
		return enabledIntegrationConnectionCreated;
	}

	public void setEnabledIntegrationConnectionCreated(Boolean enabledIntegrationConnectionCreated) {
		this.enabledIntegrationConnectionCreated = enabledIntegrationConnectionCreated;
	}

	public Boolean getEnabledIntegrationConnectionRemoved() {
		return enabledIntegrationConnectionRemoved;
	}

	public void setEnabledIntegrationConnectionRemoved(Boolean enabledIntegrationConnectionRemoved) {
		this.enabledIntegrationConnectionRemoved = enabledIntegrationConnectionRemoved;
	}

	public Boolean getEnabledIntegrationEnableStateUpdated() {
		return enabledIntegrationEnableStateUpdated;
	}

	public void setEnabledIntegrationEnableStateUpdated(Boolean enabledIntegrationEnableStateUpdated) {
		this.enabledIntegrationEnableStateUpdated = enabledIntegrationEnableStateUpdated;
	}

	public Boolean getEnabledIntegrationResetIndexRequested() {
		return enabledIntegrationResetIndexRequested;
	}

	public void setEnabledIntegrationResetIndexRequested(Boolean enabledIntegrationResetIndexRequested) {
		this.enabledIntegrationResetIndexRequested = enabledIntegrationResetIndexRequested;
	}

	public Boolean getEnabledBulkChangeExportImportRequested() {
		return enabledBulkChangeExportImportRequested;
	}

	public void setEnabledBulkChangeExportImportRequested(Boolean enabledBulkChangeExportImportRequested) {
		this.enabledBulkChangeExportImportRequested = enabledBulkChangeExportImportRequested;
	}

	/**
	 * Compares all nineteen flags pairwise with Objects.equals, where two nulls count as equal and
	 * null against TRUE does not. The && chain stops at the first pair that differs.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass() test, rather than instanceof, means an AuditLogSettings never equals a
		// LazyAuditLogSettings, even when every flag value agrees. This keeps equals symmetric
		// with the subclass's own override.
		if (o == null || getClass() != o.getClass()) return false;
		AuditLogSettings that = (AuditLogSettings) o;
		return
				Objects.equals(enabledGeneralSettingsFieldUpdated, that.enabledGeneralSettingsFieldUpdated) &&
				Objects.equals(enabledWebhookFieldUpdated, that.enabledWebhookFieldUpdated) &&
				Objects.equals(enabledRepositorySettingsFieldUpdated, that.enabledRepositorySettingsFieldUpdated) &&
				Objects.equals(enabledRepositoryConnectionCreated, that.enabledRepositoryConnectionCreated) &&
				Objects.equals(enabledRepositoryConnectionRemoved, that.enabledRepositoryConnectionRemoved) &&
				Objects.equals(enabledRepositoryEnableStateUpdated, that.enabledRepositoryEnableStateUpdated) &&
				Objects.equals(enabledRepositoryResetIndexRequested, that.enabledRepositoryResetIndexRequested) &&
				Objects.equals(enabledRepositoryReindexRequested, that.enabledRepositoryReindexRequested) &&
				Objects.equals(enabledSshKeyAdded, that.enabledSshKeyAdded) &&
				Objects.equals(enabledSshKeyRemoved, that.enabledSshKeyRemoved) &&
				Objects.equals(enabledSshKeyAssociationAdded, that.enabledSshKeyAssociationAdded) &&
				Objects.equals(enabledSshKeyAssociationRemoved, that.enabledSshKeyAssociationRemoved) &&
				Objects.equals(enabledCommitIssuesChanged, that.enabledCommitIssuesChanged) &&
				Objects.equals(enabledIntegrationSettingsFieldUpdated, that.enabledIntegrationSettingsFieldUpdated) &&
				Objects.equals(enabledIntegrationConnectionCreated, that.enabledIntegrationConnectionCreated) &&
				Objects.equals(enabledIntegrationConnectionRemoved, that.enabledIntegrationConnectionRemoved) &&
				Objects.equals(enabledIntegrationEnableStateUpdated, that.enabledIntegrationEnableStateUpdated) &&
				Objects.equals(enabledIntegrationResetIndexRequested, that.enabledIntegrationResetIndexRequested) &&
				Objects.equals(enabledBulkChangeExportImportRequested, that.enabledBulkChangeExportImportRequested);
	}

	@Override
	public int hashCode() {
		// Hashes the same nineteen values that equals compares, with null hashing as 0, so
		// instances that are equal get equal hash codes. Any flag added to equals must be added
		// here as well. Because the setters change these fields, an instance's hash code changes
		// after a set call, so a mutated instance kept in a hash-based collection is no longer
		// found by lookup.
		return Objects.hash(
				enabledGeneralSettingsFieldUpdated,
				enabledWebhookFieldUpdated,
				enabledRepositorySettingsFieldUpdated, enabledRepositoryConnectionCreated, enabledRepositoryConnectionRemoved, enabledRepositoryEnableStateUpdated, enabledRepositoryResetIndexRequested, enabledRepositoryReindexRequested,
				enabledSshKeyAdded, enabledSshKeyRemoved, enabledSshKeyAssociationAdded, enabledSshKeyAssociationRemoved,
				enabledCommitIssuesChanged,
				enabledIntegrationSettingsFieldUpdated, enabledIntegrationConnectionCreated, enabledIntegrationConnectionRemoved, enabledIntegrationEnableStateUpdated, enabledIntegrationResetIndexRequested, enabledBulkChangeExportImportRequested
		);
	}
}
