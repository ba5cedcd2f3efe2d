/*
 * Declares the operations the plugin offers on Git repositories and integrations: creating,
 * updating and deleting them, starting and polling reindexing, and reading or changing the
 * commits, branches, tags and pull requests tied to an issue key. Every method can throw
 * GIJException, and the ones that read repository data or the issue index also declare
 * IOException, IndexException or GitAPIException.
 */
package com.alnodex.jira.git.services;

import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.jira.git.exceptions.GIJException;
import com.alnodex.jira.git.rest.integration.IntegrationRequest;
import com.alnodex.jira.git.rest.publicmodels.Commit;
import com.alnodex.jira.git.rest.publicmodels.IndexStatusResponse;
import com.alnodex.jira.git.rest.publicmodels.IssuesAssociationRequest;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.rest.publicmodels.Tag;
import com.alnodex.jira.git.services.scriptrunner.models.Branch;
import com.alnodex.jira.git.services.scriptrunner.models.PullRequest;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.api.errors.GitAPIException;

public interface GIJFacade {

	//
	// Repository
	//

    public Collection<Repository> getRepositories() throws GIJException;
    /**
     * Overload that takes a project key string to narrow the repositories returned.
     */
    public Collection<Repository> getRepositories(String projectKey) throws GIJException;
    /**
     * Spells out the same Repository type that is imported above, so the input and the result
     * share one model.
     */
    public Repository createRepository(com.alnodex.jira.git.rest.publicmodels.Repository newRepository) throws IOException, GitAPIException, GIJException;
    public Repository updateRepository(com.alnodex.jira.git.rest.publicmodels.Repository repository) throws GIJException;
    public boolean deleteRepository(Integer repoId, boolean deleteFiles) throws GIJException;
    /**
     * Returns a String, and getReindexStatus takes a String task id; ReindexResourceV2 uses the
     * same pairing between startReindex and its status lookup.
     */
    public String doReindex(Integer repoId) throws GIJException;
    public IndexStatusResponse getReindexStatus(String taskId) throws GIJException;
    /**
     * Returns a boolean instead of a task id, so there is nothing to poll.
     */
    public boolean doReindexSynchronized(Integer repoId) throws GIJException;
    public Collection<Commit> getCommitsForIssue(String issueKey) throws IOException, GIJException;
    /**
     * showFiles is a boxed Boolean, so callers can pass null.
     */
    public Collection<Commit> getCommitsForIssue(String issueKey, Boolean showFiles) throws IOException, GIJException;
    public Collection<String> getCommitIssues(Integer repoId, String commitId) throws IOException, IndexException, GIJException;
    /**
     * Changes which issues a single revision in the given source repository is linked to, as
     * described by the request.
     */
    public void updateCommitIssueChanges(Integer sourceRepositoryId, String revision,	IssuesAssociationRequest request) throws IOException, GIJException;
    public Collection<Branch> getBranchesForIssue(String issueKey) throws IOException, IndexException, GIJException;
    /**
     * Primitive boolean flag; the one-argument overload leaves the choice to the implementation.
     */
    public Collection<Branch> getBranchesForIssue(String issueKey, boolean forceAheadBehindCalculation) throws IOException, IndexException, GIJException;
    public Branch createBranch(Integer repoId, String branchName, String baseBranchOrTag) throws GIJException;
    public void deleteBranch(Integer repoId, String branchName) throws GIJException;
    public Collection<Tag> getTagsForIssue(String issueKey) throws IOException, IndexException, GIJException;
    /**
     * Takes an issue key as well as the source and target branches and the title.
     */
    public PullRequest createPullRequest(Integer repoId, String sourceBranch, String targetBranch, String title, String issueKey) throws GIJException;
    public Collection<PullRequest> getPullRequestsForIssue(String issueKey) throws IOException, IndexException, GIJException;

    //
	// Integration
	//

    public Collection<Repository> getIntegrations() throws GIJException;
    public Repository getIntegration(Integer integrationId) throws GIJException;
    public Repository createIntegration(IntegrationRequest source) throws GIJException;
    public Repository updateIntegration(Integer integrationId, IntegrationRequest source) throws GIJException;
    /**
     * Mirrors deleteRepository, with the same deleteFiles flag and boolean result.
     */
    public boolean deleteIntegration(Integer integrationId, boolean deleteFiles) throws GIJException;

}
