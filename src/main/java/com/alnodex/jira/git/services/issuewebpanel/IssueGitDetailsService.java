/*
 * Declares the service behind the issue git panel. It reads an issue's branches, tags and merge
 * requests by issue key, builds branch details for a single repository manager, and maps merge
 * request grouping keys to flags given a set of groups to hide. The lookups by issue key may throw
 * IndexException and IOException, which callers must handle. The per-repository branch methods
 * declare no checked exceptions.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.jira.git.rest.issuewebpanel.BranchInfo;
import com.alnodex.jira.git.rest.issuewebpanel.IssueWebPanelInfo;
import com.alnodex.jira.git.rest.issuewebpanel.TagsInfo;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.scriptrunner.models.Branch;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IssueGitDetailsService {

    IssueWebPanelInfo getBranches(String issueKey) throws IndexException, IOException;

    List<Branch> getBranchesForScriptRunner(String issueKey) throws IndexException, IOException;

    BranchInfo getBranchInfo(SingleGitManager repositoryManager, String branchName);

    BranchInfo duplicateBranchInfo(SingleGitManager repositoryManager, String branchName, String duplicateBranchName);

    TagsInfo getTags(String issueKey, Integer tagsPerRepository) throws IndexException, IOException;

    List<MergeRequest> getMergeRequests(String issueKey) throws IndexException, IOException;

    Map<IntegrationType.MergeRequestGroupingKey, Boolean> filterMergeRequests(List<MergeRequest> mergeRequests, Set<IntegrationType.MergeRequestGroupingKey> hideGroups);

    boolean isMergeRequestsMigrated();
}
