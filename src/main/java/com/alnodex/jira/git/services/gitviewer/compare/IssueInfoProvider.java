/*
 * Turns a list of revisions into Jira issue data for the compare view. For each revision it asks
 * the revisions index which issue keys that commit references, merges them into one set, and
 * builds an "issuekey in (...)" JQL query ordered by key. An empty revision list, or revisions
 * with no referenced keys, short-circuits to an empty result. findIssues runs the query as the
 * given user and maps each hit to an IssueInfo numbered in result order, while countIssues asks
 * only for the hit count. A SearchException is logged and yields an empty list or 0, while index
 * and IO errors from the key lookup are passed on to the caller.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueInfoProvider {

	private static Logger log = LoggerFactory.getLogger(IssueInfoProvider.class);
	private final SearchService searchService;
	private final RevisionsIndexManager revisionsIndexManager;
	private final GitJiraUsersUtil gitJiraUsersUtil;
	private final I18nHelper i18nHelper;

	/**
	 * A flat, serialisable view of one issue. With PROPERTY access, JAXB reads it through the
	 * getters, so every field that should appear in the output needs one.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.PROPERTY)
	public static class IssueInfo {
		private String priorityName;
		private String priorityDescription;
		private String priorityIconUrl;
		private Long priorityOrder;
		private String issueKey;
		/**
		 * 1-based position in the search result, set by findIssues after construction; it stays
		 * null for an IssueInfo made by fromIssue alone.
		 */
		private Integer issueKeyOrder;
		private String issueSummary;
		private Assignee assignee;
		private String status;
		private String statusColorName;
		private Long statusOrder;
		private String resolution;
		private String typeName;
		private String typeDescription;
		private String typeIconUrl;

		/**
		 * The name is filled only for an assignee with a non-empty display name; otherwise name
		 * stays null and displayName holds a localized placeholder.
		 */
		static class Assignee {
			private String name;
			private String displayName;

			public String getName() {
				return name;
			}

			public String getDisplayName() {
				return displayName;
			}
		}

		/**
		 * Copies issue data into plain fields and guards each nullable part. A missing type,
		 * priority or status leaves its fields null, as does a status without a category for the
		 * colour. The exceptions are priorityOrder, which falls back to 1, and the assignee
		 * display name and resolution, which fall back to localized text.
		 */
		public static IssueInfo fromIssue(Issue issue, GitJiraUsersUtil gitJiraUsersUtil, I18nHelper i18nHelper) {
			IssueInfo issueInfo = new IssueInfo();

			IssueType issueType = issue.getIssueType();
			issueInfo.typeName = issueType == null ? null : issueType.getName();
			issueInfo.typeDescription = issueType == null ? null : issueType.getDescription();
			issueInfo.typeIconUrl = issueType == null ? null : issueType.getCompleteIconUrl();

			Priority priority = issue.getPriority();
			issueInfo.priorityName = priority == null ? null : priority.getName();
			issueInfo.priorityDescription = priority == null ? null : priority.getDescription();
			issueInfo.priorityIconUrl = priority == null ? null : priority.getCompleteIconUrl();
			// A missing priority sorts as sequence 1 rather than null, so priorityOrder always
			// holds a number.
			issueInfo.priorityOrder = priority == null ? 1l : priority.getSequence();

			ApplicationUser assignee = gitJiraUsersUtil.extractAssignee(issue);
			issueInfo.assignee = new Assignee();
			if (assignee != null && org.apache.commons.lang.StringUtils.isNotEmpty(assignee.getDisplayName())) {
				issueInfo.assignee.name = assignee.getName();
				issueInfo.assignee.displayName = assignee.getDisplayName();
			} else {
				issueInfo.assignee.displayName = i18nHelper.getText("git-plugin-viewer.issues.null.assignee");
			}

			issueInfo.issueKey = issue.getKey();
			issueInfo.issueSummary = issue.getSummary();

			Status status = issue.getStatus();
			issueInfo.status = status == null ? null : status.getName();
			issueInfo.statusOrder = status == null ? null : status.getSequence();
			StatusCategory statusCategory = status == null ? null : status.getStatusCategory();
			issueInfo.statusColorName = statusCategory == null ? null : statusCategory.getColorName();

			Resolution resolution = issue.getResolution();
			// An empty resolution name is treated like no resolution and gets the localized
			// placeholder instead of an empty string.
			if (resolution != null && org.apache.commons.lang.StringUtils.isNotEmpty(resolution.getName())) {
				issueInfo.resolution = resolution.getName();
			} else {
				issueInfo.resolution = i18nHelper.getText("git-plugin-viewer.issues.null.resolution");
			}

			return issueInfo;
		}

		public String getPriorityName() {
			return priorityName;
		}

		public String getPriorityDescription() {
			return priorityDescription;
		}

		public String getPriorityIconUrl() {
			return priorityIconUrl;
		}

		public String getIssueKey() {
			return issueKey;
		}

		public String getIssueSummary() {
			return issueSummary;
		}

		public Assignee getAssignee() {
			return assignee;
		}

		public String getStatus() {
			return status;
		}

		public String getResolution() {
			return resolution;
		}

		public String getTypeName() {
			return typeName;
		}

		public String getTypeDescription() {
			return typeDescription;
		}

		public String getTypeIconUrl() {
			return typeIconUrl;
		}

		public Integer getIssueKeyOrder() {
			return issueKeyOrder;
		}

		public Long getPriorityOrder() {
			return priorityOrder;
		}

		public String getStatusColorName() {
			return statusColorName;
		}

		public Long getStatusOrder() {
			return statusOrder;
		}

		public void setIssueKeyOrder(Integer issueKeyOrder) {
			this.issueKeyOrder = issueKeyOrder;
		}
	}

	public IssueInfoProvider(SearchService searchService,
							 RevisionsIndexManager revisionsIndexManager,
							 GitJiraUsersUtil gitJiraUsersUtil,
							 I18nHelper i18nHelper) {
		this.searchService = searchService;
		this.revisionsIndexManager = revisionsIndexManager;
		this.gitJiraUsersUtil = gitJiraUsersUtil;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Finds all of the issues in the {@code revisions} list permitted by {@code user}
	 * @param revisions list of {@code RevisionInfo}
	 * @return list of found issues
	 */
	public List<IssueInfo> findIssues(ApplicationUser user, List<RevisionInfo> revisions) throws IndexException, IOException {

		// Nothing to look up: returns a new empty list without touching the index or the search.
		if (revisions.isEmpty()) {
			return new ArrayList<>();
		}

		String jql = generateJql(revisions);
		// Null means none of the revisions is linked to an issue key in the index.
		if (jql == null) {
			return new ArrayList<>();
		}

		List<IssueInfo> issueInfoList = new ArrayList<>();

		try {
			// Parsing and searching as the given user applies that user's permissions, so issues
			// the user cannot browse are not returned.
			final SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);

			final SearchResults<Issue> searchResults = searchService.search(user,
					parseResult.getQuery(),
					PagerFilter.getUnlimitedFilter());

			List<Issue> issues = searchResults.getResults();

			// Numbering starts at 1 and follows the query's ascending issue-key order, so results
			// ABC-1, ABC-2 and ABC-3 get 1, 2 and 3.
			int counter = 1;
			for (Issue issue : issues) {
				IssueInfo issueInfo = IssueInfo.fromIssue(issue, gitJiraUsersUtil, i18nHelper);
				issueInfo.setIssueKeyOrder(counter);
				issueInfoList.add(issueInfo);
				counter++;
			}
		} catch (SearchException e) {
			log.error("Error occurred at finding issues: {}", e.getMessage(), e);
		}

		return issueInfoList;
	}

	public long countIssues(ApplicationUser user, List<RevisionInfo> revisions) throws IndexException, IOException {

		if (revisions.isEmpty()) {
			return 0l;
		}

		String jql = generateJql(revisions);
		if (jql == null) {
			return 0l;
		}

		try {
			// Unlike findIssues, this goes through the wrapper that turns any parse exception into
			// null, which is then returned as 0.
			final SearchService.ParseResult parseResult = parseQuery(user, jql);

			if (parseResult == null) {
				return 0l;
			}

			// Asks Jira only for the number of hits, so no issue objects are built.
			return searchService.searchCount(user, parseResult.getQuery());
		} catch (SearchException e) {
			log.error("Error occurred at counting issues: {}", e.getMessage(), e);
		}
		return 0l;
	}

	private String generateJql(List<RevisionInfo> revisions) throws IndexException, IOException {
		// Both callers get the ascending-order variant; the order clause has no effect on a count.
		return generateJql(revisions, true);
	}

	private SearchService.ParseResult parseQuery(ApplicationUser user, String jql) {
		try {
			return searchService.parseQuery(user, jql);
		} catch (Exception e) {
			return null;
		}
	}

	private String generateJql(List<RevisionInfo> revisions, boolean orderAsc) throws IndexException, IOException {
		// A set, so a key referenced by several commits appears only once in the query.
		final Set<String> issueKeys = new HashSet<>();
		for (RevisionInfo revisionInfo : revisions) {
			// One index lookup per revision, keyed by repository id and commit hash. A null result
			// means no issues are recorded for that commit, and it is skipped.
			RevisionsIndexManager.IssuesData issuesData = revisionsIndexManager.getRevisionIssuesByRepoAndRevision(
					revisionInfo.getRepositoryId(), revisionInfo.getCommit().getName());
			if (issuesData != null) {
				issueKeys.addAll(issuesData.getIssueKeys());
			}
		}

		if (issueKeys.isEmpty()) {
			return null;
		}

		// Keys ABC-1 and ABC-2 with orderAsc true give "issuekey in (ABC-1,ABC-2) order by
		// issuekey asc"; the set's iteration order decides the key order inside the parentheses.
		return generateJql(issueKeys, orderAsc);
	}

	/**
	 * Generates a JQL request matching the given issue keys
	 * @param issueKeys set of issue keys
	 * @param orderAsc whether to order the result by issue key ascending
	 * @return generated jql string
	 */
	private String generateJql(Set<String> issueKeys, boolean orderAsc) {
		// issuekey in (<key1>,<key2>,...,<keyN>) [order by issuekey asc]
		return String.format("issuekey in (%s)" + (orderAsc ? " order by issuekey asc" : ""), StringUtils.join(issueKeys, ','));
	}
}
