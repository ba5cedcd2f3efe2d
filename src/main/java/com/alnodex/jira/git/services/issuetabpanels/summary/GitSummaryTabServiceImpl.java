/*
 * Turns an issue's indexed revisions into a GitSummaryAction by choosing which repository and
 * branches the summary opens on. It first narrows the revisions to the active, non-disabled
 * repositories they touch, and then, only when the repository browser is enabled, to those with
 * the git viewer on. A RepositoryIdResolver tries an open pull request, the revisions, the user's
 * current repository, their favourites and finally any allowed repository, keeping the first hit.
 * It then fills in the base and compare branches. The injected managers go straight into the
 * action together with the chosen values.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.PullRequestData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitSummaryTabServiceImpl implements GitSummaryTabService {

    private static final Logger log = LoggerFactory.getLogger(GitSummaryTabServiceImpl.class.getName());

    protected final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final BuildProperties buildProperties;
    private final UserRepoHistoryManager userRepoHistoryManager;
    private final FavouritesRepoManager favouritesRepoManager;
    private final UserPatsManager userPatsManager;
    private final RepositoryWatchManager repositoryWatchManager;
    private final GitKrakenUtils gitKrakenUtils;
    private final I18nHelper i18nHelper;
    private final IssueService issueService;
    private final ReviewManager reviewManager;
    private final UserFrontendSettingsManager userFrontendSettingsManager;
    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer templateRenderer;
    private final SoyTemplateRenderer soyRenderer;
    private final DateTimeFormatter dateTimeFormatter;

    public GitSummaryTabServiceImpl(
        MultipleGitRepositoryManager multipleGitRepositoryManager,
        GitPluginPermissionManager gitPluginPermissionManager,
        GitRepositoryPermissionManager gitRepositoryPermissionManager,
        GlobalSettingsManager globalSettingsManager,
        GitJiraUsersUtil gitJiraUsersUtil,
        BuildProperties buildProperties,
        UserRepoHistoryManager userRepoHistoryManager,
        FavouritesRepoManager favouritesRepoManager,
        UserPatsManager userPatsManager,
        RepositoryWatchManager repositoryWatchManager,
        GitKrakenUtils gitKrakenUtils,
        I18nHelper i18nHelper,
        IssueService issueService,
        ReviewManager reviewManager,
        UserFrontendSettingsManager userFrontendSettingsManager,
        ApplicationProperties applicationProperties,
        TemplateRenderer templateRenderer,
        SoyTemplateRenderer soyRenderer,
        DateTimeFormatter dateTimeFormatter
    ) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.buildProperties = buildProperties;
        this.userRepoHistoryManager = userRepoHistoryManager;
        this.favouritesRepoManager = favouritesRepoManager;
        this.userPatsManager = userPatsManager;
        this.repositoryWatchManager = repositoryWatchManager;
        this.gitKrakenUtils = gitKrakenUtils;
        this.i18nHelper = i18nHelper;
        this.issueService = issueService;
        this.reviewManager = reviewManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
        this.applicationProperties = applicationProperties;
        this.templateRenderer = templateRenderer;
        this.soyRenderer = soyRenderer;
        this.dateTimeFormatter = dateTimeFormatter;
    }

    /**
     * Picks the repository and branches for the summary, trying each source in turn
     * until one of them yields a repository.
     */
    private class RepositoryIdResolver {

        private final Issue issue;
        private final ApplicationUser user;
        /**
         * Candidate repositories for the summary. When the repository browser is off this set is
         * empty. Every lookup step except orGetCurrentRepo then returns at once, and that step
         * fails its contains check, so nothing is chosen.
         */
        private final Set<Integer> allowedRepositoriesIds;

        /**
         * Stays null until a lookup step picks a repository. Each later step returns early once it
         * is set, so the first source that succeeds wins.
         */
        private Integer repoId;
        private String compareBranch;
        private String baseBranch;
        /**
         * True when the compare branch came from a pull request or from a search match. It is
         * passed on to the action as hasCompareBranchMatch.
         */
        private boolean guessedBranch;

        RepositoryIdResolver(
            Issue issue,
            ApplicationUser currentUser,
            Set<Integer> allowedRepositoriesIds
        ) {
            this.issue = issue;
            this.user = currentUser;
            this.allowedRepositoriesIds = allowedRepositoriesIds;
        }

        public Integer getRepoId() {
            return repoId;
        }

        public String getCompareBranch() {
            return compareBranch;
        }

        public String getBaseBranch() {
            return baseBranch;
        }

        /**
         * Uses the issue's open pull request only if that request's repository is in the allowed
         * set. compareBranch takes the request's to-ref and baseBranch its from-ref. Errors are
         * logged and resolution goes on with the next step.
         */
        RepositoryIdResolver getFromPullRequest() {
            if (repoId != null || allowedRepositoriesIds.isEmpty()) {
                return this;
            }
            try {
                PullRequestData pullRequest = reviewManager.getOpenRequestForIssue(issue.getId());
                if (pullRequest != null && allowedRepositoriesIds.contains(pullRequest.getRepoId())) {
                    this.repoId = pullRequest.getRepoId();
                    this.compareBranch = pullRequest.getToRef();
                    this.guessedBranch = true;
                    this.baseBranch = pullRequest.getFromRef();
                }
            } catch (Exception e) {
                log.error(
                    "Unable to get repository via code review data from issue: {}, user: {}",
                    issue.getKey(),
                    user.getUsername(),
                    e
                );
            }
            return this;
        }

        /**
         * Runs a searcher keyed by the issue over the log entries, limited to the allowed
         * repositories. Its repository id, branch name and match flag replace the fields. If it
         * reports no repository, the later steps still run.
         */
        RepositoryIdResolver orGetFromLogEntries(List<RevisionInfoNoCommit> logEntries) {
            if (repoId != null || allowedRepositoriesIds.isEmpty()) {
                return this;
            }

            MatchBranchSearcher searcher = new MatchBranchSearcher(issue.getKey())
                .setIncludedRepos(allowedRepositoriesIds)
                .loop(logEntries);

            this.repoId = searcher.getRepoId();
            this.compareBranch = searcher.getBranchName();
            this.guessedBranch = searcher.hasMatch();
            return this;
        }

        /**
         * Takes the user's current repository from their repository history. This step has no
         * empty-set shortcut, but contains on an empty set is false, so it still selects nothing
         * in that case.
         */
        RepositoryIdResolver orGetCurrentRepo() {
            if (repoId != null) {
                return this;
            }

            final SingleGitManager gitManager = userRepoHistoryManager.getCurrentRepo(user);
            if (gitManager == null || !allowedRepositoriesIds.contains(gitManager.getId())) {
                return this;
            }

            this.repoId = gitManager.getId();
            return this;
        }

        /**
         * Intersects the user's favourite ids with the allowed ids. When several match, the one
         * taken is the first in the copied HashSet's iteration order, not the order of the
         * favourites.
         */
        RepositoryIdResolver orGetFromFavouriteRepos() {
            if (repoId != null || allowedRepositoriesIds.isEmpty()) {
                return this;
            }

            final Collection<Integer> repositoriesIds = Sets.intersection(
                new HashSet<>(favouritesRepoManager.getFavouriteRepositoriesIds(user)),
                allowedRepositoriesIds
            );
            if (!repositoriesIds.isEmpty()) {
                this.repoId = repositoriesIds.iterator().next();
            }
            return this;
        }

        /**
         * Last resort: takes the first id the allowed set's iterator gives. With several
         * candidates, the pick follows set iteration order rather than any ranking.
         */
        RepositoryIdResolver orGetAnyAllowed() {
            if (repoId != null || allowedRepositoriesIds.isEmpty()) {
                return this;
            }

            this.repoId = allowedRepositoriesIds.iterator().next();
            return this;
        }

        /**
         * With no repository chosen, it leaves every field as the steps set it. Otherwise the base
         * branch keeps a pull request's from-ref or falls back to the repository's non-empty main
         * branch. A compare branch that is still missing is searched for in that repository using
         * the issue key.
         */
        private void resolveBaseAndCompareBranch() {
            if (repoId == null) {
                return;
            }
            final SingleGitManager gitManager = multipleGitRepositoryManager.getSingleGitManager(repoId);
            this.baseBranch = this.baseBranch != null ? this.baseBranch : gitManager.getNonEmptyMainBranch();

            if (this.compareBranch == null) {
                MatchBranchSearcher searcher = new MatchBranchSearcher(issue.getKey()).loop(gitManager);
                this.compareBranch = searcher.getBranchName();
                this.guessedBranch = searcher.hasMatch();
            }
        }

        private boolean hasMatch() {
            return guessedBranch;
        }
    }

    @Override
    public GitSummaryAction createSummaryAction(
        Issue issue,
        ApplicationUser currentUser,
        List<RevisionInfoNoCommit> logEntries,
        IssueTabPanelModuleDescriptor descriptor
    ) {
        // active repositories that have commits for the issue
        List<SingleGitManager> repositories = getRollUpAccessedRepositoriesForUser(logEntries);

        // Repository descriptions for the front end cover every accessed repository, including
        // ones the git-viewer filter below leaves out.
        List<Repository> repositoriesInfo = repositories.stream()
            .map(Repository.toRepositoryTransformer(multipleGitRepositoryManager))
            .collect(Collectors.toList());

        // A null browser setting counts as disabled. Example: repositories 3 and 7 are accessed
        // and the viewer is on only for 7. With the browser enabled the allowed set is {7}. With
        // it disabled the set is empty, so repoId and both branches stay null and hasMatch is
        // false.
        final Set<Integer> allowedRepositoriesIds = Boolean.TRUE.equals(globalSettingsManager.getEnabledRepoBrowser()) ?
            repositories.stream().filter(GitManager::isGitViewerEnabled).map(GitManager::getId).collect(Collectors.toSet()) :
            Collections.emptySet();

        RepositoryIdResolver repositoryIdResolver =
            new RepositoryIdResolver(issue, currentUser, allowedRepositoriesIds)
                .getFromPullRequest()
                .orGetFromLogEntries(logEntries)
                .orGetCurrentRepo()
                .orGetFromFavouriteRepos()
                .orGetAnyAllowed();
        // Must run after the chain, because it needs the final repoId and keeps any branches a
        // step has already set.
        repositoryIdResolver.resolveBaseAndCompareBranch();

        Integer repoId = repositoryIdResolver.getRepoId();
        String baseBranch = repositoryIdResolver.getBaseBranch();
        String compareBranch = repositoryIdResolver.getCompareBranch();
        boolean hasCompareBranchMatch = repositoryIdResolver.hasMatch();

        return new GitSummaryAction(
            descriptor,
            issue,
            currentUser,
            buildProperties,
            multipleGitRepositoryManager,
            gitPluginPermissionManager,
            gitRepositoryPermissionManager,
            userRepoHistoryManager,
            gitJiraUsersUtil,
            favouritesRepoManager,
            userPatsManager,
            repositoryWatchManager,
            gitKrakenUtils,
            i18nHelper,
            issueService,
            reviewManager,
            userFrontendSettingsManager,
            applicationProperties,
            templateRenderer,
            soyRenderer,
            dateTimeFormatter,
            repoId,
            compareBranch,
            baseBranch,
            repositoriesInfo,
            hasCompareBranchMatch
        );
    }

    /**
     * Collects the distinct repository ids in the revisions and keeps those whose manager exists,
     * is active and is not disabled; a null disabled flag counts as enabled. Example: entries in
     * repositories 3, 3 and 9, with 9 inactive, give [manager 3]. The result follows the id set's
     * order, not the order of the revisions.
     */
    private List<SingleGitManager> getRollUpAccessedRepositoriesForUser(List<RevisionInfoNoCommit> logEntries) {
        Set<Integer> repositoriesIdsHavingCommits = logEntries.stream()
            .map(RevisionInfoNoCommit.GET_ID)
            .collect(Collectors.toSet());
        List<SingleGitManager> repositoriesInfo = new LinkedList<SingleGitManager>();
        for (Integer repoId : repositoriesIdsHavingCommits) {
            SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
            if (repository != null && repository.isActive() && !Boolean.TRUE.equals(repository.isDisabled())) {
                repositoriesInfo.add(repository);
            }
        }
        return repositoriesInfo;
    }

}
