/*
 * Migration that rewrites the diff part of repository web-link formats so file links use new
 * anchors. doMigration first fills webLinkMigrationMap with each integration's base URL and
 * template, then visits the repositories of every top manager whose integration type is null or in
 * INTEGRATION_MIGRATION. Repositories with a null or FILESPACE type keep their formats and only
 * have the old tail swapped. Every other type gets its three formats rebuilt from the template,
 * with the template base URL replaced by the repository origin. A failure on one repository is
 * logged and skipped, but a failure to load settings returns false before any repository is
 * touched.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolder;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplate;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManager;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.collect.ImmutableMap;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MigrationWebLinkingDiff extends AbstractMigration {
	
	/**
	 * Matched case-insensitively at its last occurrence, and the match and everything after it are
	 * replaced by the new tail.
	 */
	private static final String OLD_WEB_LINKING_TAIL = "${rev}#diff-${num}";

	private static final String WEB_LINKING_GITHUB_TYPE_NAME = "github";

	private static final String WEB_LINKING_GITHUB_SERVER_TYPE_NAME = "github-server";

	private static final String WEB_LINKING_GITLAB_TYPE_NAME = "gitlab";

	/**
	 * Pairs the base-URL text found in an integration's template with that template, so
	 * replaceIntegrationWebLinking knows which substring to swap for a repository origin.
	 */
	private static class WebLinkMigration {
		
		private final String webLinkBaseUrl;
		private final WebLinkTemplate webLinkTemplate;
	
		public WebLinkMigration(String webLinkBaseUrl, WebLinkTemplate webLinkTemplate) {
			this.webLinkBaseUrl = webLinkBaseUrl;
			this.webLinkTemplate = webLinkTemplate;
		}
	}

	/**
	 * Keyed by web-link type. Both migration paths skip a link whose type is not one of these
	 * three keys, and on the plain path the value replaces OLD_WEB_LINKING_TAIL.
	 */
	private static final Map<String, String> WEB_LINK_TYPE_TAIL = ImmutableMap.of(
			WEB_LINKING_GITHUB_TYPE_NAME,"${rev}#diff-${sha256path}",
			WEB_LINKING_GITHUB_SERVER_TYPE_NAME,"${rev}#diff-${md5}",
			WEB_LINKING_GITLAB_TYPE_NAME, "${rev}#${sha1path}");
	
	/**
	 * Both types get the github-server template, and migrateNestedRepositoryWebLinking also forces
	 * their link type to github-server.
	 */
	private static final EnumSet<IntegrationType> INTEGRATION_GITHUB_SERVER =
			EnumSet.of(IntegrationType.GITHUB_SERVER, IntegrationType.GITHUB_APP_SERVER);
	
	/**
	 * FILESPACE is listed so plain repositories pass the filter in doMigration, and a null type
	 * passes there as well.
	 */
	private static final Set<IntegrationType> INTEGRATION_MIGRATION = EnumSet.of(IntegrationType.FILESPACE,
			IntegrationType.GITHUB, IntegrationType.GITHUB_APP,
			IntegrationType.GITHUB_SERVER, IntegrationType.GITHUB_APP_SERVER,
			IntegrationType.GITLAB, IntegrationType.GITLAB_SERVER, IntegrationType.GITLAB_SERVER_LEGACY);

	/**
	 * MIGRATION WARNING !!!
	 * This could be changed only for a new migration task.
	 */
	@Override
	protected String getMigrationKey() {
		return "git-plugin.migrated.repository.web-linking.diff";
	}

	@Override
	protected String getMigrationName() {
		return "Fix web linking for GitHub, GitLab diff.";
	}

	/**
	 * Filled by loadWebLinkingSettings with seven entries, one for each non-FILESPACE type in
	 * INTEGRATION_MIGRATION, so the nested-path lookup finds an entry for every type the filter
	 * lets through.
	 */
	private final Map<IntegrationType, WebLinkMigration> webLinkMigrationMap = new EnumMap<>(IntegrationType.class);

	private final MultipleGitRepositoryManager multiManager;
	private final IntegrationPropertiesHolder integrationPropertiesHolder;
	private final WebLinkTemplateManager webLinkTemplateManager;

	public MigrationWebLinkingDiff(JiraPropertySetFactory jiraPropertySetFactory,
			ClusterLockManager clusterLockService, MultipleGitRepositoryManager multiManager, 
			IntegrationPropertiesHolder integrationPropertiesHolder, WebLinkTemplateManager webLinkTemplateManager) {
		super(jiraPropertySetFactory, clusterLockService);
		this.multiManager = multiManager;
		this.integrationPropertiesHolder = integrationPropertiesHolder;
		this.webLinkTemplateManager = webLinkTemplateManager;
	}

	@Override
	protected boolean doMigration() {
		// The map must be loaded before any repository is visited, because the nested path reads
		// it.
		if (!loadWebLinkingSettings()) {
			return false;
		}

		List<GitManager> integrations = multiManager
				.getTopManagersList()
				.stream()
				.filter(manager -> {
					IntegrationType type = manager.getIntegrationType();
					return type == null || INTEGRATION_MIGRATION.contains(type);
				})
				.collect(Collectors.toList());

		for (GitManager gm : integrations) {
			for (SingleGitManager sgm : gm.getRepositories()) {
				// Catching Throwable per repository lets the remaining repositories still be
				// migrated after one fails.
				try {
					migrateWebLinking(gm.getIntegrationType(), sgm);
				} catch (Throwable ignored) {
					// By design. See log.
					log.error("Failed to migrate web linking for repository {}", LogUtils.getStdRepoLogString(sgm));
				}
			}
		}

		// Reports success even if some repositories failed individually; those failures only reach
		// the log.
		return true;
	}

	/**
	 * Any exception from the property or template lookups returns false, and entries put before
	 * the failure stay in the map.
	 */
	private boolean loadWebLinkingSettings() {
		try {
			
			for (IntegrationType github : EnumSet.of(IntegrationType.GITHUB, IntegrationType.GITHUB_APP)) {
				webLinkMigrationMap.put(github,
						new WebLinkMigration(
								integrationPropertiesHolder.getWebLinkBaseUrl(github), 
								webLinkTemplateManager.getByType(WEB_LINKING_GITHUB_TYPE_NAME)));
			}
			
			for (IntegrationType githubServer : INTEGRATION_GITHUB_SERVER) {
				webLinkMigrationMap.put(githubServer,
						new WebLinkMigration(
								integrationPropertiesHolder.getWebLinkBaseUrl(githubServer),
								webLinkTemplateManager.getByType(WEB_LINKING_GITHUB_SERVER_TYPE_NAME)));
			}
			
			for (IntegrationType gitlab : EnumSet.of(IntegrationType.GITLAB, IntegrationType.GITLAB_SERVER, IntegrationType.GITLAB_SERVER_LEGACY)) {
				webLinkMigrationMap.put(gitlab,
						new WebLinkMigration(
								integrationPropertiesHolder.getWebLinkBaseUrl(gitlab),
								webLinkTemplateManager.getByType(WEB_LINKING_GITLAB_TYPE_NAME)));
			}

			return true;
		} catch (Exception ex) {
			log.error("Failed to migrate github web linking. Can't read web linking property file", ex);
			return false;
		}
	}

	private void migrateWebLinking(IntegrationType integrationType, SingleGitManager sgm) {
		log.debug("Migrating web linking for repository {}", LogUtils.getStdRepoLogString(sgm));

		// Null and FILESPACE types take the tail-only path, and every other type is rebuilt from
		// its integration template.
		if (integrationType == null || IntegrationType.FILESPACE == integrationType) {
			migratePlainRepositoryWebLinking(sgm);
		} else {
			migrateNestedRepositoryWebLinking(integrationType, sgm);
		}
	}

	private void migratePlainRepositoryWebLinking(SingleGitManager sgm) {
		WebLink webLink = sgm.getWebLink();
		// A missing link or a type outside WEB_LINK_TYPE_TAIL is left as is without logging.
		if (webLink == null || !WEB_LINK_TYPE_TAIL.containsKey(webLink.getType())) {
			return; // OK
		}

		updatePlainWebLinkingTail(webLink, WEB_LINK_TYPE_TAIL.get(webLink.getType()));
		sgm.setWebLink(webLink);
	}

	private void updatePlainWebLinkingTail(WebLink webLink, String newWebLinkingTail) {
		replaceOldTail(webLink.getFileAddedFormat(), newWebLinkingTail, webLink::setFileAddedFormat);
		replaceOldTail(webLink.getFileModifiedFormat(), newWebLinkingTail, webLink::setFileModifiedFormat);
		replaceOldTail(webLink.getFileDeletedFormat(), newWebLinkingTail, webLink::setFileDeletedFormat);
	}

	/**
	 * For example, a github tail turns "X/commit/${rev}#diff-${num}" into
	 * "X/commit/${rev}#diff-${sha256path}". A null format or one without the old tail yields -1,
	 * and the setter is not called.
	 */
	private static void replaceOldTail(String format, String newWebLinkingTail, Consumer<String> consumer) {
		int tailIndex = StringUtils.lastIndexOfIgnoreCase(format, OLD_WEB_LINKING_TAIL);
		if (tailIndex < 0) {
			return; // OK
		}
		consumer.accept(format.substring(0, tailIndex) + newWebLinkingTail);
	}

	private void migrateNestedRepositoryWebLinking(IntegrationType integrationType, SingleGitManager sgm) {
		WebLink webLink = sgm.getWebLink();
		// Unlike the plain path, an unsupported or missing link is logged as an error here.
		if (webLink == null || !WEB_LINK_TYPE_TAIL.containsKey(webLink.getType())) {
			log.error("Can't update web linking for repository {}", LogUtils.getStdRepoLogString(sgm));
			return;
		}

		String origin = JGitUtils.cutGitSuffix(sgm.getOrigin());
		// Without an origin there is nothing to substitute for the template base URL, so the
		// repository is left unchanged.
		if (StringUtils.isBlank(origin)) {
			log.error("Can't extract origin for repository {}", LogUtils.getStdRepoLogString(sgm));
			return;
		}

		// Rebuilding from the template discards the repository's previous formats rather than
		// editing them.
		replaceIntegrationWebLinking(webLink, webLinkMigrationMap.get(integrationType), origin);

		if (INTEGRATION_GITHUB_SERVER.contains(integrationType)) {
			webLink.setType(WEB_LINKING_GITHUB_SERVER_TYPE_NAME);
		}

		sgm.setWebLink(webLink);
	}

	/**
	 * StringUtils.replace swaps every occurrence of the template base URL. For example, with base
	 * URL B and origin O, a template "B/commit/${rev}" becomes "O/commit/${rev}".
	 */
	private void replaceIntegrationWebLinking(WebLink webLink, WebLinkMigration webLinkMigration, String baseUrl) {
		webLink.setFileAddedFormat(StringUtils.replace(
				webLinkMigration.webLinkTemplate.getFileAddedFormatHtml(),
				webLinkMigration.webLinkBaseUrl,
				baseUrl));

		webLink.setFileModifiedFormat(StringUtils.replace(
				webLinkMigration.webLinkTemplate.getFileModifiedFormatHtml(),
				webLinkMigration.webLinkBaseUrl,
				baseUrl));

		webLink.setFileDeletedFormat(StringUtils.replace(
				webLinkMigration.webLinkTemplate.getFileDeletedFormatHtml(),
				webLinkMigration.webLinkBaseUrl,
				baseUrl));
	}
}
