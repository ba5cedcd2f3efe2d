/*
 * Backs the compare view's summary tab. After the inherited comparison succeeds, it records this
 * tab as the user's selection, finds the merge base of the specified and base commits, and walks
 * the commits from that merge base to the specified commit. Those commits become RevisionInfo
 * entries and set the earliest and latest commit dates. ChangesHelper then folds them, together
 * with the diff between the merge base and the specified commit, into the shared total,
 * repository, file and developer holders. The getters hand these same holders to the page, so they
 * are empty until doExecute has run, and when no merge base exists only the no-merge-base flag is
 * set.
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
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.ChangeInterval;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.DeveloperInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.RepositoryInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.TotalInfo;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.revwalk.RevCommit;

@SupportedMethods(RequestMethod.GET)
public class CompareSummaryGitAction extends AbstractCompareGitAction {

	/**
	 * Returned by getCompareMode to identify this view to the inherited compare logic.
	 */
	private static final String ALIAS = GitViewerTab.COMPARE_SUMMARY.getAlias();

	/**
	 * Filled in place by ChangesHelper.buildDiffSummary and exposed by getTotal.
	 */
	private final TotalInfo totalInfo = new TotalInfo();
	/**
	 * A TreeMap, so getDevelopers yields developers in ascending key order; filled by
	 * buildDevelopersSummary.
	 */
	private final Map<String, DeveloperInfo> developers = new TreeMap<String, DeveloperInfo>();
	/**
	 * Receives the files reported by the diff summary; if it stays empty, isEmptyDiff returns
	 * true.
	 */
	private final List<FileInfo> filesFinallyModified = new ArrayList<FileInfo>();
	/**
	 * Keyed by repository id. This action only ever stores the current repository, so the map
	 * holds zero or one entry.
	 */
	private final Map<Integer, RepositoryInfo> repositories = new HashMap<Integer, RepositoryInfo>();

	public CompareSummaryGitAction(RevisionsIndexManager revisionsIndexManager,
								   PluginLicenseManager licenseManager,
								   MultipleGitRepositoryManager multipleGitRepositoryManager,
								   GitPluginIndexManager gitPluginIndexManager,
								   GitPluginPermissionManager gitPluginPermissionManager,
								   GitRepositoryPermissionManager gitRepositoryPermissionManager,
								   TimeZoneManager timeZoneManager,
								   ChangesHelper changesHelper,
								   GitJiraUsersUtil gitJiraUsersUtil,
								   UserFrontendSettingsManager userFrontendSettingsManager,
								   UserPatsManager userPatsManager,
								   UserRepoHistoryManager userRepoHistoryManager,
								   ReviewManager reviewManager,
								   FavouritesRepoManager favouritesRepoManager,
								   RepositoryWatchManager repositoryWatchManager,
								   BuildProperties buildProperties,
								   PluginAccessor pluginAccessor,
								   IssueService issueService,
								   SearchService searchService,
								   GitKrakenUtils gitKrakenUtils,
								   I18nHelper i18n,
								   GlobalSettingsManager globalSettingsManager) {
		// The parent's argument order differs from this constructor's: revisionsIndexManager goes
		// last here although it comes first above.
		super(licenseManager,
				multipleGitRepositoryManager,
				gitPluginIndexManager,
				gitPluginPermissionManager,
				gitRepositoryPermissionManager,
				timeZoneManager,
				changesHelper,
				gitJiraUsersUtil,
				userFrontendSettingsManager,
				userRepoHistoryManager,
				reviewManager,
				favouritesRepoManager,
				userPatsManager,
				repositoryWatchManager,
				buildProperties,
				pluginAccessor,
				issueService,
				searchService,
				gitKrakenUtils,
				i18n,
				globalSettingsManager,
				revisionsIndexManager);
	}

	@Override
	public String doExecute() throws Exception {
		// Nothing below runs unless the parent returns "success"; otherwise every summary holder
		// stays empty.
		String result = super.doExecute();
		if ("success".equals(result)) {
			getUserFrontendSettingsManager().setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
					FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMPARE_SUMMARY.getId());
			List<RevisionInfo> logEntries = new ArrayList<RevisionInfo>();

			// Common ancestor of the specified commit and the base commit. Null means the two
			// histories share none; in that case only the flag is set and every summary holder
			// stays empty.
			RevCommit mergeBase = getSingleGitManager().getMergeBase(getSpecifiedCommit().getName(), getBaseCommit().getName());
			if (null == mergeBase) {
				setHasMergeBase(false);
			} else {
				Date minCommitDate  = null;
				Date maxCommitDate = null;
				// A single pass over the commits between the merge base and the specified commit
				// tracks the earliest and latest commit dates and collects the log entries. For
				// commits on days 3, 1 and 5, the minimum ends at day 1 and the maximum at day 5.
				// With no such commits, both dates stay null and logEntries is empty.
				for (RevCommit revCommit : getSingleGitManager().getDiffCommits(mergeBase, getSpecifiedCommit())) {
					Date commitDate = ChangesHelper.getCommitDate(revCommit);
					if (minCommitDate == null || commitDate.before(minCommitDate)) {
						minCommitDate = commitDate;
					}
					if (maxCommitDate == null || commitDate.after(maxCommitDate)) {
						maxCommitDate = commitDate;
					}
					logEntries.add(new RevisionInfo(getRepoId(), revCommit));
				}

				// The interval spans the merge base to the specified commit. The helper already
				// stores this object in repositories, so the put below stores the same object
				// again under the same key.
				RepositoryInfo repositoryInfo = makeFixedChangeInterval(mergeBase, getSpecifiedCommit());
				repositoryInfo.setGroup(getSingleGitManager().getGroup());
				repositoryInfo.setDisplayName(getSingleGitManager().getDisplayName());
				repositoryInfo.setLastIndexedDate(getSingleGitManager().getLastIndexedDate());
				// Marked as not indexing and given the commit count from the walk above, which
				// replaces the 0 set by the helper.
				repositoryInfo.setIndexing(false);
				repositoryInfo.setCommitsNumber(logEntries.size());

				repositories.put(getRepoId(), repositoryInfo);
				// The diff runs from the merge base to the specified commit, not from the base
				// commit, so changes made only on the base side stay out of the file summary; the
				// date bounds from the walk are passed along.
				changesHelper.buildDiffSummary(getPullRequestId(), mergeBase, logEntries, totalInfo, repositoryInfo, filesFinallyModified,
						getSingleGitManager().getDiffsForRevisions(mergeBase.getName(), getSpecifiedCommit().getName(), true).getDiff(),
						getSingleGitManager().isSourcesDiffViewEnabled(),
						minCommitDate, maxCommitDate);
				// Groups the same log entries by developer into the sorted developers map.
				changesHelper.buildDevelopersSummary(logEntries, developers);
			}

		}
		return result;
	}

	private RepositoryInfo makeFixedChangeInterval(RevCommit firstCommit, RevCommit lastCommit) {
		ChangeInterval changeInterval = new ChangeInterval();
		// Both ends are offered to the interval, the merge base first and the specified commit
		// second.
		changeInterval.mayBeSetAsFirstOrLastCommit(firstCommit);
		changeInterval.mayBeSetAsFirstOrLastCommit(lastCommit);

		RepositoryInfo repoInfo = new RepositoryInfo();
		repoInfo.setRepoId(getRepoId());
		repoInfo.setChangeInterval(changeInterval);
		// Starts at 0; doExecute overwrites it with the real count after the commit walk.
		repoInfo.setCommitsNumber(0);
		repositories.put(getRepoId(), repoInfo);
		return repoInfo;
	}

	public TotalInfo getTotal() {
		return totalInfo;
	}

	@Override
	public int getCommitCount() {
		// Counts from the base commit itself rather than the merge base used in doExecute, and
		// walks the commits again on every call.
		return Iterables.size(getSingleGitManager().getDiffCommits(getBaseCommit(), getSpecifiedCommit()));
	}

	public Collection<RepositoryInfo> getRepositoryInfos() {
		return repositories.values();
	}

	public Collection<DeveloperInfo> getDevelopers() {
		return developers.values();
	}

	public List<FileInfo> getFiles() {
		return filesFinallyModified;
	}

	@Override
	public String getContentClass() {
		return "gp-compare-content-summary";
	}

	@Override
	public boolean isEmptyDiff() {
		// Empty if the parent says so or if the diff summary produced no files, so a compare
		// without a merge base, which fills no files, always counts as empty.
		return super.isEmptyDiff() || filesFinallyModified.isEmpty();
	}

	@Override
	protected String getCompareMode() {
		return ALIAS;
	}
}
