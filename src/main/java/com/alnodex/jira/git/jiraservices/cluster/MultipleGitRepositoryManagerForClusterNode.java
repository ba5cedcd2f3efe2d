/*
 * Contract for a registry of Git managers keyed by repository id, letting callers load, reload,
 * remove or look up a manager as a general, single or aggregated kind.
 */
package com.alnodex.jira.git.jiraservices.cluster;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

public interface MultipleGitRepositoryManagerForClusterNode {

	public void removeGitManager(int rid);

	public GitManager loadGitManager(int rid);
	public void reloadGitManager(int rid, boolean isDeleted);
	public GitManager getGitManager(int rid);
	public SingleGitManager getSingleGitManager(int rid);
	public AggregatedGitManager getAggregatedGitManager(int rid);
	
}
