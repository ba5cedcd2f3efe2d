/*
 * Serves two GET endpoints under "issues": the commits linked to one Jira issue, and branch names
 * for one issue or for every repository the current user may read. For commits,
 * restGetAssociatedCommits turns offset/limit into optional pagination parameters.
 * getAssociatedCommits then validates the key, loads the issue and asks CommitService for the
 * commits this user may see. It slices the requested page and converts each commit to the public
 * Commit model through backwardCommit. Both endpoints return a paginated envelope when pagination
 * was requested, and otherwise a plain object with a success flag.
 */
package com.alnodex.jira.git.rest.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.alnodex.jira.git.api.thirdparty.CommitService;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.rest.BaseResource;
import com.alnodex.jira.git.rest.PaginatedResponse;
import com.alnodex.jira.git.rest.publicmodels.Commit;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.indexer.revisions.RevisionsIndexManager;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.PaginationUtils;
import com.alnodex.jira.git.utils.ValidationUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("issues")
public class IssuesResource  extends BaseResource {
    private static final Logger log = LoggerFactory.getLogger(IssuesResource.class);

    /**
     * Joins an author's name and email as "name <email>".
     */
    static final String AUTHOR_FORMAT = "%s <%s>";

    /**
     * Unions the branch names of every revision. Because the result is a HashSet, two revisions on
     * the same branch give one entry, order is undefined, and an empty revision list gives an
     * empty set.
     */
    private static final Function<List<RevisionInfoNoCommit>, Set<String>> BRANCHES = revisions -> {
        final Set<String> branches = new HashSet<>();
        for (RevisionInfoNoCommit rev : revisions) {
            branches.addAll(rev.getBranches());
        }
        return branches;
    };

    private final IssueManager issueManager;
    /**
     * Resolves a repository id to its GitManager in backwardCommit, and supplies the repository
     * list in getAllBranches.
     */
    private final MultipleGitRepositoryManager manager;
    private final GitPluginPermissionManager permissionManager;
    private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
    private final RevisionsIndexManager revisionsIndexManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final CommitService commitService;
    private final ValidationUtil validationUtil;

    public IssuesResource(IssueManager issueManager, MultipleGitRepositoryManager manager,
                          GitPluginPermissionManager permissionManager,
                          GitRepositoryPermissionManager gitRepositoryPermissionManager,
                          RevisionsIndexManager revisionsIndexManager, GitJiraUsersUtil gitJiraUsersUtil,
                          CommitService commitService, ValidationUtil validationUtil) {
        this.issueManager = issueManager;
        this.manager = manager;
        this.permissionManager = permissionManager;
        this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
        this.revisionsIndexManager = revisionsIndexManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.commitService = commitService;
        this.validationUtil = validationUtil;
    }

    /**
     * Returns all commits associated with issue.
     * @param issueKey issue key
     * @param showFiles expand files
     * @param offset offset of the first element
     * @param limit the size of the page
     * @return associated commits with issue
     */
    @GET
    @Path("{issueKey}/commits")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restGetAssociatedCommits(@PathParam("issueKey") String issueKey,
                                         @QueryParam("showFiles") Boolean showFiles,
                                         @QueryParam("offset") Integer offset,
                                         @QueryParam("limit") Integer limit) {
        // The code treats a null result as an unpaginated request, and that choice decides the
        // response shape below.
        PaginationUtils.PaginationParameters paginationParameters = PaginationUtils.checkPaginationRequired(offset, limit, validationUtil);

        PaginatedResponse<Commit> commitInfos = getAssociatedCommits(issueKey, showFiles, paginationParameters);

        // A paginated request returns the PaginatedResponse as is. Otherwise the caller gets a
        // CommitsResponse holding the items and success=true.
        if(paginationParameters != null){
            return Response.ok(commitInfos).build();
        } else {
            final CommitsResponse response = new CommitsResponse();

            // In the unpaginated case getAssociatedCommits used offset 0 and limit
            // Integer.MAX_VALUE, so getItems holds every commit.
            response.setCommits(commitInfos.getItems());
            response.setSuccess(true);

            return Response.ok(response).build();
        }
    }

    /**
     * Also callable without REST. It throws MissingRequiredParameterException for a blank key and
     * WrongParameterValueException for an unknown issue. It throws AccessDeniedException only when
     * the commit service reports the FORBIDDEN reason; warnings are logged and the request goes
     * on.
     */
    public PaginatedResponse<Commit> getAssociatedCommits(String issueKey, Boolean showFiles,
                                                                      PaginationUtils.PaginationParameters paginationParameters) throws GitPluginException {
        if (StringUtils.isBlank(issueKey)) {
            throw new MissingRequiredParameterException("issueKey");
        }
        final Issue issue = issueManager.getIssueObject(issueKey);
        // Check issue exists
        if (null == issue) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
        }

        final ApplicationUser currentUser = permissionManager.getCurrentUser();

        // Boolean.TRUE.equals maps a null showFiles to false, so file lists are requested only
        // when showFiles is explicitly true.
        CommitService.GetCommitsResult commitsForUser = commitService
                .getCommitsForUser(currentUser, issue, Boolean.TRUE.equals(showFiles));

        if(commitsForUser.getErrorCollection().getReasons().contains(ErrorCollection.Reason.FORBIDDEN)){
            throw new AccessDeniedException();
        }

        commitsForUser.getWarningCollection().getWarnings().forEach(log::warn);

        // Without pagination the whole list is one page: offset 0, limit Integer.MAX_VALUE.
        PaginationUtils.PaginationParameters pagination = paginationParameters == null ?
                new PaginationUtils.PaginationParameters(0, Integer.MAX_VALUE):
                paginationParameters;

        // Skip runs before limit, and only the page's commits are converted. With 25 commits,
        // offset 10 and limit 10, the page is the 11th to 20th commit; offset 30 gives an empty
        // page.
        List<Commit> pageItems = commitsForUser.get().stream()
                .skip(pagination.getOffset()).limit(pagination.getLimit())
                .map(this::backwardCommit).collect(Collectors.toList());

        // The total is the size of the full list, not of the page, so 25 commits with a 10-item
        // page still report 25.
        return PaginationUtils.createPaginationResponseObject(commitsForUser.get().size(), pagination.getOffset(),
                pagination.getLimit(), "commits", pageItems);
    }

    /**
     * Converts a commit from the thirdparty API model into the REST Commit model, adding the
     * repository id and name and a date formatted for the current user.
     */
    private Commit backwardCommit(com.alnodex.jira.git.api.thirdparty.model.Commit commit) {
        // Notes are keyed by namespace. The String::concat merge joins messages that share a
        // namespace, so "a" and "b" become "ab"; without it, toMap would throw
        // IllegalStateException on the duplicate key.
        Map<String, String> notes = commit.getNotes()
                .stream()
                .collect(Collectors.toMap(
                        com.alnodex.jira.git.api.thirdparty.model.Commit.Note::getNamespace,
                        com.alnodex.jira.git.api.thirdparty.model.Commit.Note::getMessage,
                        String::concat
                ));

        // When the commit carries no file list, the result gets null rather than an empty list.
        List<Commit.ShortFileInfo> fileInfos = null;
        if(commit.getFiles() != null){
            fileInfos = commit.getFiles()
                    .stream()
                    .map(file -> {
                        // Each ShortFileInfo wraps a fresh FileInfo, and the path, line counts and
                        // added/deleted flags are then copied into it.
                        Commit.ShortFileInfo fileInfo = new Commit.ShortFileInfo(new FileInfo());
                        fileInfo.setPath(file.getPath());
                        fileInfo.setLinesAdded(file.getLinesAdded());
                        fileInfo.setLinesChanged(file.getLinesChanged());
                        fileInfo.setLinesDeleted(file.getLinesDeleted());
                        fileInfo.setAdded(file.isAdded());
                        fileInfo.setDeleted(file.isDeleted());
                        return fileInfo;
                    })
                    .collect(Collectors.toList());
        }

        // The commit only carries a repository id, so this lookup provides the id and display name
        // for the response.
        GitManager gitManager = manager.getGitManager(commit.getRepositoryId());

        // The commit time in milliseconds becomes a Date formatted as ISO for the current user.
        // stripEnd with null strips trailing whitespace from the message.
        return new Commit(gitManager.getId(), gitManager.getDisplayName(),
                String.format(AUTHOR_FORMAT, commit.getAuthor().getName(), commit.getAuthor().getEmail()),
                commit.getRevision(),
                gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(commit.getCommitTimeMSec())),
                StringUtils.stripEnd(commit.getMessage(), null),
                notes,
                fileInfos,
                commit.getBranches()
         );
    }

    /**
     * Returns all branches for issue.
     * @param issueKey issue key
     * @param offset offset of the first element
     * @param limit the size of the page
     * @return associated branches with issue
     */
    @GET
    @Path("branches")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBranch(final @QueryParam("key") String issueKey,
                              final @QueryParam("offset") Integer offset,
                              final @QueryParam("limit") Integer limit) throws IOException {
        // Read the same way as in restGetAssociatedCommits: null means an unpaginated response.
        PaginationUtils.PaginationParameters paginationParameters = PaginationUtils.checkPaginationRequired(offset, limit, validationUtil);

        final Issue issue = issueManager.getIssueObject(issueKey);
        final ApplicationUser currentUser = permissionManager.getCurrentUser();

        // A blank key, or a key with no matching issue, needs only general read access; an
        // existing issue needs read access to that issue. A non-blank key of a missing issue
        // therefore passes on general access and still goes to the index lookup below.
        if (StringUtils.isBlank(issueKey) || null == issue) {
            if (!permissionManager.hasReadAccess(currentUser)) {
                throw new AccessDeniedException();
            }
        } else if (!permissionManager.hasReadAccess(issue, currentUser)) {
            throw new AccessDeniedException();
        }

        // A blank key collects the branches of all permitted repositories. Otherwise the result is
        // the union of branches over the indexed revisions for this issue key.
        Set<String> branches = StringUtils.isBlank(issueKey) ?
                getAllBranches(currentUser) :
                BRANCHES.apply(revisionsIndexManager
                        .getLogEntriesByIssuesNoCommit(Collections.singleton(issueKey), currentUser).revisionInfoList);

        // Pages are cut from a HashSet, so which branches fall on which page follows set iteration
        // order. The total is the size of the whole set.
        if(paginationParameters != null){
            return PaginationUtils.createPaginationResponse(branches.size(), paginationParameters.getOffset(),
                    paginationParameters.getLimit(), "branches",
                    PaginationUtils.paginateCollectionIfNeeded(branches, paginationParameters));
        } else {
            final GetBranchesResponse resp = new GetBranchesResponse();
            resp.setBranches(branches);
            resp.setSuccess(true);

            return Response.ok(resp).build();
        }
    }

    /**
     * Creates one permission-check state and reuses it for each repository. Only repositories that
     * pass the check add their persisted branches, and names shared across repositories collapse
     * into one entry.
     */
    private Set<String> getAllBranches(ApplicationUser currentUser){
        Set<String> branches = new HashSet<>();

        final GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();

        for (SingleGitManager repository : manager.getSingleGitManagerList()) {
            if (gitRepositoryPermissionManager
                    .safeCheckRepositoryPermissionForAUser(state, repository, currentUser)) {
                branches.addAll(repository.getPersistedBranches());
            }
        }

        return branches;
    }
}
