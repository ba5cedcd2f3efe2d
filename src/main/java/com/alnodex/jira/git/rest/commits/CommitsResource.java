/*
 * Serves a JSON GET endpoint that lists the commits linked to one issue, grouped by Git
 * repository. getCommits checks the user, the issue key and read access on the issue, then gathers
 * the issue's keys through IssueManagerWrapper. It resolves the page size and the sort order, then
 * either walks every accessible active repository or handles a single requested one.
 * getRepositoryData supplies each repository's commits by querying the index and rendering
 * revision links, and the result is wrapped in a PaginatedResponse. The requested order first
 * passes through reverseOrderIfNeed, so a global setting can flip what the caller asked for.
 */
package com.alnodex.jira.git.rest.commits;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.exceptions.repository.RepositoryIsNotActiveException;
import com.alnodex.jira.git.rest.BaseResource.Order;
import com.alnodex.jira.git.rest.PaginatedResponse;
import com.alnodex.jira.git.rest.UserProfileManager;
import com.alnodex.jira.git.rest.UserSettings;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issue.IssueManagerWrapper;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.changes.RepositoryData;
import com.alnodex.jira.git.services.issuetabpanels.changes.RepositoryDataWithCommits;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;
import com.alnodex.jira.git.utils.PaginationUtils;
import com.alnodex.jira.git.utils.ValidationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/commits")
public class CommitsResource 
{
    private final GitPluginPermissionManager permissionManager;
    private final ChangesHelper changesHelper;
    private final GitPluginIndexManager indexManager;
    private final ValidationUtil validationUtil;
    private final ThreadLocalPermissionManager threadPermissionManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final UserProfileManager userProfileManager;
    private final ChangeHistoryManager historyManager;
    private final IssueManager issueManager;

    /**
     * All collaborators arrive through the constructor and are held in final fields; the class
     * keeps no other state between requests.
     */
    public CommitsResource(GitPluginPermissionManager permissionManager, ChangesHelper changesHelper,
                          GitPluginIndexManager indexManager, ValidationUtil validationUtil,
                          ThreadLocalPermissionManager threadPermissionManager, MultipleGitRepositoryManager multipleGitRepositoryManager,
                          GlobalSettingsManager globalSettingsManager, UserProfileManager userProfileManager,
                          ChangeHistoryManager historyManager, IssueManager issueManager)
    {
        this.permissionManager = permissionManager;
        this.changesHelper = changesHelper;
        this.indexManager = indexManager;
        this.validationUtil = validationUtil;
        this.threadPermissionManager = threadPermissionManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.globalSettingsManager = globalSettingsManager;
        this.userProfileManager = userProfileManager;
        this.historyManager = historyManager;
        this.issueManager = issueManager;
    }

    /**
     * Validation runs before any index query. A missing user, a blank issueKey or order NONE fails
     * before the issue is loaded, and lacking read access on the issue fails before any repository
     * is touched. offset and page default to 0, and limit falls back to the user's profile value.
     */
    @GET
    @Produces(APPLICATION_JSON)
    public Response getCommits(@QueryParam("repoId") Integer repoId,
                               @QueryParam("issueKey") String issueKey,
                               @DefaultValue("0") @QueryParam("offset") Integer offset,
                               @Nullable @QueryParam("limit") Integer limit,
                               @DefaultValue("0") @QueryParam("page") Integer page,
                               @QueryParam("order") Order order) throws IOException {
        ApplicationUser currentUser = permissionManager.getCurrentUser();

        if (currentUser == null) {
            throw new AccessDeniedException();
        }

        if (StringUtils.isBlank(issueKey)) {
            throw new MissingRequiredParameterException("issueKey");
        }

        if (Order.NONE.equals(order)) {
            throw new WrongParameterValueException("git.error.parameter.value.not.supported", "order");
        }

        // security issue handling
        Issue issue = issueManager.getIssueByCurrentKey(issueKey);
        if (!permissionManager.hasReadAccess(issue, currentUser)) {
            throw new AccessDeniedException();
        }

        // The index is queried by these keys, not just by issueKey, so commits mentioning any key
        // returned here for the issue are included.
        Collection<String> issueKeys = IssueManagerWrapper.getAllIssueKeysWithHistory(issueManager, historyManager, issue);

        int maxCommitsCount = globalSettingsManager.getMaxShowedGitCommitsPerPage();

        // Only the upper bound is tested here: with a maximum of 50, limit 60 is rejected while
        // limit 50 passes on to the pagination check.
        limit = limit != null ? limit : userProfileManager.getIssueTabRepoCommitsLimit();
        if (limit > maxCommitsCount) {
            throw new WrongParameterValueException("git.error.range.value.param",
                                                   "limit",
                                                   1,
                                                   maxCommitsCount);
        }

        UserSettings userSettings = new UserSettings(null, null, limit);

        Integer issueTabRepoCommitsLimit = userSettings.getLimit();
        PaginationUtils.PaginationParameters paginationParameters =
                PaginationUtils.checkPaginationRequired(offset, issueTabRepoCommitsLimit, validationUtil);

        // A null result means checkPaginationRequired rejected the offset and limit pair.
        if (paginationParameters == null) {
            throw new WrongParameterValueException("git.error.parameter.pagination.not.valid");
        }

        Order sortOrder = reverseOrderIfNeed(order);

        // The same set serves the access check on repoId and is handed to getRepositoryData for
        // building revision data.
        Set<SingleGitManager> mappingRepositories = new HashSet<>(threadPermissionManager.getAccessedRepositoriesForUser(currentUser));

        List<RepositoryData> repositories;
        boolean hasMore = false;

        // Without repoId, every accessible, active and enabled repository is scanned by display
        // name. DESC, which is also the default after reverseOrderIfNeed, sorts names in ascending
        // compareTo order, and ASC sorts them in descending order.
        if (repoId == null) {
            Iterator<SingleGitManager> iterator = mappingRepositories.stream()
                    .filter(GitManagerRegistryImpl.ACTIVE_AND_ENABLED_FILTER)
                    .sorted((repo1, repo2) -> {
                        if (sortOrder == null
                                || Order.DESC.equals(sortOrder)) {
                            return repo1.getDisplayName().compareTo(repo2.getDisplayName());
                        }

                        return repo2.getDisplayName().compareTo(repo1.getDisplayName());
                    })
                    .iterator();

            repositories = new ArrayList<>();

            int processedCommits = 0;
            // page selects a window of cumulative commit counts sized by the global maximum, not
            // by limit: with a maximum of 50 and page 2, the window runs from 100 to 150.
            int startCountProcessedCommitsNumber = page * maxCommitsCount;
            int endCountProcessedCommitsNumber = startCountProcessedCommitsNumber + maxCommitsCount;
            while (!hasMore && iterator.hasNext()) {
                SingleGitManager manager = iterator.next();

                // Every repository is queried with the same offset and limit, so offset applies
                // inside each repository, not across the combined list.
                RepositoryDataWithCommits data = getRepositoryData(manager,
                                                                   issueKeys,
                                                                   currentUser,
                                                                   mappingRepositories,
                                                                   paginationParameters.getOffset(),
                                                                   paginationParameters.getLimit(),
                                                                   sortOrder);

                processedCommits += data.getCommits().size();

                // A repository is kept only if it returned commits and the running total after
                // adding them lies in the page window as tested by isInOpenRange. For example,
                // with a window of 0 to 50 and repositories returning 20, 20 and 20 commits, the
                // totals are 20, 40 and 60, and the third lies outside the window.
                if (!data.getCommits().isEmpty()
                        && NumberValidationUtil.isInOpenRange(processedCommits,
                                         startCountProcessedCommitsNumber,
                                         endCountProcessedCommitsNumber)) {
                    repositories.add(data);
                }

                // Once the running total passes the window's end, the loop stops and the response
                // reports more data; in the example above, 60 > 50 sets hasMore and ends the scan
                // before any fourth repository.
                hasMore = processedCommits > endCountProcessedCommitsNumber;
            }
        } else {
            // A requested repository is checked in this order: it must exist, be among the user's
            // accessible repositories and pass the active-and-enabled filter. hasMore stays false
            // in this branch.
            SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
            if (repository == null) {
                throw new NoSuchRepoException(repoId);
            }
            if (!mappingRepositories.contains(repository)) {
                throw new AccessDeniedException();
            }
            if (!GitManagerRegistryImpl.ACTIVE_AND_ENABLED_FILTER.test(repository)) {
                throw new RepositoryIsNotActiveException();
            }

            repositories = Collections.singletonList(getRepositoryData(repository,
                                                                       issueKeys,
                                                                       currentUser,
                                                                       mappingRepositories,
                                                                       paginationParameters.getOffset(),
                                                                       paginationParameters.getLimit(),
                                                                       sortOrder));
        }

        // The response echoes the validated offset and limit and places the repository list under
        // the "repositories" key.
        return Response.ok(new PaginatedResponse(true,
                                                 null,
                                                 paginationParameters.getOffset(),
                                                 paginationParameters.getLimit(),
                                                 "repositories",
                                                 repositories,
                                                 hasMore))
                       .build();
    }

    /**
     * Builds one repository's entry. It fetches up to limit index entries for the issue keys
     * starting at offset, turns them into revision data, attaches rendered link HTML, and wraps
     * the result with the repository and a total count.
     */
    private RepositoryDataWithCommits getRepositoryData(
            SingleGitManager manager,
            Collection<String> issueKeys,
            ApplicationUser currentUser,
            Set<SingleGitManager> mappingRepositories,
            int offset,
            int limit,
            Order order) throws IOException {
        // Passed to getLogEntriesByIssues and read afterwards, so whatever count that call stores
        // here becomes the total given to buildGitRepositoryData.
        MutableInt total = new MutableInt();
        // The last argument is true for DESC or a null order and false otherwise.
        List<RevisionInfo> logEntries =
                indexManager.getLogEntriesByIssues(manager.getId(),
                                                   issueKeys,
                                                   currentUser,
                                                   offset,
                                                   limit,
                                                   true,
                                                   total,
                                                   order == null || Order.DESC.equals(order));

        List<RevisionData> commits = changesHelper.buildGitRevisionsData(indexManager,
                                                                         logEntries,
                                                                         mappingRepositories);

        // The link HTML is rendered by the renderer of revisionData.getRepository(), not of
        // manager.
        commits.forEach(revisionData -> revisionData.setRevisionLinkHtml(
                revisionData.getRepository()
                            .getLinkRenderer()
                            .getRevisionLinkHtml(revisionData, revisionData.getRepository()
                                                                           .getLinkRendererName())));

        return changesHelper.buildGitRepositoryData(manager, commits, total.getValue());
    }

    /**
     * Maps the requested order to the one actually used. null becomes DESC without consulting the
     * settings; when the global reverse-sort setting is TRUE, ASC and DESC swap; every other case
     * returns order unchanged. With the setting on, a request for ASC yields DESC.
     */
    private Order reverseOrderIfNeed(Order order) {
        if (order == null) {
            return Order.DESC;
        }

        // Boolean.TRUE.equals treats a null setting as off.
        if (Boolean.TRUE.equals(globalSettingsManager.getReverseSortCommitTab())) {
            if (Order.ASC.equals(order)) {
                return Order.DESC;
            }

            if (Order.DESC.equals(order)) {
                return Order.ASC;
            }
        }

        return order;
    }
}
