/*
 * A commit processor that moves a Jira issue's "updated" date forward to the time of a commit that
 * mentions it. initProcessor reads the global touch-last-updated setting once and stores it.
 * processLogEntry is then called for each commit and relies on that stored flag. If initProcessor
 * has not run, the flag stays false and processLogEntry does nothing. The update is made as the
 * commit author's Jira user, found by email, or as the system admin when no user matches.
 */
package com.alnodex.jira.git.services.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.CommitProcessor;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;

import java.sql.Timestamp;
import java.util.Locale;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateIssueService implements CommitProcessor {

	private static final Logger log = LoggerFactory.getLogger(UpdateIssueService.class);

	private final IssueManager issueManager;
	private final GitPluginPermissionManager permissionManager;
	private final GlobalSettingsManager globalSettingsManager;
	private final GitJiraUsersUtil gitJiraUsersUtil;

	/**
	 * Set by initProcessor. A null setting counts as false.
	 */
	private boolean touchIssueLastUpdatedDate = false;

	public UpdateIssueService(IssueManager issueManager, GitPluginPermissionManager permissionManager,
				GlobalSettingsManager globalSettingsManager, GitJiraUsersUtil gitJiraUsersUtil) {
		this.issueManager = issueManager;
		this.permissionManager = permissionManager;
		this.globalSettingsManager = globalSettingsManager;
		this.gitJiraUsersUtil = gitJiraUsersUtil;
	}

	@Override
	public void initProcessor(SingleGitManager singleGitManager) {
		touchIssueLastUpdatedDate = Boolean.TRUE.equals(globalSettingsManager.getTouchIssueLastUpdatedDate());
	}

	@Override
	public void processLogEntry(RevCommit logEntry, String branchName, SingleGitManager singleGitManager, long currentTime, CommitProperties properties, String[] issueKeys, String[] projectIds) {
		// Commits without issue keys and commits seen during initial indexing are skipped, as is
		// every commit while the setting is off.
		if (!properties.issueCommit || properties.initialIndex || ! touchIssueLastUpdatedDate) {
			return;
		}

		ApplicationUser user = gitJiraUsersUtil.getUserByEmail(logEntry.getAuthorIdent().getEmailAddress());
		user = user == null ? permissionManager.getSystemAdmin() : user;

		try {
			// The issue keys are parsed again from the commit message, shortened by
			// getLimitedMessage. The issueKeys parameter is not used.
			for (String key : JiraUtilsImpl.getIssueKeys(JGitUtils.getLimitedMessage(logEntry))) {

				MutableIssue editIssue = issueManager.getIssueObject(key);
				if (editIssue != null) {
					// JGit gives the commit time in seconds, so it is scaled to milliseconds: 90
					// becomes 90000.
					Timestamp commitTime = new Timestamp(logEntry.getCommitTime() * 1000L);
					Timestamp updateDate = editIssue.getUpdated();
					// The date only ever moves forward. A commit older than the issue's last
					// update leaves the issue unchanged.
					if (commitTime.after(updateDate)) {
						editIssue.setUpdated(commitTime);
						editIssue.store();
						// Fires an ISSUE_UPDATED event; the false argument means no notification
						// mail is sent.
						issueManager.updateIssue(user, editIssue, EventDispatchOption.ISSUE_UPDATED, false );
					}
				}
			}
		} catch (Throwable e) {
			// The try wraps the whole loop, so a failure on one key also skips the remaining keys
			// of this commit. It is logged only at debug level, and indexing goes on with the next
			// commit.
			log.debug("Error while update issue", e);
		}
	}

	@Override
	public void runFinalTaskForRepository(SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager,
			ReindexProgressMonitor reindexProgressMonitor, Locale locale) {
		// Currently nothing to do here
	}
}
