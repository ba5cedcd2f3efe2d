/*
 * Builds the Git details shown for a Jira issue: the branches, merge requests and tags tied to the
 * issue, plus per-branch ahead/behind counts. Every public lookup first checks that the current
 * user can read the issue, then resolves all keys the issue has had. It queries the revision index
 * for commits carrying those keys and groups the results by repository id. Branch lists are
 * widened with indexed branch names that contain the issue key. Branch and tag results are kept in
 * a shared RepoIssueGitDetailsCache keyed by repository id and the repository's update id.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.I18nBean;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.repository.RepoDoesNotHaveMasterException;
import com.alnodex.jira.git.rest.issuewebpanel.BranchInfo;
import com.alnodex.jira.git.rest.issuewebpanel.BranchInfoBase;
import com.alnodex.jira.git.rest.issuewebpanel.IssueWebPanelInfo;
import com.alnodex.jira.git.rest.issuewebpanel.RepositoryInfo;
import com.alnodex.jira.git.rest.issuewebpanel.TagInfo;
import com.alnodex.jira.git.rest.issuewebpanel.TagsInfo;
import com.alnodex.jira.git.rest.issuewebpanel.TagsInfoInternal;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.issue.IssueManagerWrapper;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.scriptrunner.models.Branch;
import com.alnodex.jira.git.services.tags.GitTag;
import com.alnodex.jira.git.services.tags.TagsManager;
import com.alnodex.jira.git.services.tags.TagsTopology;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueGitDetailsServiceImpl implements IssueGitDetailsService {
    private static final Logger log = LoggerFactory.getLogger(IssueGitDetailsServiceImpl.class);
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final GitKrakenUtils gitKrakenUtils;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginIndexManager indexManager;
    private final TagsManager tagsManager;
    private final ReindexQueueManager reindexQueueManager;
    private final IssueManager issueManager;
    private final TimeZoneManager timeZoneManager;

    /**
     * Shared cache of computed branch and tag results; every read and write passes the
     * repository's current getRepoUpdateId(), so results are stored and looked up per update id.
     */
    private final RepoIssueGitDetailsCache repoIssueGitDetailsCache;
    private final MergeRequestIndexManager mergeRequestIndexManager;
    /**
     * Property set built in the constructor under the "jira.plugins.git" key; only
     * isMergeRequestsMigrated reads it.
     */
    private final PropertySet pluginProperties;

    /**
     * Accepts branch names in which the issue key stands as a whole token, meaning the characters
     * right before and right after it, if any, are not ASCII letters or digits.
     */
    static class FilterSimilarNames implements Predicate<String> {
        private final Pattern pattern;
        private final String issueKey;

        public FilterSimilarNames(String issueKey) {
            // For key ABC-12, "feature/ABC-12-login" and "ABC-12" match, while "ABC-123" (digit
            // after the key) and "XABC-12" (letter before it) do not; Pattern.quote keeps the
            // key's characters literal.
            pattern = Pattern.compile("(.*[^a-zA-Z0-9])?" + Pattern.quote(issueKey) + "([^a-zA-Z0-9].*)?");
            this.issueKey = issueKey;
        }

        @Override
        public boolean test(String branch) {
            // The plain contains check is a cheap prefilter, so the regex only runs on names that
            // hold the key somewhere.
            return branch.contains(issueKey) && pattern.matcher(branch).matches();
        }
    }


    public IssueGitDetailsServiceImpl(
            GitPluginPermissionManager gitPluginPermissionManager,
            GitRepositoryPermissionManager gitRepositoryPermissionManager,
            GlobalSettingsManager globalSettingsManager,
            GitKrakenUtils gitKrakenUtils,
            MultipleGitRepositoryManager multipleGitRepositoryManager,
            GitPluginIndexManager indexManager,
            TagsManager tagsManager,
            ReindexQueueManager reindexQueueManager,
            IssueManager issueManager,
            TimeZoneManager timeZoneManager,
            MergeRequestIndexManager mergeRequestIndexManager,
            JiraPropertySetFactory jiraPropertySetFactory,
            RepoIssueGitDetailsCache repoIssueGitDetailsCache) {

        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.gitKrakenUtils = gitKrakenUtils;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.indexManager = indexManager;
        this.tagsManager = tagsManager;
        this.reindexQueueManager = reindexQueueManager;
        this.issueManager = issueManager;
        this.timeZoneManager = timeZoneManager;
        this.mergeRequestIndexManager = mergeRequestIndexManager;
        // Caching default property set read later by isMergeRequestsMigrated.
        this.pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git");
        this.repoIssueGitDetailsCache = repoIssueGitDetailsCache;
    }

    @VisibleForTesting
    RepoIssueGitDetailsCache getGlobalIssueGitDetailsCache() {
        return repoIssueGitDetailsCache;
    }

    @Override
    public BranchInfo getBranchInfo(SingleGitManager repository, String branch) {
        // Cache hit returns at once; a miss computes through _getBranchInfo and stores the result
        // under the same id, update id and branch.
        BranchInfo res = repoIssueGitDetailsCache.getBranchInfo(repository.getId(),
                repository.getRepoUpdateId(),
                branch);
        if (res == null) {
            res = _getBranchInfo(repository, branch);
            repoIssueGitDetailsCache.putBranchInfo(repository.getId(),
                    repository.getRepoUpdateId(),
                    branch,
                    res);
        }
        return res;
    }

    private BranchInfo _getBranchInfo(SingleGitManager repository, String branch) {
        // The main branch tip is needed as the reference for both ahead and behind counts.
        final String mainBranch = repository.getNonEmptyMainBranch();
        final RevCommit master = repository.getLogEntryByBranch(mainBranch);
        // A repository whose main branch resolves to no commit is an error for every branch, not
        // just a missing branch, so it throws rather than returning null.
        if (master == null) {
            throw new RepoDoesNotHaveMasterException(repository.getFullDisplayName(), mainBranch);
        }
        final RevCommit branchCommit = repository.getLogEntryByBranch(branch);
        // An unknown branch yields null, which getBranchInfo and duplicateBranchInfo pass on to
        // their callers.
        if (branchCommit == null) {
            return null;
        }
        final String gkBranchUrl = GitKrakenUtils.GK.getBranchLink(repository, branch);
        final String glBranchUrl = GitKrakenUtils.GL.getBranchLink(repository, branch);
        // The two getDiffCommits calls use the same pair of commits in swapped order: (branch,
        // main) gives behind and (main, branch) gives ahead.
        final int behind = Iterables.size(repository.getDiffCommits(branchCommit, master));
        final int ahead = Iterables.size(repository.getDiffCommits(master, branchCommit));
        // The viewer flag needs both the repository setting and read access for the current user
        // on this repository.
        final boolean isGitViewerEnabled = repository.isGitViewerEnabled() && gitPluginPermissionManager.hasReadAccessByRepository(repository.getId(), gitPluginPermissionManager.getCurrentUser());

        return new BranchInfo(
                branch,
                repository.getId(),
                repository.getDisplayName(),
                isGitViewerEnabled,
                repository.isExternalRepoApiSupported() != null,
                branchCommit.getName(),
                repository.getLinkRenderer().getBranchLinkHtml(branch),
                gkBranchUrl,
                glBranchUrl,
                ahead, behind
        );
    }


    @Override
    public BranchInfo duplicateBranchInfo(SingleGitManager repository, String baseBranch, String newBranch) {
        // Goes through getBranchInfo, so the base branch is taken from the cache or computed and
        // cached first.
        BranchInfo baseBranchInfo = getBranchInfo(repository, baseBranch);
        if (baseBranchInfo == null) {
            return null;
        }
        final String newBranchExternalLink = repository.getLinkRenderer().getBranchLinkHtml(newBranch);
        // The copy keeps the base branch's commit id, ahead and behind values; only the name and
        // external link are replaced.
        BranchInfo res = new BranchInfo(baseBranchInfo);
        res.setName(newBranch);
        res.setExternalUrl(newBranchExternalLink);
        // Caching under the current update id lets later cache reads for the new branch hit
        // without going through git.
        repoIssueGitDetailsCache.putBranchInfo(repository.getId(), repository.getRepoUpdateId(), newBranch, res);
        // Registering the name among indexed branches lets fillByBranchesWithSimilarNames find it;
        // putIfAbsent keeps any entry already there.
        repository.getCachedInfo()
                .getInfo()
                .getIndexedBranches()
                .putIfAbsent(newBranch, new CachedRepositoryInfo.BranchItem());
        return res;
    }


    @Override
    public List<Branch> getBranchesForScriptRunner(String issueKey) throws IndexException, IOException {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // Throws rather than returning an empty list when the user cannot read the issue.
        if (!gitPluginPermissionManager.hasReadAccess(issueKey, currentUser)) {
            throw new AccessDeniedException();
        }
        Set<String> jiraIssueKeys = getAllIssueKeys(issueKey);
        final RevisionsIndexManager.RevisionInfoListContainer<RevisionInfoNoCommit> commits =
                indexManager.getRevisionInfoWithoutCommitByIssues(jiraIssueKeys, currentUser);

        // Branches come from two sources: those recorded on indexed commits for the issue keys,
        // and indexed branch names containing the key.
        Map<Integer, Collection<String>> repoBranches = extractRepoBranches(commits.revisionInfoList);
        fillByBranchesWithSimilarNames(repoBranches, issueKey);

        List<Branch> result = new ArrayList<>();

        // Repositories no longer known to the manager are skipped, together with their branches.
        for (Map.Entry<Integer, Collection<String>> item : repoBranches.entrySet()) {
            Integer repoId = item.getKey();
            SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
            if (repository == null) {
                continue;
            }
            Repository iRepository = new Repository(repository.getId(), repository.getDisplayName());
            Collection<String> branches = item.getValue();
            result.addAll(branches.stream().map(branchName -> {
                // Only the cache is read here, never git; a cached entry adds ahead/behind, a miss
                // falls back to a branch carrying just the rendered link.
                BranchInfo branchInfo = repoIssueGitDetailsCache.getBranchInfo(repoId, repository.getRepoUpdateId(), branchName);
                return
                        branchInfo != null ?
                                new Branch(branchName, branchInfo.getExternalUrl(), branchInfo.getAhead(), branchInfo.getBehind(), iRepository) :
                                new Branch(branchName, repository.getLinkRenderer().getBranchLinkHtml(branchName), iRepository);
            }).collect(Collectors.toList()));
        }

        return result;
    }

    @Override
    public IssueWebPanelInfo getBranches(String issueKey) throws IndexException, IOException {
        // Same gathering steps as getBranchesForScriptRunner; differences are main-branch hiding,
        // repository grouping and the panel flags.
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(issueKey, currentUser)) {
            throw new AccessDeniedException();
        }

        Set<String> jiraIssueKeys = getAllIssueKeys(issueKey);
        final RevisionsIndexManager.RevisionInfoListContainer<RevisionInfoNoCommit> commits =
                indexManager.getRevisionInfoWithoutCommitByIssues(jiraIssueKeys, currentUser);

        Map<Integer, Collection<String>> repoBranches = extractRepoBranches(commits.revisionInfoList);

        // Adds branch names to repoBranches in place, so the loop below also sees repositories
        // that only have key-named branches.
        fillByBranchesWithSimilarNames(repoBranches, issueKey);

        // Repositories the user can access; used both for the viewer flag of uncached branches and
        // for the branch-creation flag.
        final Collection<SingleGitManager> mappedRepositories = gitPluginPermissionManager
                .getAccessedRepositoriesForUserNoPermCheck(currentUser);

        final Map<Integer, RepositoryInfo> repositories = new HashMap<>();
        for (Map.Entry<Integer, Collection<String>> entry : repoBranches.entrySet()) {
            final int repoId = entry.getKey();
            SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
            if (repository == null) {
                continue;
            }
            final String mainBranch = repository.getNonEmptyMainBranch();

            // Applies only to branches without a cache entry; cached entries carry their own
            // viewer flag.
            boolean isGitViewerEnabled = repository.isGitViewerEnabled() && mappedRepositories.contains(repository);
            for (String branch : entry.getValue()) {
                // The main branch is hidden only when the setting is exactly FALSE; a null setting
                // still shows it.
                if (Boolean.FALSE.equals(globalSettingsManager.getShowMainBranch()) && branch.equals(mainBranch)) {
                    continue;
                }
                // As in the script runner path, only the cache is consulted; ahead/behind is never
                // computed here.
                final BranchInfo branchInfo = repoIssueGitDetailsCache.getBranchInfo(repoId, repository.getRepoUpdateId(), branch);
                if (branchInfo != null) {
                    // The first branch seen for a repository decides whether the RepositoryInfo
                    // takes its values from the cached BranchInfo or from the repository itself.
                    RepositoryInfo repositoryInfo = repositories.computeIfAbsent(repoId,
                            k -> new RepositoryInfo(
                                    branchInfo.getRepoId(),
                                    branchInfo.getRepoName(),
                                    branchInfo.getIsGitViewerEnabled(),
                                    branchInfo.isRepoApiEnabled(),
                                    new ArrayList<BranchInfoBase>(),
                                    null));
                    // Ahead/behind counts are copied only when the cached entry reports them as
                    // present.
                    repositoryInfo.getBranches().add(
                            branchInfo.getIsAheadBehindPresented() ?
                                    new BranchInfoBase(
                                            branchInfo.getName(),
                                            branchInfo.getExternalUrl(),
                                            branchInfo.getGkBranchUrl(),
                                            branchInfo.getGlBranchUrl(),
                                            branchInfo.getAhead(),
                                            branchInfo.getBehind()
                                    )
                                    :
                                    new BranchInfoBase(
                                            branchInfo.getName(),
                                            branchInfo.getExternalUrl(),
                                            branchInfo.getGkBranchUrl(),
                                            branchInfo.getGlBranchUrl()
                                    ));
                } else {
                    // Fallback for a cache miss: repository data and GitKraken/GitLens links are
                    // built directly, without ahead/behind.
                    RepositoryInfo repositoryInfo = repositories.computeIfAbsent(repoId,
                            k -> new RepositoryInfo(repoId,
                                    repository.getDisplayName(),
                                    isGitViewerEnabled,
                                    repository.isExternalRepoApiSupported() != null,
                                    new ArrayList<BranchInfoBase>(),
                                    null));

                    repositoryInfo.getBranches()
                            .add(new BranchInfoBase(
                                    branch,
                                    repository.getLinkRenderer().getBranchLinkHtml(branch),
                                    GitKrakenUtils.GK.getBranchLink(repository, branch),
                                    GitKrakenUtils.GL.getBranchLink(repository, branch)
                            ));
                }
            }
        }

        // True only when branch creation is enabled globally and at least one accessible
        // repository has an external API that supports branch creation.
        boolean hasApiWithBranchCreation = globalSettingsManager.getEnabledBranchCreation() &&
                mappedRepositories.stream()
                        .anyMatch(repo ->
                                repo.isExternalRepoApiSupported() != null &&
                                        repo.isExternalRepoApiSupported().isBranchCreationApiSupported());

        // The first value is the number of indexed commits found for the issue keys, not the
        // number of branches.
        return new IssueWebPanelInfo(
                commits.revisionInfoList.size(),
                repositories.values(),
                hasApiWithBranchCreation,
                globalSettingsManager.getEnabledPullReqCreation(),
                gitKrakenUtils.isGitKrakenEnabled(),
                gitKrakenUtils.isGitLensEnabled(),
                commits.notAllPermissions);
    }

    @Override
    public List<MergeRequest> getMergeRequests(String issueKey) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Getting mergeRequests for issue {}", LogUtils.sanitizeUserData(issueKey));
        }
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(issueKey, currentUser)) {
            throw new AccessDeniedException();
        }
        return mergeRequestIndexManager.getMergeRequestsForIssue(getAllIssueKeys(issueKey), currentUser);
    }

    @Override
    public Map<IntegrationType.MergeRequestGroupingKey, Boolean> filterMergeRequests(List<MergeRequest> mergeRequests, Set<IntegrationType.MergeRequestGroupingKey> hideGroups) {
        // Every grouping key starts at FALSE, so callers get an entry for each group even when
        // nothing is hidden.
        Map<IntegrationType.MergeRequestGroupingKey, Boolean> result = new EnumMap<>(IntegrationType.MergeRequestGroupingKey.class);
        for (IntegrationType.MergeRequestGroupingKey group : IntegrationType.MergeRequestGroupingKey.values()) {
            result.put(group, Boolean.FALSE);
        }
        // With no hidden groups or no merge requests nothing can be removed, so the all-FALSE map
        // is returned.
        if (hideGroups.isEmpty() || mergeRequests.isEmpty()) {
            return result;
        }
        // An explicit iterator is used because rejected entries are removed from the caller's list
        // in place; the list must therefore support removal.
        Iterator<MergeRequest> iterator = mergeRequests.iterator();
        SingleGitManager sgm = null;
        while (iterator.hasNext()) {
            MergeRequest mr = iterator.next();
            if (hideGroups.contains(mr.getIssueWebPanelGroupingKey())) {
                // The repository manager is reused while consecutive merge requests share a repo
                // id, so input grouped by repository needs fewer lookups.
                if (sgm == null || !sgm.getId().equals(mr.getRepoId())) {
                    sgm = multipleGitRepositoryManager.getSingleGitManager(mr.getRepoId());
                }
                // Only merge requests in a hidden group that the repository's filterMergeRequest
                // rejects are removed; those in visible groups are never checked.
                if (!sgm.filterMergeRequest(mr)) {
                    result.put(mr.getIssueWebPanelGroupingKey(), Boolean.TRUE);
                    // Marks the group TRUE, which tells the caller that at least one of its merge
                    // requests was dropped.
                    iterator.remove();
                }
            }
        }
        return result;
    }

    @Override
    public boolean isMergeRequestsMigrated() {
        // Only the presence of the key is checked, not its value.
        return pluginProperties.exists("git-plugin.migrated.merge.requests.3886");
    }

    @Override
    public TagsInfo getTags(String issueKey, Integer tagsPerRepository) throws IndexException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("Getting tags for issue {}", LogUtils.sanitizeUserData(issueKey));
        }
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(issueKey, currentUser)) {
            throw new AccessDeniedException();
        }
        // Unless tags are switched on exactly (TRUE), an empty result flagged as disabled is
        // returned without touching the index.
        if (!Boolean.TRUE.equals(globalSettingsManager.getShowTags())) {
            return new TagsInfo(Collections.emptyList(), false, 0, false,
                    false, null, "");
        }
        final Set<String> jiraIssueKeys = getAllIssueKeys(issueKey);
        final List<RevisionInfoNoCommit> commits = indexManager.getRevisionInfoWithoutCommitByIssues(jiraIssueKeys, currentUser).revisionInfoList;
        final Map<Integer, Collection<RevisionInfoNoCommit>> repoCommitsMap = arrangeCommitsByRepo(commits);
        // Zero means no limit: the cap becomes Integer.MAX_VALUE - 1.
        tagsPerRepository = (tagsPerRepository == 0 ? Integer.MAX_VALUE - 1 : tagsPerRepository);
        // A single set holds tags from all repositories, so the cap applies to the combined list.
        // Order: newer commit date first, then name descending, then repository id ascending;
        // items comparing equal collapse to one.
        final LimitedTreeSet<TagInfo> tags = new LimitedTreeSet<>(
                tagsPerRepository,
                (tagInfo1, tagInfo2) -> {
                    int timeDiff = tagInfo2.getCommitDate().compareTo(tagInfo1.getCommitDate());
                    if (timeDiff != 0) {
                        return timeDiff;
                    }
                    int nameDiff = tagInfo2.getName().compareTo(tagInfo1.getName());
                    if (nameDiff != 0) {
                        return nameDiff;
                    }
                    return tagInfo1.getRepoId().compareTo(tagInfo2.getRepoId());
                });
        // One start time is taken before the loop and handed to every repository, so all
        // repositories share the same starting point.
        long startTime = System.currentTimeMillis();
        final GitRepositoryPermissionManager.PermissionCheckState state
                = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
        String tagWarning = "";
        int totalTags = 0;
        for (Map.Entry<Integer, Collection<RevisionInfoNoCommit>> entry : repoCommitsMap.entrySet()) {
            final Integer repoId = entry.getKey();

            final SingleGitManager singleGitManager = multipleGitRepositoryManager.getSingleGitManager(repoId);
            // Repositories the user may not see are skipped silently; their tags count toward
            // nothing.
            if (!gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state,
                    singleGitManager,
                    currentUser)) {
                continue;
            }

            final TagsInfoInternal res = _getTags(repoId,
                    singleGitManager.getRepoUpdateId(),
                    jiraIssueKeys,
                    entry.getValue(),
                    startTime);

            // A calculation error from any one repository replaces the whole result with that
            // error, discarding tags already gathered.
            if (StringUtils.isNotEmpty(res.getCalculationError())) {
                return new TagsInfo(res.getCalculationError());
            }
            // Counts every tag returned, including those the capped set later drops or collapses
            // as equal, so it feeds the hidden-tag count.
            totalTags += res.getTags().size();
            res.getTags().forEach(tags::add);
            // Only the most recently seen non-empty warning is kept.
            if (StringUtils.isNotEmpty(res.getTagWarning())) {
                tagWarning = res.getTagWarning();
            }
        }

        // The separately returned latest tag counts as visible. For example, 12 tags in total with
        // 5 in the set and a latest tag outside it gives 12 - 6 = 6 hidden.
        final int visibleTags = tags.size() + (tags.getLatest() != null ? 1 : 0);
        return new TagsInfo(
                tags.getAsList(),
                true,
                totalTags - visibleTags,
                gitKrakenUtils.isGitKrakenEnabled(),
                gitKrakenUtils.isGitLensEnabled(),
                tags.getLatest(),
                tagWarning);
    }

    @VisibleForTesting
    TagsInfoInternal _getTags(Integer repoId,
                              Long repoUpdateId,
                              Set<String> jiraIssueKeys,
                              Collection<RevisionInfoNoCommit> commits,
                              long startTime) {
        // Cache key includes the issue keys, so the same repository and update id can hold
        // different tag lists for different issues.
        TagsInfoInternal res = repoIssueGitDetailsCache.getTags(repoId, repoUpdateId, jiraIssueKeys);
        if (null == res) {
            res = _getTagsPerRepo(repoId, commits, startTime);
            // Results with an error or a warning are not cached, so the next request recomputes
            // them.
            if (StringUtils.isEmpty(res.getCalculationError()) && StringUtils.isEmpty(res.getTagWarning())) {
                repoIssueGitDetailsCache.putTags(repoId, repoUpdateId, jiraIssueKeys, res);
            }
        }
        return res;
    }

    @Nonnull
    @VisibleForTesting
    public TagsInfoInternal _getTagsPerRepo(int repoId,
                                            Collection<RevisionInfoNoCommit> repoCommits,
                                            long startTime) {
        // A missing topology means tags are not ready yet; the repository is queued for a tag
        // recalculation and a placeholder result is returned.
        final TagsTopology topology = tagsManager.getTagsTopology(repoId);
        if (topology == null) { // Tags are still being calculated...
            reindexQueueManager.putToQueueReindex(repoId, ReindexSource.TAGS_RECALCULATION, 20);
            return new TagsInfoInternal(Collections.emptyList(), "calculation.in.progress");
        }
        final SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
        Map<String, GitTag> tags = repository.getTagsOfCommits(topology, repoCommits, startTime);
        // A null map from getTagsOfCommits is turned into a "timeout" result.
        if (tags == null) {
            return new TagsInfoInternal("timeout");
        }
        List<TagInfo> tagsInfoPerRepo = new ArrayList<>();

        for (Map.Entry<String, GitTag> tag : tags.entrySet()) {
            GitTag gitTag = tag.getValue();
            // Creator name and email become empty strings when the tag has no creator identity.
            final PersonIdent ident = gitTag.getCreatorIdent();
            TagInfo tagInfo = new TagInfo(tag.getKey(),
                    gitTag.getCommitId(),
                    repoId,
                    repository.getDisplayName(),
                    repository.isGitViewerEnabled(),
                    gitTag.getMessage(),
                    ident == null ? "" : ident.getName(),
                    ident == null ? "" : ident.getEmailAddress(),
                    GitKrakenUtils.GK.getTagLink(repository, tag.getKey()),
                    GitKrakenUtils.GL.getTagLink(repository, tag.getKey()));
            // Preformat date
            tagInfo.setCreationDateFormatted(
                    TagInfo.getCreationDateFormatted(
                            gitTag.getTagDate(),
                            timeZoneManager,
                            I18nBean.getLocaleFromUser(gitPluginPermissionManager.getCurrentUser())));
            // Raw dates are stored alongside the formatted text; the commit date is what the
            // getTags comparator sorts on.
            tagInfo.setCreationDate(gitTag.getTagDate());
            tagInfo.setCommitDate(gitTag.getCommitDate());
            tagsInfoPerRepo.add(tagInfo);
        }

        return new TagsInfoInternal(tagsInfoPerRepo, "");
    }

    private Set<String> getAllIssueKeys(String issueKey) {
        // Falls back to the given key alone when no issue currently has it; otherwise all keys of
        // the found issue are used.
        MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
        if (issue == null) {
            return Collections.singleton(issueKey);
        } else {
            return IssueManagerWrapper.getAllIssueKeys(issueManager, issue);
        }
    }

    private Map<Integer, Collection<RevisionInfoNoCommit>> arrangeCommitsByRepo(List<RevisionInfoNoCommit> commits) {
        // A HashSet per repository drops commits that are equal to each other.
        Map<Integer, Collection<RevisionInfoNoCommit>> result = new HashMap<>();
        for (RevisionInfoNoCommit commit : commits) {
            Collection<RevisionInfoNoCommit> repoCommits = result.computeIfAbsent(commit.getRepositoryId(), k -> new HashSet<>());
            repoCommits.add(commit);
        }
        return result;
    }

    private Map<Integer, Collection<String>> extractRepoBranches(List<RevisionInfoNoCommit> commits) {
        // Merges branch names across commits; two commits in repo 5 on {main} and {main, dev} give
        // {5: {main, dev}}.
        Map<Integer, Collection<String>> result = new HashMap<>();
        for (RevisionInfoNoCommit commit : commits) {
            Collection<String> branches = result.computeIfAbsent(commit.getRepositoryId(), k -> new HashSet<>());
            branches.addAll(commit.getBranches());
        }
        return result;
    }

    @VisibleForTesting
    public void fillByBranchesWithSimilarNames(Map<Integer, Collection<String>> resRepoBranches,
                                               @Nonnull final String issueKey) {
        // Only active, enabled repositories linked to the issue's project for this user are
        // searched.
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        Collection<SingleGitManager> repositoriesForProject = gitPluginPermissionManager.getRepositoriesForProject(issueKey, currentUser)
                .stream()
                .filter(GitManagerRegistryImpl.ACTIVE_AND_ENABLED_FILTER)
                .collect(Collectors.toList());
        // One compiled filter is reused for every repository's branch list.
        Predicate<String> isSimilarNameFilter = new FilterSimilarNames(issueKey);
        for (SingleGitManager repo : repositoriesForProject) {
            Collection<String> allIndexedBranches = repo.getCachedInfo()
                    .getInfo()
                    .getIndexedBranches()
                    .keySet();
            // Copies the matching names into a new list, so the loop below does not iterate the
            // cached key set directly.
            allIndexedBranches = allIndexedBranches.stream()
                    .filter(isSimilarNameFilter)
                    .collect(Collectors.toList());
            for (String branchName : allIndexedBranches) {
                // Creates the repository's set on demand, so a repository with no indexed commits
                // for the issue can still gain branches here.
                Collection<String> branches = resRepoBranches.computeIfAbsent(repo.getId(), k -> new HashSet<>());
                branches.add(branchName);
                doNothing();
            }
        }
    }

    /**
     * Empty body; fillByBranchesWithSimilarNames calls it once for each branch it adds.
     */
    @VisibleForTesting
    public void doNothing() {}

    /**
     * Sorted set capped at maxSize that keeps the items sorting first under its comparator. It
     * also remembers the item sorting last among everything ever added.
     */
    public static class LimitedTreeSet<T> {

        @Nonnull
        private final Comparator<T> comparator;
        @Nonnull
        private final TreeSet<T> set;
        private final int maxSize;
        /**
         * Last item of the set after each add, i.e. the kept item that sorts last.
         */
        @Nullable
        private T last; // tag with the lowest commit date
        /**
         * Item sorting last under the comparator among all items added, kept even after the set
         * drops it; with the getTags comparator this is the tag with the oldest commit date.
         */
        @Nullable
        private T latest; // latest tag

        LimitedTreeSet(int maxSize, @Nonnull Comparator<T> comparator) {
            this.comparator = comparator;
            this.set = new TreeSet<>(comparator);
            this.maxSize = maxSize;
            this.last = null;
            this.latest = null;
        }

        public void add(@Nonnull T item) {
            // Updated before the cap check, so an item rejected below can still become this value.
            if (latest == null || comparator.compare(item, latest) > 0) {
                latest = item;
            }
            // When the set is full and the item sorts after the current last, it would be evicted
            // right away, so it is skipped.
            if (last != null &&
                    comparator.compare(item, last) > 0 &&
                    set.size() == maxSize) {
                return;
            }
            set.add(item);
            // Adding to a full set evicts the item that sorts last. With cap 2 and ranks A<B<C
            // added as C, A, B, the set ends as {A, B}.
            if (set.size() > maxSize) {
                set.remove(set.last());
            }
            // Refreshed after every accepted add, so the early skip above compares against the
            // current tail.
            last = set.last();
        }

        public List<T> getAsList() {
            return new ArrayList<>(set);
        }

        public int size() {
            return set.size();
        }

        public int getMaxSize() {
            return maxSize;
        }

        @Nullable
        public T getLatest() {
            // Returned only when that item is no longer the set's tail; in the C, A, B example the
            // last item is B and C is returned, so the caller shows three tags.
            return (latest != null && !latest.equals(last)) ? latest : null;
        }
    }
}
