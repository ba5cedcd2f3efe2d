/*
 * Serves the issue web panel under "/issuegitdetails": branch info for one repository, branches
 * for an issue, tags, and merge requests. Each endpoint checks its parameters and then delegates
 * to IssueGitDetailsService. Permission checking in this class happens only in getBranchInfo,
 * where the check also returns the repository's manager; the other endpoints pass to the service
 * after their parameter checks.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import com.atlassian.jira.issue.index.IndexException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.issuewebpanel.IssueGitDetailsService;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

@Path("/issuegitdetails")
public class IssueGitDetailsResource {
	
    private final IssueGitDetailsService issueGitDetailsService;
    private final GitPluginPermissionManager gitPluginPermissionManager;

    public IssueGitDetailsResource(IssueGitDetailsService issueGitDetailsService, GitPluginPermissionManager gitPluginPermissionManager) {
        this.issueGitDetailsService = issueGitDetailsService;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
    }

    @Path("/{repoId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public BranchInfo getBranchInfo(@PathParam("repoId") int repoId,
                                                    @QueryParam("branch") String branch)
    {
        // The repository lookup and read check run before the branch parameter is validated, so
        // their outcome comes first.
        SingleGitManager singleGitManager = gitPluginPermissionManager.checkReadPermissions(repoId);

        // isEmpty, unlike the isBlank checks elsewhere, lets a whitespace-only branch name
        // through.
        if(StringUtils.isEmpty(branch)) {
            throw new MissingRequiredParameterException("branch");
        }

        return issueGitDetailsService.getBranchInfo(singleGitManager, branch);
    }
    
    @Path("/issue/{issueKey}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public IssueWebPanelInfo getBranches(@PathParam("issueKey") String issueKey) throws IndexException, IOException {
    	// The issue key goes to the service without any check here.
    	return issueGitDetailsService.getBranches(issueKey);
    }

    @Path("/issue/{issueKey}/tag")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TagsInfo getTags(@PathParam("issueKey") String issueKey,
            @QueryParam("tagsPerRepository") Integer tagsPerRepository) throws IOException, IndexException {
        //check that tagsPerRepository is set
        if (null == tagsPerRepository) {
            throw new MissingRequiredParameterException("tagsPerRepository");
        }
        // Check tagsPerRepository is a valid value
        if (tagsPerRepository < 0) {
            throw new WrongParameterValueException("git.error.wrong-parameter-value.tags-per-repository");
        }
        //Check that issueKey is not empty
        if (StringUtils.isBlank(issueKey)) {
            throw new MissingRequiredParameterException("issueKey");
        }

        // Zero passes the checks and only negatives are rejected. Because tagsPerRepository is
        // checked before the key, a request missing both reports tagsPerRepository.
        return issueGitDetailsService.getTags(issueKey, tagsPerRepository);
    }

    @Path("/issue/{issueKey}/pullRequest")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public MergeRequestsInfo getMergeRequests(@PathParam("issueKey") String issueKey,
             @QueryParam("showHidden") Set<IntegrationType.MergeRequestGroupingKey> showHidden) throws IndexException, IOException {
        if (StringUtils.isBlank(issueKey)) {
            throw new MissingRequiredParameterException("issueKey");
        }

        // Starts with every grouping key hidden and un-hides the requested ones. A null or empty
        // showHidden hides all groups, and naming one key leaves every other key hidden.
        Set<IntegrationType.MergeRequestGroupingKey> hideGroups = EnumSet.allOf(IntegrationType.MergeRequestGroupingKey.class);
        if (showHidden != null) {
            hideGroups.removeAll(showHidden);
        }

        List<MergeRequest> mergeRequests = issueGitDetailsService.getMergeRequests(issueKey);
        Map<IntegrationType.MergeRequestGroupingKey, Boolean> hasHiddenItems = issueGitDetailsService.filterMergeRequests(mergeRequests, hideGroups);
        // The second argument is the negation of isMergeRequestsMigrated. The map records, per
        // group, whether items were hidden.
        return new MergeRequestsInfo(mergeRequests, !issueGitDetailsService.isMergeRequestsMigrated(), hasHiddenItems);
    }
    
}
