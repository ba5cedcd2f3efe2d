/*
 * Backs the compare view's issues tab. It runs the inherited commit comparison, and only when that
 * returns "success" does it do three more things: look up the issues referenced by the compared
 * revisions, build a JQL query over their keys, and record this tab as the user's selected one.
 * The page then reads the issue list as JSON, its size, the query, and a search link built from
 * the query. Until doExecute has succeeded, the list stays empty and the query stays null, so
 * getIssuesCount returns 0.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.I18nHelperVmWrapper;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SupportedMethods(RequestMethod.GET)
public class CompareIssuesGitAction extends CompareCommitsGitAction {

	/**
	 * Returned by getCompareMode so the inherited compare logic knows which view it is serving.
	 */
	private static final String ALIAS = GitViewerTab.COMPARE_ISSUES.getAlias();
	/**
	 * Path appended to the Jira base URL in getJqlLink; the encoded query follows the equals sign.
	 */
	private static final String SEARCH_PATH = "/issues/?jql=";

	private final UrlManager urlManager;
	private final I18nHelper i18n;
	/**
	 * Set only by a successful doExecute and null otherwise, so getJqlLink, which encodes it, must
	 * only be called after that.
	 */
	private String jql;
	private List<IssueInfoProvider.IssueInfo> issues = new ArrayList<>();

	public CompareIssuesGitAction(
			PluginLicenseManager licenseManager,
			MultipleGitRepositoryManager multipleGitRepositoryManager,
			GitPluginIndexManager gitPluginIndexManager,
			GitRepositoryPermissionManager gitRepositoryPermissionManager,
			RevisionsIndexManager revisionsIndexManager,
			GitPluginPermissionManager gitPluginPermissionManager,
			TimeZoneManager timeZoneManager,
			ChangesHelper changesHelper,
			GitJiraUsersUtil gitJiraUsersUtil,
			UserFrontendSettingsManager userFrontendSettingsManager,
			UserRepoHistoryManager userRepoHistoryManager,
			ReviewManager reviewManager,
			FavouritesRepoManager favouritesRepoManager,
			UserPatsManager userPatsManager,
			RepositoryWatchManager repositoryWatchManager,
			BuildProperties buildProperties,
			PluginAccessor pluginAccessor,
			IssueService issueService,
			I18nHelper i18n,
			SearchService searchService,
			UrlManager urlManager, GitKrakenUtils gitKrakenUtils,
			GlobalSettingsManager globalSettingsManager) {
		// The same i18n helper is passed up to the superclass and also kept here for getI18n;
		// urlManager is used in this class only for getJqlLink.
		super(licenseManager,
				multipleGitRepositoryManager,
				gitPluginIndexManager,
				revisionsIndexManager,
				gitPluginPermissionManager,
				gitRepositoryPermissionManager,
				timeZoneManager,
				changesHelper,
				gitJiraUsersUtil,
				userFrontendSettingsManager,
				userPatsManager,
				userRepoHistoryManager,
				reviewManager,
				favouritesRepoManager,
				repositoryWatchManager,
				buildProperties,
				pluginAccessor,
				issueService,
				searchService,
				gitKrakenUtils,
				i18n,
				globalSettingsManager);
		this.urlManager = urlManager;
		this.i18n = i18n;
	}

	@Override
	public String doExecute() throws Exception {
		// The parent resolves the repository and commits and supplies getRevisions(). Any result
		// other than "success" is returned unchanged, leaving issues empty and jql null.
		String result = super.doExecute();
		if ("success".equals(result)) {

			// Issues are looked up for the current user, so the list holds only what that user's
			// search returns, numbered in the provider's ascending issue-key order.
			issues = issueInfoProvider.findIssues(getGitPluginPermissionManager().getCurrentUser(), getRevisions());
			// For issues ABC-1 and ABC-2 this gives "issuekey in (ABC-1,ABC-2) order by issuekey
			// asc".
			jql = generateJql(issues);

			// Saves this tab as the user's last selected viewer tab, and only after a successful
			// compare.
			getUserFrontendSettingsManager().setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
					FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMPARE_ISSUES.getId());
		}
		return result;
	}

	@VisibleForTesting
	public List<IssueInfoProvider.IssueInfo> getIssues() {
		return issues;
	}

	@Override
	public int getIssuesCount() {
		return issues.size();
	}

	@HtmlSafe
	@VisibleForTesting
	public String getIssuesInfoJson() {
		// Serialised through the inherited getObjectJson; @HtmlSafe stops Velocity from
		// HTML-escaping the JSON when it is written into the page.
		return getObjectJson(issues);
	}

	public String getUserFrontendSettings() {
		// Returns the stored string for the issues-list settings key. Unlike the selected-tab key,
		// this action only reads this key and never writes it.
		return getUserFrontendSettingsManager().getFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
				FrontendKey.GITVIEWER_PAGE_COMPARE__ISSUES_LIST);
	}

	public I18nHelperVmWrapper getI18n() {
		// A new wrapper is built on every call, around the helper injected in the constructor.
		return new I18nHelperVmWrapper(i18n);
	}

	@VisibleForTesting
	public String getJql() {
		return jql;
	}

	public String getJqlLink() throws UnsupportedEncodingException {
		// Joins the base URL, SEARCH_PATH and the UTF-8 form-encoded query, in which spaces become
		// '+'. For example, "issuekey in (ABC-1)" ends up as
		// "/issues/?jql=issuekey+in+%28ABC-1%29".
		return String.format("%s%s%s", urlManager.getJiraBaseUrl(), SEARCH_PATH, URLEncoder.encode(jql, "utf-8"));
	}

	@Override
	protected String getCompareMode() {
		return ALIAS;
	}

	/**
	 * Generates a JQL request matching the given issues, ordered by issue key
	 *
	 * @param issues list of {@code IssueInfo}
	 * @return generated jql string
	 */
	protected String generateJql(Collection<IssueInfoProvider.IssueInfo> issues) {
		StringBuilder stringBuilder = new StringBuilder("issuekey in (");

		for (IssueInfoProvider.IssueInfo issue : issues) {
			stringBuilder.append(issue.getIssueKey()).append(",");
		}

		String resultJql = stringBuilder.toString();
		// Drops the comma left after the last key, then closes the parenthesis and appends the
		// ascending key order.
		resultJql = resultJql.substring(0, resultJql.length() - 1) + ") order by issuekey asc";
		return resultJql;
	}
}
