/*
 * Package-private static helpers used by the automation triggers. They resolve issue keys into
 * visible issues that fall within the rule's and repository's projects, map issue keys to project
 * ids, and build the Repository, Branch and PullRequest models. Links in those models come from
 * GitManager's link renderer and UrlManager. The private constructor means the class only serves
 * these static calls.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.automation.model.Branch;
import com.alnodex.jira.git.services.automation.model.PullRequest;
import com.alnodex.jira.git.services.automation.model.Repository;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.utils.UrlManager;
import com.codebarrel.automation.api.config.ProjectAssociationBean;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class TriggersHelper {

	private TriggersHelper() {}

	/**
	 * Each key is looked up as the logged-in user, and lookups whose result is not valid are
	 * dropped. The remaining issues are then narrowed by two independent filters: the repository's
	 * mapped projects (skipped when null) and the rule's project scope (skipped when null or
	 * empty).
	 */
	static List<Issue> validateIssues(Set<String> issueKeys, RuleContext ruleContext, JiraAuthenticationContext authenticationContext, IssueService issueService,
                                              Set<Long> mappedProjectIds) {
        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
        List<ProjectAssociationBean> projects = ruleContext.getRuleConfigBean().getProjects();

        Stream<MutableIssue> issueStream = issueKeys.
                stream().
                map(issueKey -> issueService.getIssue(loggedInUser, issueKey)).
                filter(ServiceResultImpl::isValid).
                map(IssueService.IssueValidationResult::getIssue);

        if (mappedProjectIds != null) {
            issueStream = issueStream.filter(issue -> mappedProjectIds.contains(issue.getProjectId()));
        }

        if (projects != null && !projects.isEmpty()) {
            Set<String> projectIds = projects.stream().
                    map(ProjectAssociationBean::getProjectId).
                    collect(Collectors.toSet());

            // Rule project ids are strings, so each issue's numeric project id is compared through
            // toString.
            issueStream = issueStream.filter(issue -> projectIds.contains(issue.getProjectId().toString()));
        }

        // The stream is lazy, so issue lookups and filtering all happen during this collect.
        return issueStream.collect(Collectors.toList());
    }

    static PullRequest makePullRequest(PullRequest pullRequestWithGaps,
                               Branch destinationBranch,
                               Branch sourceBranch,
							   @Nonnull GitManager gitManager) {
        // Copies every field of the deserialized pull request unchanged except the URL, which
        // falls back to the renderer's merge request link when blank.
        return new PullRequest(
                pullRequestWithGaps.getId(),
                pullRequestWithGaps.getTitle(),
                pullRequestWithGaps.getDescription(),
                pullRequestWithGaps.getState(),
                pullRequestWithGaps.getCreationTime(),
                pullRequestWithGaps.getLastUpdateTime(),
                StringUtils.isNotBlank(pullRequestWithGaps.getUrl())
                        ? pullRequestWithGaps.getUrl()
                        : gitManager.getLinkRenderer().getMergeRequestLinkHtml(pullRequestWithGaps.getId()), // fallback to legacy calculate
                destinationBranch,
                sourceBranch
                );
    }

    // inRepoUrl is allowed to be null!
    static Repository makeRepository(@Nonnull GitManager gitManager,
                             @Nullable String inRepoUrl) {
        // Blank covers null, empty and whitespace-only URLs, all of which fall back to the main
        // branch link.
        String repoUrl = StringUtils.isBlank(inRepoUrl)
                ? gitManager.getLinkRenderer().getBranchLinkHtml(gitManager.getMainBranch())  // fallback to legacy calculate
                : inRepoUrl;
        return new Repository(
                gitManager.getId(),
                gitManager.getDisplayName(),
                repoUrl);
    }

    static Branch makeBranch(@Nonnull String branchName,
                      Repository repository,
                      @Nonnull UrlManager urlManager,
					  @Nonnull GitManager gitManager,
					  RuleContext ruleContext) {
        // If encoding fails, branchUrl stays null, an audit message is added, and the Branch is
        // still returned.
        String branchUrl = null;
        try {
            // stripToEmpty turns null into an empty string and trims whitespace. URLEncoder then
            // escapes the name, so "feature/a b" becomes "feature%2Fa+b".
            String encodedBranchName = URLEncoder.encode(
                    StringUtils.stripToEmpty(branchName), "UTF8");

            branchUrl = urlManager.getGitViewerBrowseLink()
                    + "?branchName=" + encodedBranchName
                    + "&repoId=" + gitManager.getId();
        } catch (UnsupportedEncodingException e) {
            // It should not happen
            ruleContext.getAuditLog().addMessage("com.codebarrel.bbb.gp.configuration.automation.trigger.warning.unsupported-encoding", branchName);
        }

        // The external link is built from the raw branch name, not from the trimmed and encoded
        // one.
        String branchExternalUrl = gitManager.getLinkRenderer().getBranchLinkHtml(branchName);

        return new Branch(
                repository,
                branchName,
                branchUrl,
                branchExternalUrl);
    }

    static Set<String> collectProjectIds(Set<String> issueKeys, ProjectManager projectManager) {
		// Keys are reduced to project keys, then looked up ignoring case. For example, "ABC-1",
		// "abc-2" and "NOPE-3" give "ABC" and "abc", which survive distinct but resolve to one
		// project, and "NOPE", which finds no project and is filtered out. The set then holds a
		// single id.
		return issueKeys.stream()
                .map(issueKey -> IssueKey.from(issueKey).getProjectKey())
                .distinct()
                .map(projectManager::getProjectObjByKeyIgnoreCase)
                .filter(Objects::nonNull)
                .map(Project::getId)
                .map(Object::toString)
                .collect(Collectors.toSet());
	}
}
