/*
 * Declares storage of one serialized TotalInfo per pull request id and revision, its lookup, and
 * deletion of all entries of a pull request, on top of the shared IndexManager contract.
 */
package com.alnodex.jira.git.services.indexer.bbbpullrequests;

import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.jira.git.services.indexer.revisions.IndexManager;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.TotalInfo;

import java.io.IOException;

public interface PullRequestInfoIndexManager extends IndexManager {
	void setPullRequestInfo(int pullRequestId, String commitId, TotalInfo info) throws IOException, IndexException;
	
	TotalInfo getTotalInfoByIdAndRevision(int pullRequestId, String commitId) throws IOException;

	void removePullRequestInfo(int pullRequestId) throws IOException;
	
	/**
	 * Index directory name that the implementation hands to its base class.
	 */
	public static final String PULLREQUEST_INDEX_DIRECTORY = "jira-git-pullrequestinfos";
	
}
