/*
 * Serves as the shared base for Jira web actions that compare a base commit with a specified
 * commit in one Git repository. Request parameters arrive through the setters and are kept in
 * fields, and getActionRequestHandler passes them into a new CompareActionRequestHandler together
 * with the parent's repo, branch, tag and commit id. After doValidation has cast the parent's
 * handler, most getters return the handler's resolved values rather than the raw fields. Because
 * of this, doValidation must run before those getters, before formatDate and before getBaseCommit.
 * The commits between base and specified are gathered once per action instance and cached, and the
 * issue count and tab badges are derived from them. Subclasses supply the commit count and the
 * compare mode name.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.PullRequestData;
import com.alnodex.jira.git.services.comments.PullRequestInfoData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.HasContent;
import com.alnodex.jira.git.services.gitviewer.HasNavigationContext;
import com.alnodex.jira.git.services.gitviewer.RepoPageAction;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

import webwork.action.ServletActionContext;

/**
 * "Compare" action.
 * <p/>
 * Comparing two commits.
 */
public abstract class AbstractCompareGitAction extends RepoPageAction implements HasNavigationContext, HasContent {

	/**
	 * Looked up once per commit in getRevisions to fetch the indexed log entry, with its issue
	 * data, for that commit.
	 */
	private final GitPluginIndexManager gitPluginIndexManager;

    /**
     * Pattern for formatDate(Date): five M letters give the full month name in SimpleDateFormat,
     * followed by a two-digit day, a literal comma and the year.
     */
    protected static final String DATE_FORMAT = "MMMMM dd',' yyyy";

    /**
     * These four fields only hold raw request parameters for getActionRequestHandler; the matching
     * getters read the handler instead.
     */
    private String baseBranchName;
    private String baseTagName;
    private Integer pullRequestId;
	private String issueKey;

	protected final ChangesHelper changesHelper;

	/**
	 * Rebuilt by initDateFormat on each validation; formatDate applies a new pattern to this one
	 * instance on every call.
	 */
	private SimpleDateFormat dateFormat;

    protected final ReviewManager reviewManager;

    private final UserFrontendSettingsManager userFrontendSettingsManager;

    private final TimeZoneManager timeZoneManager;

	/**
	 * Lazily filled by getProjects and reused for the rest of the action.
	 */
	private Collection<Project> projects;

	private final IssueService issueService;

	/**
	 * Starts true and changes only when a subclass calls setHasMergeBase.
	 */
	private boolean hasMergeBase = true;
    
	/**
	 * Stays null until doValidation, so getters that delegate to it fail if called earlier.
	 */
	private CompareActionRequestHandler compareActionRequestHandler;
	// helper for extract issue data from index
	protected final IssueInfoProvider issueInfoProvider;
    /**
     * Cache for getRevisions, filled on the first call whatever base and compare are passed; later
     * calls with other commits still get the first list.
     */
    private List<RevisionInfo> revisions;

    protected AbstractCompareGitAction(PluginLicenseManager licenseManager,
                                       MultipleGitRepositoryManager multipleGitRepositoryManager,
                                       GitPluginIndexManager gitPluginIndexManager,
                                       GitPluginPermissionManager gitPluginPermissionManager,
									   	GitRepositoryPermissionManager gitRepositoryPermissionManager,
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
									   IssueService issueService, SearchService searchService,
								       GitKrakenUtils gitKrakenUtils,
                                       I18nHelper i18n,
									   GlobalSettingsManager globalSettingsManager,
									   RevisionsIndexManager revisionsIndexManager) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginPermissionManager, gitRepositoryPermissionManager,
            userRepoHistoryManager, gitJiraUsersUtil, favouritesRepoManager, userPatsManager, repositoryWatchManager,
				buildProperties, pluginAccessor, gitKrakenUtils, i18n, globalSettingsManager);
        this.gitPluginIndexManager = gitPluginIndexManager;
        this.changesHelper = changesHelper;
        this.reviewManager = reviewManager;
        this.timeZoneManager = timeZoneManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
		this.issueService = issueService;
		// init helper for extract issue data
		issueInfoProvider = new IssueInfoProvider(searchService, revisionsIndexManager, gitJiraUsersUtil, i18n);
    }

    // more info see RepoPageAction
    @Override
    protected void doValidation() {
        // Builds the formatter from the current locale and the logged-in user's time zone before
        // the parent validation runs.
        initDateFormat();
        super.doValidation();
        // Relies on the parent having stored a CompareActionRequestHandler; any other handler type
        // makes this cast throw ClassCastException.
        compareActionRequestHandler = (CompareActionRequestHandler) repoActionRequestHandler;
    }

    public String doContent() throws Exception {
        // Runs validation itself and calls doExecute only when validation recorded no error
        // messages.
        doValidation();
        if (!getErrorMessages().isEmpty()) {
            return ERROR;
        }
        return doExecute();
    }

    /**
     * @return issues count.
     */
    public int getIssuesCount() throws IndexException, IOException {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // Counts issues over the cached revision list and narrows the long result to int.
        return (int) issueInfoProvider.countIssues(currentUser,
                getRevisions(getBaseCommit(), getSpecifiedCommit(), currentUser));
    }

    protected RepoActionRequestHandler getActionRequestHandler() {
        // The request can be null outside a servlet call; the handler then gets a null context
        // path.
        HttpServletRequest request = ServletActionContext.getRequest();
        return new CompareActionRequestHandler(gitKrakenUtils, getMultipleRepoManager(),
				pullRequestId, baseBranchName, baseTagName, issueKey, super.getRepoId(),
				super.getBranchName(), super.getTagName(), getCommitId(), issueService,
				reviewManager, request == null ? null : request.getContextPath());
    }

    @Override
    protected BrowseCompareLocationData createBrowseLocationData() {
		// Wraps the parent's location data with the compare-specific values, turning the base
		// commit into its hex name with name().
		return new BrowseCompareLocationData(super.createBrowseLocationData(),
				compareActionRequestHandler.getBaseBranchName(),
				compareActionRequestHandler.getBaseTagName(), getBaseCommit().name(),
				compareActionRequestHandler.getPullRequestId(),
				compareActionRequestHandler.getIssueKey(), getCompareMode());
    }

	/**
	 * @return collection of all JIRA projects user has access to read commits.
	 */
	public Collection<Project> getProjects() {
		if (projects == null) {
			projects = getGitPluginPermissionManager()
					.getProjectsWithReadAccess(gitPluginPermissionManager.getCurrentUser());
		}
		return projects;
	}

	/**
     * Extract information about commits (not only issue key associated).
	 */
	@VisibleForTesting
	public List<RevisionInfo> getRevisions(final AnyObjectId base, final AnyObjectId compare, final ApplicationUser currentUser) {
		if (revisions == null) {
			// Iterables.transform is lazy, so toArray forces one pass over the diff commits, and
			// Arrays.asList then wraps the array in a fixed-size list.
			revisions = Arrays.asList(Iterables.toArray(Iterables.transform(
					getSingleGitManager().getDiffCommits(base, compare), (RevCommit commit) -> {

              RevisionInfo revisionInfo = null;

                // Any exception from the index lookup is logged at debug level and treated as if
                // no entry existed.
                try {
                    // get info about commit and jira issue from index
                    revisionInfo = gitPluginIndexManager.getLogEntryByRepoAndRevision(getRepoId(), commit.name(), currentUser);
				} catch (Exception e) {
                   log.debug("Attempted to get from index log entry " + commit.name()+ " with no Jira issue key", e);
                }

                // revision has no issue key
                if (null == revisionInfo) {
                    revisionInfo = new RevisionInfo(getRepoId(), commit);
                    revisionInfo.getBranches().addAll(getSingleGitManager().getBranches(commit));
                }

				return revisionInfo;
			}), RevisionInfo.class));
		}
		return revisions;
	}
    
	@HtmlSafe
	public String getProjectsJson() {
		return changesHelper.getProjectsJson(getProjects());
	}

	@Override
	public String getPageTitle() {
		return getI18nHelper().getText("git-plugin-viewer.compare.title");
	}

	PullRequestData getPullRequestData() {
		return compareActionRequestHandler.getPullrequestData();
	}

    public PullRequestInfoData getPullRequestInfoData() {
		return compareActionRequestHandler.getPullRequestInfoData();
    }

	@HtmlSafe
    public String getPullRequestInfoJson() {
		return getObjectJson(getPullRequestInfoData());
    }

    public UserFrontendSettingsManager getUserFrontendSettingsManager() {
        return userFrontendSettingsManager;
    }

    /**
     * @return number of commits we have between base and specified.
     */
    public abstract int getCommitCount();

	/**
	 * May differ from the value passed to setBaseBranchName, because the handler resolves it.
	 */
	public String getBaseBranchName() {
        return compareActionRequestHandler.getBaseBranchName();
    }
    
    public void setBaseBranchName(String baseBranchName) {
        this.baseBranchName = baseBranchName;
    }

	
    public String getBaseTagName() {
        return compareActionRequestHandler.getBaseTagName();
    }
    
    public void setBaseTagName(String baseTagName) {
        this.baseTagName = baseTagName;
    }

	
	public Integer getRepoId() {
		return compareActionRequestHandler.getRepoId();
	}

	@Override
	public String getBranchName() {
		return compareActionRequestHandler.getBranchName();
	}

	@Override
	public String getTagName() {
		return compareActionRequestHandler.getTagName();
	}

	public String formatDate(Date date) {
        return formatDate(DATE_FORMAT, date);
    }

	/**
	 * A null date yields an empty string. Otherwise the shared formatter takes on this pattern, so
	 * it stays in effect until the next call.
	 */
	public String formatDate(String pattern, Date date) {
        if(date == null) {
            return "";
        }
        dateFormat.applyPattern(pattern);
        return dateFormat.format(date);
    }

	/**
     * Timer showing how much time have passed since current commit
     *
     * @param date
     * @return pretty date string (xx days ago)
     */
    public String getTimeSinceDate(Date date) {
        if(date == null) {
            return "";
        }
        Date currentDate = new Date();
        // Elapsed time in whole seconds; a date two hours ago gives 7200.
        Long interval = (currentDate.getTime() - date.getTime()) / 1000;
        // Formats in days using 24 hours per day, with this action passed as the i18n source.
        JiraDurationUtils.DurationFormatter durationFormatter = new JiraDurationUtils.DaysDurationFormatter(new BigDecimal(24),this);
        return durationFormatter.format(interval, getLocale());
    }
    
    @Override
    public String getNavigationContext() {
        return "compare";
    }

	public boolean hasNoBaseBranchOrTag() {
        // True only when both the base branch and the base tag are null, empty or whitespace.
        return StringUtils.isBlank(getBaseBranchName()) && StringUtils.isBlank(getBaseTagName());
    }

    public boolean isSourcesDiffViewEnabled() {
        return getSingleGitManager().isSourcesDiffViewEnabled();
    }

	public boolean isEmptyDiff() {
		// An empty diff is defined only by the subclass commit count being zero.
		return getCommitCount() == 0;
	}

	public Integer getPullRequestId() {
		return compareActionRequestHandler.getPullRequestId();
	}

	public void setPullRequestId(Integer pullRequestId) {
		this.pullRequestId = pullRequestId;
	}

	public String getIssueKey() {
		return compareActionRequestHandler.getIssueKey();
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	private void initDateFormat() {
		this.dateFormat = new SimpleDateFormat(DATE_FORMAT, getLocale());
		this.dateFormat.setTimeZone(this.timeZoneManager.getLoggedInUserTimeZone());
	}

	public String getShortFormattedCodeHtml(final CodeLine codeLine) {
		log.warn("CompareDiffGitAction.getShortFormattedCodeHtml - " + new Date().getTime());
		// Escapes the line's code for HTML and returns a single space instead of an empty string.
		String code = StringEscapeUtils.escapeHtml(codeLine.getCode());
		return org.apache.commons.lang3.StringUtils.isEmpty(code) ? " " : code;
	}

	public boolean hasMergeBase() {
		return hasMergeBase;
	}

	protected void setHasMergeBase(boolean hasMergeBase) {
		this.hasMergeBase = hasMergeBase;
	}

	/**
	 * @return base commit of the comparison.
	 */
	protected AnyObjectId getBaseCommit() {
		return compareActionRequestHandler.getBaseCommit();
	}

	/**
	 * @return compare mode (for BrowseLocationData)
	 */
	protected abstract String getCompareMode();

	/**
	 * @return list of compare modes using for tabs in compare action.
	 */
	public List<CompareMode> getCompareModes() throws IndexException, IOException {
		// Builds four tabs: summary, commits, diff and issues. Only commits and issues carry a
		// badge, and each call recomputes getCommitCount and getIssuesCount. The issue count can
		// throw IndexException or IOException.
		return Arrays.asList(new CompareMode[] {
				new CompareMode(GitViewerTab.COMPARE_SUMMARY.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.summary"), null),
				new CompareMode(GitViewerTab.COMPARE_COMMITS.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.commits"), Integer.toString(getCommitCount()), "gp-compare-commit-count-badge"),
				new CompareMode(GitViewerTab.COMPARE_DIFF.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.diff"), null),
				new CompareMode(GitViewerTab.COMPARE_ISSUES.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.issues"), Long.toString( getIssuesCount()), "gp-compare-issues-count-badge")
		});
	}

	@HtmlSafe
	public String getCompareModesJson() {
		ObjectMapper objectMapper = new ObjectMapperWithEscapes();

		try {
			// Any failure, including those thrown by getCompareModes, is logged and turned into a
			// null result.
			return objectMapper.writeValueAsString(getCompareModes());
		} catch (Exception e) {
			log.error("Can't serialize compareModes to Json. ", e);
			return null;
		}
	}
}
