package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class should not depend on any JIRA Git services.
 * To run migration just copy and paste migrateIfNeeded(...) to any place of the code where you need.
 */
public final class UniversalMigration {

	protected static final Logger log = LoggerFactory.getLogger(UniversalMigration.class);

	private final PropertySet pluginProperties;

	public UniversalMigration(JiraPropertySetFactory jiraPropertySetFactory) {
		this.pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git");
	}

	/**
	 * Runs the routine at most once per key. An existing key skips it, and the key is written only
	 * when the routine returns TRUE. False, null or any throwable leaves the key unset, so the
	 * next call runs it again.
	 */
	public void migrateIfNeeded(String migrationKey, String migrationName, Callable<Boolean> migrateRoutine) {
		try {
			if (pluginProperties.exists(migrationKey)) {
				return;
			}

			log.info("Started migration task: {}", migrationName);

			if (Boolean.TRUE.equals(migrateRoutine.call())) {
				pluginProperties.setBoolean(migrationKey, true);
				log.info("Finished migration task: {}", migrationName);
			} else {
				log.info("Migration task is not performed: {}", migrationName);
			}

		} catch (Throwable ex) {
			// By design. See log.
			log.error("Failed to migrate: {}", migrationName, ex);
		}
	}
}
