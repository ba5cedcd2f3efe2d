/* Stand-in for the GitLab client (GitlabAPI): only what the plug-in calls or overrides, each a call on the GitLab REST API v4. */
package org.gitlab.api;

import com.alnodex.common.util.IOFunction;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.gitlab.api.http.GitlabHTTPRequestor;
import org.gitlab.api.models.CommitComment;
import org.gitlab.api.models.CreateGroupRequest;
import org.gitlab.api.models.GitlabAccessLevel;
import org.gitlab.api.models.GitlabAward;
import org.gitlab.api.models.GitlabBranch;
import org.gitlab.api.models.GitlabBuildVariable;
import org.gitlab.api.models.GitlabCommit;
import org.gitlab.api.models.GitlabCommitComparison;
import org.gitlab.api.models.GitlabCommitDiff;
import org.gitlab.api.models.GitlabCommitStatus;
import org.gitlab.api.models.GitlabDeployment;
import org.gitlab.api.models.GitlabGroup;
import org.gitlab.api.models.GitlabGroupMember;
import org.gitlab.api.models.GitlabIssue;
import org.gitlab.api.models.GitlabJiraProperties;
import org.gitlab.api.models.GitlabJob;
import org.gitlab.api.models.GitlabLabel;
import org.gitlab.api.models.GitlabMergeRequest;
import org.gitlab.api.models.GitlabMilestone;
import org.gitlab.api.models.GitlabNamespace;
import org.gitlab.api.models.GitlabNote;
import org.gitlab.api.models.GitlabPipeline;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabProjectHook;
import org.gitlab.api.models.GitlabProjectMember;
import org.gitlab.api.models.GitlabRepositoryFile;
import org.gitlab.api.models.GitlabRepositoryTree;
import org.gitlab.api.models.GitlabSSHKey;
import org.gitlab.api.models.GitlabServiceEmailOnPush;
import org.gitlab.api.models.GitlabServiceJira;
import org.gitlab.api.models.GitlabSession;
import org.gitlab.api.models.GitlabSimpleRepositoryFile;
import org.gitlab.api.models.GitlabSystemHook;
import org.gitlab.api.models.GitlabTag;
import org.gitlab.api.models.GitlabTrigger;
import org.gitlab.api.models.GitlabUpload;
import org.gitlab.api.models.GitlabUser;
import org.gitlab.api.models.GitlabVersion;

/**
 * A client of one GitLab server's REST API. A personal access token goes in the
 * {@code PRIVATE-TOKEN} header, a login and password as HTTP Basic authentication. List methods
 * without a {@link Pagination} read every page; with one, they read that page only.
 */
public class GitlabAPI implements Cloneable {

    private final String hostUrl;
    private final String apiNamespace;
    private final boolean loginPasswdAuthRefused;
    private int requestTimeout;
    private boolean ignoreCertificateErrors;
    private String username;
    private String password;
    private Proxy proxy;
    private String userAgent;
    private volatile int amountOfProjects;
    /**
     * Complete project listings by query, shared with the clones.
     */
    private final Map<String, List<GitlabProject>> projectsCache = new ConcurrentHashMap<>();

    /**
     * A client without credentials; {@code loginPasswdAuthRefused} makes the password of
     * {@link #create} a token.
     */
    public GitlabAPI(int apiVersion, String hostUrl, int requestTimeout, boolean ignoreCertificateErrors,
            boolean loginPasswdAuthRefused) {
        // Every trailing slash is cut here, so a host ending in "//" loses both slashes. The
        // client library's GitlabAPI constructor removes only the last trailing slash.
        this.hostUrl = String.valueOf(hostUrl).replaceAll("/+$", "");
        this.apiNamespace = "/api/v" + apiVersion;
        this.requestTimeout = requestTimeout;
        this.ignoreCertificateErrors = ignoreCertificateErrors;
        this.loginPasswdAuthRefused = loginPasswdAuthRefused;
    }

    /**
     * Connects to the API v4 of {@code hostUrl} and checks the credentials by reading the current
     * user: a 401 there gives {@link GitlabWrongCredentialsException}.
     */
    public static GitlabAPI create(String hostUrl, String username, String password, int requestTimeout,
            boolean ignoreCertificateErrors, boolean loginPasswdAuthRefused) throws IOException {
        GitlabAPI api = new GitlabAPI(4, hostUrl, requestTimeout, ignoreCertificateErrors, loginPasswdAuthRefused);
        api.username = username;
        api.password = password;
        try {
            api.getUser();
        } catch (GitlabAPIException e) {
            if (e.getResponseCode() == 401) {
                throw new GitlabWrongCredentialsException(e);
            }
            throw e;
        }
        return api;
    }

    private GitlabHTTPRequestor request(String method) {
        if (password == null) {
            return new GitlabHTTPRequestor(this, method, null, null);
        }
        if (loginPasswdAuthRefused) {
            return new GitlabHTTPRequestor(this, method, "PRIVATE-TOKEN", password);
        }
        return new GitlabHTTPRequestor(this, method, "Authorization",
                "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    private static String enc(Object pathSegment) {
        return URLEncoder.encode(String.valueOf(pathSegment), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String project(Serializable projectId) {
        return "/projects/" + enc(projectId);
    }

    private static String mergeRequest(GitlabMergeRequest mergeRequest) {
        return project(mergeRequest.getProjectId()) + "/merge_requests/" + mergeRequest.getIid();
    }

    private static String issue(GitlabIssue issue) {
        return project(issue.getProjectId()) + "/issues/" + issue.getIid();
    }

    private static <T> List<T> list(T[] items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
    }

    private static String day(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * Reads the projects of {@code queryParams} (an API path, or a query on /projects) page by
     * page. API errors come out as {@link GitlabAPIRuntimeException}.
     */
    private List<GitlabProject> listProjects(String queryParams, int perPage, int max, IOFunction<String, String> textFilter,
            BiConsumer<List<GitlabProject>, Boolean> acceptor, Runnable onStartFetching, Runnable onFetchingStartProcessing)
            throws IOException {
        String tail = queryParams == null || queryParams.isEmpty() ? "/projects"
                : queryParams.startsWith("/") ? queryParams : "/projects?" + queryParams;
        GitlabHTTPRequestor requestor = retrieve().with("per_page", perPage);
        boolean[] started = {false};
        if (onStartFetching != null) {
            onStartFetching.run();
        }
        try {
            List<GitlabProject> projects = requestor.pages(tail, GitlabProject[].class, textFilter, max, (page, last) -> {
                amountOfProjects = requestor.getTotal();
                if (!started[0] && onFetchingStartProcessing != null) {
                    onFetchingStartProcessing.run();
                }
                started[0] = true;
                if (acceptor != null) {
                    acceptor.accept(page, last);
                }
            });
            amountOfProjects = amountOfProjects < 0 ? projects.size() : amountOfProjects;
            return projects;
        } catch (GitlabAPIException e) {
            throw new GitlabAPIRuntimeException(e);
        }
    }

    /**
     * At most {@code maxProjectsCount} projects; {@code responseFilter}, when given, rewrites each
     * page's JSON before it is read.
     */
    public List<GitlabProject> getProjects(String queryParams, int maxProjectsCount,
            IOFunction<String, String> responseFilter) throws IOException {
        return listProjects(queryParams, Math.max(1, Math.min(100, maxProjectsCount)), maxProjectsCount, responseFilter, null, null, null);
    }

    public List<GitlabProject> getOwnedProjects() throws IOException {
        return retrieve().with("owned", true).getAll("/projects", GitlabProject[].class);
    }

    public List<GitlabProject> getStarredProjects() throws IOException {
        return retrieve().with("starred", true).getAll("/projects", GitlabProject[].class);
    }

    public List<GitlabProject> getProjectsViaSudo(GitlabUser user) throws IOException {
        return retrieve().with("sudo", user.getId()).getAll("/projects", GitlabProject[].class);
    }

    public GitlabUpload uploadFile(GitlabProject project, File file) throws IOException {
        return dispatch().with("file", file).to(project(project.getId()) + "/uploads", GitlabUpload.class);
    }

    public GitlabPipeline getProjectPipeline(GitlabProject project, GitlabPipeline pipelineStub) throws IOException {
        return getProjectPipeline(project.getId(), pipelineStub.getId());
    }

    public GitlabPipeline getProjectPipeline(Integer projectId, Integer pipelineId) throws IOException {
        return retrieve().to(project(projectId) + "/pipelines/" + pipelineId, GitlabPipeline.class);
    }

    public List<GitlabPipeline> getProjectPipelines(GitlabProject project) throws IOException {
        return getProjectPipelines(project.getId(), (Date) null);
    }

    public List<GitlabPipeline> getProjectPipelines(GitlabProject project, Date createdAfter) throws IOException {
        return getProjectPipelines(project.getId(), createdAfter);
    }

    public List<GitlabPipeline> getProjectPipelines(Integer projectId, Date createdAfter) throws IOException {
        return retrieve().with("created_after", createdAfter).getAll(project(projectId) + "/pipelines", GitlabPipeline[].class);
    }

    public List<GitlabPipeline> getProjectPipelines(Integer projectId) throws IOException {
        return getProjectPipelines(projectId, (Date) null);
    }

    public List<GitlabPipeline> getProjectPipelines(GitlabProject project, Pagination pagination, Date createdAfter) throws IOException {
        return getProjectPipelines(project.getId(), pagination, createdAfter);
    }

    public List<GitlabPipeline> getProjectPipelines(Integer projectId, Pagination pagination, Date createdAfter) throws IOException {
        return list(retrieve().with(pagination).with("created_after", createdAfter).to(project(projectId) + "/pipelines", GitlabPipeline[].class));
    }

    public List<GitlabJob> getPipelineJobs(GitlabProject project, Integer pipelineId) throws IOException {
        return getPipelineJobs(project.getId(), pipelineId);
    }

    public List<GitlabJob> getPipelineJobs(Integer projectId, Integer pipelineId) throws IOException {
        return retrieve().getAll(project(projectId) + "/pipelines/" + pipelineId + "/jobs", GitlabJob[].class);
    }

    public List<GitlabJob> getProjectJobs(GitlabProject project) throws IOException {
        return getProjectJobs(project.getId());
    }

    public List<GitlabDeployment> getProjectDeployments(GitlabProject project) throws IOException {
        return getProjectDeployments(project.getId(), (Date) null);
    }

    public List<GitlabDeployment> getProjectDeployments(GitlabProject project, Date updatedAfter) throws IOException {
        return getProjectDeployments(project.getId(), updatedAfter);
    }

    /**
     * GitLab takes {@code updated_after} only with the deployments ordered by {@code updated_at}.
     */
    public List<GitlabDeployment> getProjectDeployments(Integer projectId, Date updatedAfter) throws IOException {
        return retrieve().with("updated_after", updatedAfter).with("order_by", updatedAfter == null ? null : "updated_at")
                .getAll(project(projectId) + "/deployments", GitlabDeployment[].class);
    }

    public List<GitlabDeployment> getProjectDeployments(Integer projectId) throws IOException {
        return getProjectDeployments(projectId, (Date) null);
    }

    public List<GitlabDeployment> getProjectDeployments(GitlabProject project, Pagination pagination, Date updatedAfter) throws IOException {
        return getProjectDeployments(project.getId(), pagination, updatedAfter);
    }

    public List<GitlabDeployment> getProjectDeployments(Integer projectId, Pagination pagination, Date updatedAfter) throws IOException {
        return list(retrieve().with(pagination).with("updated_after", updatedAfter).with("order_by", updatedAfter == null ? null : "updated_at")
                .to(project(projectId) + "/deployments", GitlabDeployment[].class));
    }

    public List<GitlabJob> getProjectJobs(Integer projectId) throws IOException {
        return retrieve().getAll(project(projectId) + "/jobs", GitlabJob[].class);
    }

    public GitlabJob getProjectJob(Integer projectId, Long jobId) throws IOException {
        return retrieve().to(project(projectId) + "/jobs/" + jobId, GitlabJob.class);
    }

    public byte[] getJobArtifact(GitlabProject project, GitlabJob job) throws IOException {
        return getJobArtifact(project.getId(), job.getId());
    }

    public byte[] getJobArtifact(Integer projectId, Long jobId) throws IOException {
        return retrieve().to(project(projectId) + "/jobs/" + jobId + "/artifacts", byte[].class);
    }

    public GitlabProject createProject(GitlabProject project) throws IOException {
        return dispatch().with("name", project.getName()).with("description", project.getDescription())
                .with("default_branch", project.getDefaultBranch())
                .with("namespace_id", project.getNamespace() == null ? null : project.getNamespace().getId())
                .to("/projects", GitlabProject.class);
    }

    public GitlabProject createProject(String projectName) throws IOException {
        return dispatch().with("name", projectName).to("/projects", GitlabProject.class);
    }

    public GitlabProject createProjectForGroup(String projectName, GitlabGroup group) throws IOException {
        return createProjectForGroup(projectName, group, null, null);
    }

    public GitlabProject createProjectForGroup(String projectName, GitlabGroup group, String description) throws IOException {
        return createProjectForGroup(projectName, group, description, null);
    }

    public GitlabProject createProjectForGroup(String projectName, GitlabGroup group, String description,
            String visibility) throws IOException {
        return dispatch().with("name", projectName).with("namespace_id", group.getId()).with("description", description)
                .with("visibility", visibility).to("/projects", GitlabProject.class);
    }

    private static GitlabHTTPRequestor projectParams(GitlabHTTPRequestor requestor, String name, String description,
            Boolean issuesEnabled, Boolean wallEnabled, Boolean mergeRequestsEnabled, Boolean wikiEnabled,
            Boolean snippetsEnabled, String visibility) {
        return requestor.with("name", name).with("description", description).with("issues_enabled", issuesEnabled)
                .with("wall_enabled", wallEnabled).with("merge_requests_enabled", mergeRequestsEnabled)
                .with("wiki_enabled", wikiEnabled).with("snippets_enabled", snippetsEnabled).with("visibility", visibility);
    }

    public GitlabProject createProject(String name, Integer namespaceId, String description,
            Boolean issuesEnabled, Boolean wallEnabled, Boolean mergeRequestsEnabled,
            Boolean wikiEnabled, Boolean snippetsEnabled, Boolean publik, String visibility,
            String importUrl) throws IOException {
        return projectParams(dispatch(), name, description, issuesEnabled, wallEnabled, mergeRequestsEnabled, wikiEnabled,
                snippetsEnabled, visibility).with("namespace_id", namespaceId).with("public", publik)
                .with("import_url", importUrl).to("/projects", GitlabProject.class);
    }

    public GitlabProject createUserProject(Integer userId, String name) throws IOException {
        return dispatch().with("name", name).to("/projects/user/" + userId, GitlabProject.class);
    }

    public GitlabProject createUserProject(Integer userId, String name, String description,
            String defaultBranch, Boolean issuesEnabled, Boolean wallEnabled,
            Boolean mergeRequestsEnabled, Boolean wikiEnabled,
            Boolean snippetsEnabled, String visibility, String importUrl)
            throws IOException {
        return projectParams(dispatch(), name, description, issuesEnabled, wallEnabled, mergeRequestsEnabled, wikiEnabled,
                snippetsEnabled, visibility).with("default_branch", defaultBranch).with("import_url", importUrl)
                .to("/projects/user/" + userId, GitlabProject.class);
    }

    public GitlabProject updateProject(Integer id, String name, String description,
            String defaultBranch, Boolean issuesEnabled,
            Boolean wallEnabled, Boolean mergeRequestsEnabled,
            Boolean wikiEnabled, Boolean snippetsEnabled, String visibility)
            throws IOException {
        return projectParams(request("PUT"), name, description, issuesEnabled, wallEnabled, mergeRequestsEnabled, wikiEnabled,
                snippetsEnabled, visibility).with("default_branch", defaultBranch).to(project(id), GitlabProject.class);
    }

    public void deleteProject(Serializable id) throws IOException {
        request("DELETE").to(project(id), null);
    }

    public List<GitlabMergeRequest> getOpenMergeRequests(Serializable projectId) throws IOException {
        return getMergeRequestsWithStatus(projectId, "opened");
    }

    public List<GitlabMergeRequest> getOpenMergeRequests(Serializable projectId,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(projectId, "opened", pagination);
    }

    public List<GitlabMergeRequest> getOpenMergeRequests(GitlabProject target) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), "opened");
    }

    public List<GitlabMergeRequest> getOpenMergeRequests(GitlabProject target,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), "opened", pagination);
    }

    public List<GitlabMergeRequest> getMergedMergeRequests(Serializable projectId) throws IOException {
        return getMergeRequestsWithStatus(projectId, "merged");
    }

    public List<GitlabMergeRequest> getMergedMergeRequests(Serializable projectId,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(projectId, "merged", pagination);
    }

    public List<GitlabMergeRequest> getMergedMergeRequests(GitlabProject target) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), "merged");
    }

    public List<GitlabMergeRequest> getMergedMergeRequests(GitlabProject target,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), "merged", pagination);
    }

    public List<GitlabMergeRequest> getClosedMergeRequests(Serializable projectId) throws IOException {
        return getMergeRequestsWithStatus(projectId, "closed");
    }

    public List<GitlabMergeRequest> getClosedMergeRequests(Serializable projectId,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(projectId, "closed", pagination);
    }

    public List<GitlabMergeRequest> getClosedMergeRequests(GitlabProject target) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), "closed");
    }

    public List<GitlabMergeRequest> getClosedMergeRequests(GitlabProject target,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), "closed", pagination);
    }

    public List<GitlabMergeRequest> getMergeRequestsWithStatus(Serializable projectId,
            String state) throws IOException {
        return retrieve().with("state", state).getAll(project(projectId) + "/merge_requests", GitlabMergeRequest[].class);
    }

    public List<GitlabMergeRequest> getMergeRequestsWithStatus(Serializable projectId,
            String state, Pagination pagination) throws IOException {
        return list(retrieve().with("state", state).with(pagination).to(project(projectId) + "/merge_requests", GitlabMergeRequest[].class));
    }

    public List<GitlabMergeRequest> getMergeRequestsWithStatus(GitlabProject target,
            String state) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), state);
    }

    public List<GitlabMergeRequest> getMergeRequestsWithStatus(GitlabProject target,
            String state, Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), state, pagination);
    }

    public List<GitlabMergeRequest> getMergeRequests(Serializable projectId) throws IOException {
        return getMergeRequestsWithStatus(projectId, null);
    }

    public List<GitlabMergeRequest> getMergeRequests(Serializable projectId,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(projectId, null, pagination);
    }

    public List<GitlabMergeRequest> getMergeRequests(GitlabProject target) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), null);
    }

    public List<GitlabMergeRequest> getMergeRequests(GitlabProject target,
            Pagination pagination) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), null, pagination);
    }

    public List<GitlabMergeRequest> getAllMergeRequests(GitlabProject target) throws IOException {
        return getMergeRequestsWithStatus(target.getId(), null);
    }

    public List<GitlabMergeRequest> getMergeRequestsUpdatedSince(Serializable projectId,
            Date updatedAfter) throws IOException {
        return retrieve().with("updated_after", updatedAfter).getAll(project(projectId) + "/merge_requests", GitlabMergeRequest[].class);
    }

    public GitlabCommit cherryPick(Serializable projectId, String sha,
            String targetBranchName) throws IOException {
        return dispatch().with("branch", targetBranchName)
                .to(project(projectId) + "/repository/commits/" + enc(sha) + "/cherry_pick", GitlabCommit.class);
    }

    public GitlabCommit cherryPick(GitlabProject target, String sha,
            String targetBranchName) throws IOException {
        return cherryPick(target.getId(), sha, targetBranchName);
    }

    public GitlabMergeRequest getMergeRequestByIid(Serializable projectId, Integer mergeRequestIid) throws IOException {
        return retrieve().to(project(projectId) + "/merge_requests/" + mergeRequestIid, GitlabMergeRequest.class);
    }

    public GitlabMergeRequest getMergeRequestChanges(Serializable projectId,
            Integer mergeRequestIid) throws IOException {
        return retrieve().to(project(projectId) + "/merge_requests/" + mergeRequestIid + "/changes", GitlabMergeRequest.class);
    }

    public GitlabMergeRequest getMergeRequest(GitlabProject project, Integer mergeRequestId) throws IOException {
        return getMergeRequestByIid(project.getId(), mergeRequestId);
    }

    public GitlabMergeRequest createMergeRequest(Serializable projectId, String sourceBranch,
            String targetBranch, Integer assigneeId, String title) throws IOException {
        return createMergeRequest(projectId, sourceBranch, targetBranch, assigneeId, title, null);
    }

    public GitlabMergeRequest createMergeRequest(Serializable projectId, String sourceBranch, String targetBranch,
            Integer assigneeId, String title, String description) throws IOException {
        return dispatch().with("source_branch", sourceBranch).with("target_branch", targetBranch).with("assignee_id", assigneeId)
                .with("title", title).with("description", description)
                .to(project(projectId) + "/merge_requests", GitlabMergeRequest.class);
    }

    public GitlabMergeRequest updateMergeRequest(Serializable projectId,
            Integer mergeRequestIid, String targetBranch, Integer assigneeId,
            String title, String description, String stateEvent, String labels)
            throws IOException {
        return request("PUT").with("target_branch", targetBranch).with("assignee_id", assigneeId).with("title", title)
                .with("description", description).with("state_event", stateEvent).with("labels", labels)
                .to(project(projectId) + "/merge_requests/" + mergeRequestIid, GitlabMergeRequest.class);
    }

    public GitlabMergeRequest acceptMergeRequest(GitlabProject target, Integer mergeRequestIid, String mergeCommitMessage) throws IOException {
        return request("PUT").with("merge_commit_message", mergeCommitMessage)
                .to(project(target.getId()) + "/merge_requests/" + mergeRequestIid + "/merge", GitlabMergeRequest.class);
    }

    public List<GitlabCommit> getMergeRequestCommits(Serializable projectId,
            Integer mergeRequestIid) throws IOException {
        return retrieve().getAll(project(projectId) + "/merge_requests/" + mergeRequestIid + "/commits", GitlabCommit[].class);
    }

    public GitlabNote getNote(GitlabMergeRequest mergeRequest, Integer noteId) throws IOException {
        return retrieve().to(mergeRequest(mergeRequest) + "/notes/" + noteId, GitlabNote.class);
    }

    public List<GitlabNote> getNotes(GitlabMergeRequest mergeRequest) throws IOException {
        return list(retrieve().to(mergeRequest(mergeRequest) + "/notes", GitlabNote[].class));
    }

    public List<GitlabNote> getAllNotes(GitlabMergeRequest mergeRequest) throws IOException {
        return retrieve().getAll(mergeRequest(mergeRequest) + "/notes", GitlabNote[].class);
    }

    public GitlabCommit getCommit(Serializable projectId, String sha) throws IOException {
        return retrieve().to(project(projectId) + "/repository/commits/" + enc(sha), GitlabCommit.class);
    }

    public List<GitlabCommit> getCommits(GitlabMergeRequest mergeRequest) throws IOException {
        return retrieve().getAll(mergeRequest(mergeRequest) + "/commits", GitlabCommit[].class);
    }

    public List<GitlabCommit> getCommits(GitlabMergeRequest mergeRequest, Pagination pagination) throws IOException {
        return list(retrieve().with(pagination).to(mergeRequest(mergeRequest) + "/commits", GitlabCommit[].class));
    }

    public List<GitlabCommit> getLastCommits(Serializable projectId) throws IOException {
        return getCommits(projectId, null, null);
    }

    public List<GitlabCommit> getLastCommits(Serializable projectId, String branchOrTagName) throws IOException {
        return getCommits(projectId, null, branchOrTagName);
    }

    public List<GitlabCommit> getCommits(Serializable projectId, Pagination pagination,
            String branchOrTagName) throws IOException {
        return list(retrieve().with(pagination).with("ref_name", branchOrTagName)
                .to(project(projectId) + "/repository/commits", GitlabCommit[].class));
    }

    public List<GitlabCommit> getAllCommits(Serializable projectId) throws IOException {
        return getAllCommits(projectId, null, null);
    }

    public List<GitlabCommit> getAllCommits(Serializable projectId, String branchOrTagName) throws IOException {
        return getAllCommits(projectId, null, branchOrTagName);
    }

    /**
     * Every page, each of the size {@code pagination} gives.
     */
    public List<GitlabCommit> getAllCommits(Serializable projectId, Pagination pagination,
            String branchOrTagName) throws IOException {
        return retrieve().with(pagination).with("ref_name", branchOrTagName)
                .getAll(project(projectId) + "/repository/commits", GitlabCommit[].class);
    }

    public List<GitlabCommitDiff> getCommitDiffs(Serializable projectId,
            String sha) throws IOException {
        return retrieve().getAll(project(projectId) + "/repository/commits/" + enc(sha) + "/diff", GitlabCommitDiff[].class);
    }

    public List<GitlabCommitDiff> getCommitDiffs(Serializable projectId,
            String sha, Pagination pagination) throws IOException {
        return list(retrieve().with(pagination).to(project(projectId) + "/repository/commits/" + enc(sha) + "/diff", GitlabCommitDiff[].class));
    }

    public GitlabCommitComparison compareCommits(Serializable targetProject, String from,
            String to) throws IOException {
        return compareCommits(targetProject, from, to, null);
    }

    public GitlabCommitComparison compareCommits(Serializable targetProject, String from,
            String to, Pagination pagination) throws IOException {
        return retrieve().with("from", from).with("to", to).with(pagination)
                .to(project(targetProject) + "/repository/compare", GitlabCommitComparison.class);
    }

    public List<GitlabCommitStatus> getCommitStatuses(GitlabProject target, String ref) throws IOException {
        return retrieve().getAll(project(target.getId()) + "/repository/commits/" + enc(ref) + "/statuses", GitlabCommitStatus[].class);
    }

    public List<GitlabCommitStatus> getCommitStatuses(GitlabProject target, String ref,
            Pagination pagination) throws IOException {
        return list(retrieve().with(pagination)
                .to(project(target.getId()) + "/repository/commits/" + enc(ref) + "/statuses", GitlabCommitStatus[].class));
    }

    public GitlabCommitStatus createCommitStatus(GitlabProject target, String sha, String state,
            String ref, String name, String targetUrl, String description) throws IOException {
        return dispatch().with("state", state).with("ref", ref).with("name", name).with("target_url", targetUrl)
                .with("description", description).to(project(target.getId()) + "/statuses/" + enc(sha), GitlabCommitStatus.class);
    }

    public byte[] getRawFileContent(GitlabProject target, String sha, String filePath) throws IOException {
        return getRawFileContent(target.getId(), sha, filePath);
    }

    public byte[] getRawFileContent(Integer repositoryId, String sha, String filePath) throws IOException {
        return retrieve().with("ref", sha).to(project(repositoryId) + "/repository/files/" + enc(filePath) + "/raw", byte[].class);
    }

    public byte[] getRawBlobContent(GitlabProject target, String sha) throws IOException {
        return retrieve().to(project(target.getId()) + "/repository/blobs/" + enc(sha) + "/raw", byte[].class);
    }

    public byte[] getFileArchive(GitlabProject target) throws IOException {
        return retrieve().to(project(target.getId()) + "/repository/archive", byte[].class);
    }

    public List<GitlabRepositoryTree> getRepositoryTree(GitlabProject project, String path,
            String ref, boolean recursive) throws IOException {
        return retrieve().with("path", path).with("ref", ref).with("recursive", recursive)
                .getAll(project(project.getId()) + "/repository/tree", GitlabRepositoryTree[].class);
    }

    public GitlabRepositoryFile getRepositoryFile(GitlabProject project, String filePath,
            String ref) throws IOException {
        return retrieve().with("ref", ref).to(project(project.getId()) + "/repository/files/" + enc(filePath), GitlabRepositoryFile.class);
    }

    public GitlabSimpleRepositoryFile createRepositoryFile(GitlabProject project, String filePath,
            String branchName, String commitMsg, String content) throws IOException {
        return dispatch().with("branch", branchName).with("commit_message", commitMsg).with("content", content)
                .to(project(project.getId()) + "/repository/files/" + enc(filePath), GitlabSimpleRepositoryFile.class);
    }

    public GitlabSimpleRepositoryFile updateRepositoryFile(GitlabProject project, String filePath,
            String branchName, String commitMsg, String content) throws IOException {
        return request("PUT").with("branch", branchName).with("commit_message", commitMsg).with("content", content)
                .to(project(project.getId()) + "/repository/files/" + enc(filePath), GitlabSimpleRepositoryFile.class);
    }

    /**
     * GitLab answers a deletion with no content, so the result is null unless it sends a body.
     */
    public GitlabSimpleRepositoryFile deleteRepositoryFile(GitlabProject project, String filePath,
            String branchName, String commitMsg) throws IOException {
        return request("DELETE").with("branch", branchName).with("commit_message", commitMsg)
                .to(project(project.getId()) + "/repository/files/" + enc(filePath), GitlabSimpleRepositoryFile.class);
    }

    public GitlabNote updateNote(GitlabMergeRequest mergeRequest, Integer noteId,
            String body) throws IOException {
        return request("PUT").with("body", body).to(mergeRequest(mergeRequest) + "/notes/" + noteId, GitlabNote.class);
    }

    public GitlabNote createNote(GitlabMergeRequest mergeRequest, String body) throws IOException {
        return dispatch().with("body", body).to(mergeRequest(mergeRequest) + "/notes", GitlabNote.class);
    }

    public void deleteNote(GitlabMergeRequest mergeRequest, GitlabNote note) throws IOException {
        request("DELETE").to(mergeRequest(mergeRequest) + "/notes/" + note.getId(), null);
    }

    public List<GitlabBranch> getBranches(Serializable projectId) throws IOException {
        return retrieve().getAll(project(projectId) + "/repository/branches", GitlabBranch[].class);
    }

    public List<GitlabBranch> getBranches(GitlabProject project) throws IOException {
        return getBranches(project.getId());
    }

    public void createBranch(GitlabProject project, String branchName, String ref) throws IOException {
        createBranch(project.getId(), branchName, ref);
    }

    public void createBranch(Serializable projectId, String branchName,
            String ref) throws IOException {
        dispatch().with("branch", branchName).with("ref", ref).to(project(projectId) + "/repository/branches", null);
    }

    public void deleteBranch(Serializable projectId,
            String branchName) throws IOException {
        request("DELETE").to(project(projectId) + "/repository/branches/" + enc(branchName), null);
    }

    public GitlabBranch getBranch(Serializable projectId,
            String branchName) throws IOException {
        return retrieve().to(project(projectId) + "/repository/branches/" + enc(branchName), GitlabBranch.class);
    }

    public GitlabBranch getBranch(GitlabProject project,
            String branchName) throws IOException {
        return getBranch(project.getId(), branchName);
    }

    public void protectBranch(GitlabProject project, String branchName) throws IOException {
        dispatch().with("name", branchName).to(project(project.getId()) + "/protected_branches", null);
    }

    /**
     * Developers get push or merge access when allowed; otherwise maintainers only.
     */
    public void protectBranchWithDeveloperOptions(GitlabProject project, String branchName,
            boolean developers_can_push, boolean developers_can_merge) throws IOException {
        dispatch().with("name", branchName)
                .with("push_access_level", (developers_can_push ? GitlabAccessLevel.DEVELOPER : GitlabAccessLevel.MAINTAINER).accessValue)
                .with("merge_access_level", (developers_can_merge ? GitlabAccessLevel.DEVELOPER : GitlabAccessLevel.MAINTAINER).accessValue)
                .to(project(project.getId()) + "/protected_branches", null);
    }

    public void unprotectBranch(GitlabProject project, String branchName) throws IOException {
        request("DELETE").to(project(project.getId()) + "/protected_branches/" + enc(branchName), null);
    }

    public List<GitlabProjectHook> getProjectHooks(Serializable projectId) throws IOException {
        return retrieve().getAll(project(projectId) + "/hooks", GitlabProjectHook[].class);
    }

    public List<GitlabProjectHook> getProjectHooks(GitlabProject project) throws IOException {
        return getProjectHooks(project.getId());
    }

    public GitlabProjectHook getProjectHook(GitlabProject project,
            String hookId) throws IOException {
        return retrieve().to(project(project.getId()) + "/hooks/" + enc(hookId), GitlabProjectHook.class);
    }

    public GitlabProjectHook addProjectHook(GitlabProject project, String hookUrl) throws IOException {
        return addProjectHook(project, hookUrl, null);
    }

    public GitlabProjectHook addProjectHook(GitlabProject project, String hookUrl, String token)
            throws IOException {
        return dispatch().with("url", hookUrl).with("token", token).to(project(project.getId()) + "/hooks", GitlabProjectHook.class);
    }

    public GitlabProjectHook addProjectHook(Serializable projectId, String url,
            boolean push_events, boolean issues_events, boolean merge_requests_events,
            boolean tag_push_events, boolean enable_ssl_verification) throws IOException {
        return dispatch().with("url", url).with("push_events", push_events).with("issues_events", issues_events)
                .with("merge_requests_events", merge_requests_events).with("tag_push_events", tag_push_events)
                .with("enable_ssl_verification", enable_ssl_verification).to(project(projectId) + "/hooks", GitlabProjectHook.class);
    }

    public GitlabProjectHook editProjectHook(GitlabProject project, String hookId,
            String hookUrl) throws IOException {
        return request("PUT").with("url", hookUrl).to(project(project.getId()) + "/hooks/" + enc(hookId), GitlabProjectHook.class);
    }

    public void deleteProjectHook(GitlabProjectHook hook) throws IOException {
        request("DELETE").to(project(hook.getProjectId()) + "/hooks/" + hook.getId(), null);
    }

    public void deleteProjectHook(GitlabProject project, String hookId) throws IOException {
        request("DELETE").to(project(project.getId()) + "/hooks/" + enc(hookId), null);
    }

    public List<GitlabIssue> getIssues(GitlabProject repo) throws IOException {
        return retrieve().getAll(project(repo.getId()) + "/issues", GitlabIssue[].class);
    }

    public GitlabIssue getIssue(Serializable projectId, Integer id) throws IOException {
        return retrieve().to(project(projectId) + "/issues/" + id, GitlabIssue.class);
    }

    public GitlabIssue createIssue(int projectId, int assigneeId, Integer milestoneId,
            String labels, String description, String title) throws IOException {
        return dispatch().with("assignee_id", assigneeId).with("milestone_id", milestoneId).with("labels", labels)
                .with("description", description).with("title", title).to(project(projectId) + "/issues", GitlabIssue.class);
    }

    public GitlabIssue moveIssue(Integer projectId, Integer issueId, Integer targetProjectId)
            throws IOException {
        return dispatch().with("to_project_id", targetProjectId).to(project(projectId) + "/issues/" + issueId + "/move", GitlabIssue.class);
    }

    /**
     * A null action leaves the state as it is.
     */
    public GitlabIssue editIssue(int projectId, int issueId, int assigneeId,
            int milestoneId, String labels, String description, String title,
            GitlabIssue.Action action) throws IOException {
        return request("PUT").with("assignee_id", assigneeId).with("milestone_id", milestoneId).with("labels", labels)
                .with("description", description).with("title", title)
                .with("state_event", action == null ? null : action.name().toLowerCase())
                .to(project(projectId) + "/issues/" + issueId, GitlabIssue.class);
    }

    public GitlabNote getNote(GitlabIssue issue, Integer noteId) throws IOException {
        return retrieve().to(issue(issue) + "/notes/" + noteId, GitlabNote.class);
    }

    public List<GitlabNote> getNotes(GitlabIssue issue) throws IOException {
        return retrieve().getAll(issue(issue) + "/notes", GitlabNote[].class);
    }

    public GitlabNote createNote(Serializable projectId, Integer issueIid, String body) throws IOException {
        return dispatch().with("body", body).to(project(projectId) + "/issues/" + issueIid + "/notes", GitlabNote.class);
    }

    public GitlabNote createNote(GitlabIssue issue, String body) throws IOException {
        return createNote(issue.getProjectId(), issue.getIid(), body);
    }

    public void deleteNote(Serializable projectId, Integer issueId, GitlabNote note) throws IOException {
        request("DELETE").to(project(projectId) + "/issues/" + issueId + "/notes/" + note.getId(), null);
    }

    public void deleteNote(GitlabIssue issue, GitlabNote note) throws IOException {
        deleteNote(issue.getProjectId(), issue.getIid(), note);
    }

    public List<GitlabLabel> getLabels(Serializable repositoryId) throws IOException {
        return retrieve().getAll(project(repositoryId) + "/labels", GitlabLabel[].class);
    }

    public List<GitlabLabel> getLabels(GitlabProject repo) throws IOException {
        return getLabels(repo.getId());
    }

    public GitlabLabel createLabel(Serializable projectId, String name, String color) throws IOException {
        return dispatch().with("name", name).with("color", color).to(project(projectId) + "/labels", GitlabLabel.class);
    }

    public GitlabLabel createLabel(Serializable projectId, GitlabLabel label) throws IOException {
        return dispatch().with(label).to(project(projectId) + "/labels", GitlabLabel.class);
    }

    public void deleteLabel(Serializable projectId, String label) throws IOException {
        request("DELETE").to(project(projectId) + "/labels/" + enc(label), null);
    }

    public void deleteLabel(Serializable projectId, GitlabLabel label) throws IOException {
        deleteLabel(projectId, label.getName());
    }

    public GitlabLabel updateLabel(Serializable projectId, String label, String newName,
            String newColor) throws IOException {
        return request("PUT").with("new_name", newName).with("color", newColor)
                .to(project(projectId) + "/labels/" + enc(label), GitlabLabel.class);
    }

    public List<GitlabMilestone> getMilestones(GitlabProject repo) throws IOException {
        return getMilestones(repo.getId());
    }

    public List<GitlabMilestone> getMilestones(Serializable repositoryId) throws IOException {
        return retrieve().getAll(project(repositoryId) + "/milestones", GitlabMilestone[].class);
    }

    public GitlabMilestone createMilestone(Serializable projectId, String title,
            String description, Date dueDate) throws IOException {
        return dispatch().with("title", title).with("description", description).with("due_date", day(dueDate))
                .to(project(projectId) + "/milestones", GitlabMilestone.class);
    }

    public GitlabMilestone createMilestone(Serializable projectId, GitlabMilestone milestone) throws IOException {
        return dispatch().with(milestone).to(project(projectId) + "/milestones", GitlabMilestone.class);
    }

    public GitlabMilestone updateMilestone(Serializable projectId, int milestoneId,
            String title, String description, Date dueDate, String stateEvent) throws IOException {
        return request("PUT").with("title", title).with("description", description).with("due_date", day(dueDate))
                .with("state_event", stateEvent).to(project(projectId) + "/milestones/" + milestoneId, GitlabMilestone.class);
    }

    public GitlabMilestone updateMilestone(Serializable projectId, GitlabMilestone milestone,
            String stateEvent) throws IOException {
        return request("PUT").with(milestone).with("state_event", stateEvent)
                .to(project(projectId) + "/milestones/" + milestone.getId(), GitlabMilestone.class);
    }

    public GitlabMilestone updateMilestone(GitlabMilestone milestone, String stateEvent) throws IOException {
        return updateMilestone(milestone.getProjectId(), milestone, stateEvent);
    }

    public GitlabProjectMember addProjectMember(GitlabProject project, GitlabUser targetUser, GitlabAccessLevel gitlabAccessLevel) throws IOException {
        return addProjectMember(project.getId(), targetUser.getId(), gitlabAccessLevel);
    }

    public GitlabProjectMember addProjectMember(Integer projectId, Integer targetUserId, GitlabAccessLevel gitlabAccessLevel) throws IOException {
        return dispatch().with("user_id", targetUserId).with("access_level", gitlabAccessLevel.accessValue)
                .to(project(projectId) + "/members", GitlabProjectMember.class);
    }

    public void deleteProjectMember(GitlabProject project, GitlabUser targetUser) throws IOException {
        deleteProjectMember(project.getId(), targetUser.getId());
    }

    public void deleteProjectMember(Integer projectId, Integer targetUserId) throws IOException {
        request("DELETE").to(project(projectId) + "/members/" + targetUserId, null);
    }

    public List<GitlabProjectMember> getProjectMembers(GitlabProject targetProject) throws IOException {
        return getProjectMembers(targetProject.getId());
    }

    public List<GitlabProjectMember> getProjectMembers(GitlabProject targetProject, Pagination pagination)
            throws IOException {
        return getProjectMembers(targetProject.getId(), pagination);
    }

    public List<GitlabProjectMember> getProjectMembers(Serializable projectId) throws IOException {
        return retrieve().getAll(project(projectId) + "/members", GitlabProjectMember[].class);
    }

    public List<GitlabProjectMember> getProjectMembers(Serializable projectId, Pagination pagination)
            throws IOException {
        return list(retrieve().with(pagination).to(project(projectId) + "/members", GitlabProjectMember[].class));
    }

    public List<GitlabProjectMember> getNamespaceMembers(GitlabNamespace namespace) throws IOException {
        return getNamespaceMembers(namespace.getId());
    }

    public List<GitlabProjectMember> getNamespaceMembers(Integer namespaceId) throws IOException {
        return retrieve().getAll("/groups/" + namespaceId + "/members", GitlabProjectMember[].class);
    }

    public void transfer(Integer targetNamespaceId, Integer targetProjectId) throws IOException {
        request("PUT").with("namespace", targetNamespaceId).to(project(targetProjectId) + "/transfer", null);
    }

    public GitlabSSHKey createDeployKey(Integer targetProjectId, String targetKeyTitle,
            String targetKeyData) throws IOException {
        return dispatch().with("title", targetKeyTitle).with("key", targetKeyData)
                .to(project(targetProjectId) + "/deploy_keys", GitlabSSHKey.class);
    }

    public GitlabSSHKey createPushDeployKey(Integer targetProjectId, String targetKeyTitle, String targetKeyData) throws IOException {
        return dispatch().with("title", targetKeyTitle).with("key", targetKeyData).with("can_push", true)
                .to(project(targetProjectId) + "/deploy_keys", GitlabSSHKey.class);
    }

    public void deleteDeployKey(Integer targetProjectId, Integer keyId) throws IOException {
        request("DELETE").to(project(targetProjectId) + "/deploy_keys/" + keyId, null);
    }

    public List<GitlabSSHKey> getDeployKeys(Integer projectId) throws IOException {
        return retrieve().getAll(project(projectId) + "/deploy_keys", GitlabSSHKey[].class);
    }

    public GitlabSession getCurrentSession() throws IOException {
        return retrieve().to("/user", GitlabSession.class);
    }

    public List<GitlabSystemHook> getSystemHooks() throws IOException {
        return retrieve().getAll("/hooks", GitlabSystemHook[].class);
    }

    public GitlabSystemHook addSystemHook(String targetURL) throws IOException {
        return dispatch().with("url", targetURL).to("/hooks", GitlabSystemHook.class);
    }

    public void testSystemHook(Integer hookId) throws IOException {
        dispatch().to("/hooks/" + hookId, null);
    }

    public GitlabSystemHook deleteSystemHook(Integer hookId) throws IOException {
        return request("DELETE").to("/hooks/" + hookId, GitlabSystemHook.class);
    }

    public CommitComment createCommitComment(Integer projectId, String sha,
            String note, String path, String line, String lineType) throws IOException {
        return dispatch().with("note", note).with("path", path).with("line", line).with("line_type", lineType)
                .to(project(projectId) + "/repository/commits/" + enc(sha) + "/comments", CommitComment.class);
    }

    public List<CommitComment> getCommitComments(Integer id, String sha) throws IOException {
        return retrieve().getAll(project(id) + "/repository/commits/" + enc(sha) + "/comments", CommitComment[].class);
    }

    public List<GitlabTag> getTags(Serializable repositoryId) throws IOException {
        return retrieve().getAll(project(repositoryId) + "/repository/tags", GitlabTag[].class);
    }

    public List<GitlabTag> getTags(GitlabProject project) throws IOException {
        return getTags(project.getId());
    }

    public GitlabTag addTag(Serializable projectId, String tagName, String commitName,
            String msg, String releaseDescription) throws IOException {
        return dispatch().with("tag_name", tagName).with("ref", commitName).with("message", msg)
                .with("release_description", releaseDescription).to(project(projectId) + "/repository/tags", GitlabTag.class);
    }

    public GitlabTag addTag(GitlabProject project, String tagName, String commitName,
            String msg, String releaseDescription) throws IOException {
        return addTag(project.getId(), tagName, commitName, msg, releaseDescription);
    }

    public void deleteTag(Serializable projectId, String tagName) throws IOException {
        request("DELETE").to(project(projectId) + "/repository/tags/" + enc(tagName), null);
    }

    public void deleteTag(GitlabProject project, String tagName) throws IOException {
        deleteTag(project.getId(), tagName);
    }

    public List<GitlabAward> getAllAwards(GitlabMergeRequest mergeRequest) throws IOException {
        return retrieve().getAll(mergeRequest(mergeRequest) + "/award_emoji", GitlabAward[].class);
    }

    public GitlabAward getAward(GitlabMergeRequest mergeRequest, Integer awardId) throws IOException {
        return retrieve().to(mergeRequest(mergeRequest) + "/award_emoji/" + awardId, GitlabAward.class);
    }

    public GitlabAward createAward(GitlabMergeRequest mergeRequest, String awardName) throws IOException {
        return dispatch().with("name", awardName).to(mergeRequest(mergeRequest) + "/award_emoji", GitlabAward.class);
    }

    public void deleteAward(GitlabMergeRequest mergeRequest, GitlabAward award) throws IOException {
        request("DELETE").to(mergeRequest(mergeRequest) + "/award_emoji/" + award.getId(), null);
    }

    public List<GitlabAward> getAllAwards(GitlabIssue issue) throws IOException {
        return retrieve().getAll(issue(issue) + "/award_emoji", GitlabAward[].class);
    }

    public GitlabAward getAward(GitlabIssue issue, Integer awardId) throws IOException {
        return retrieve().to(issue(issue) + "/award_emoji/" + awardId, GitlabAward.class);
    }

    public GitlabAward createAward(GitlabIssue issue, String awardName) throws IOException {
        return dispatch().with("name", awardName).to(issue(issue) + "/award_emoji", GitlabAward.class);
    }

    public void deleteAward(GitlabIssue issue, GitlabAward award) throws IOException {
        request("DELETE").to(issue(issue) + "/award_emoji/" + award.getId(), null);
    }

    public List<GitlabAward> getAllAwards(GitlabIssue issue, Integer noteId) throws IOException {
        return retrieve().getAll(issue(issue) + "/notes/" + noteId + "/award_emoji", GitlabAward[].class);
    }

    public GitlabAward getAward(GitlabIssue issue, Integer noteId, Integer awardId) throws IOException {
        return retrieve().to(issue(issue) + "/notes/" + noteId + "/award_emoji/" + awardId, GitlabAward.class);
    }

    public GitlabAward createAward(GitlabIssue issue, Integer noteId, String awardName) throws IOException {
        return dispatch().with("name", awardName).to(issue(issue) + "/notes/" + noteId + "/award_emoji", GitlabAward.class);
    }

    public void deleteAward(GitlabIssue issue, Integer noteId, GitlabAward award) throws IOException {
        request("DELETE").to(issue(issue) + "/notes/" + noteId + "/award_emoji/" + award.getId(), null);
    }

    public List<GitlabBuildVariable> getBuildVariables(Integer projectId) throws IOException {
        return retrieve().getAll(project(projectId) + "/variables", GitlabBuildVariable[].class);
    }

    public List<GitlabBuildVariable> getBuildVariables(GitlabProject project) throws IOException {
        return getBuildVariables(project.getId());
    }

    public GitlabBuildVariable getBuildVariable(Integer projectId, String key) throws IOException {
        return retrieve().to(project(projectId) + "/variables/" + enc(key), GitlabBuildVariable.class);
    }

    public GitlabBuildVariable getBuildVariable(GitlabProject project, String key) throws IOException {
        return getBuildVariable(project.getId(), key);
    }

    public GitlabBuildVariable createBuildVariable(Integer projectId, String key, String value)
            throws IOException {
        return dispatch().with("key", key).with("value", value).to(project(projectId) + "/variables", GitlabBuildVariable.class);
    }

    public GitlabBuildVariable createBuildVariable(Integer projectId, GitlabBuildVariable var) throws IOException {
        return dispatch().with(var).to(project(projectId) + "/variables", GitlabBuildVariable.class);
    }

    public void deleteBuildVariable(Integer projectId, String key) throws IOException {
        request("DELETE").to(project(projectId) + "/variables/" + enc(key), null);
    }

    public void deleteBuildVariable(Integer projectId, GitlabBuildVariable var) throws IOException {
        deleteBuildVariable(projectId, var.getKey());
    }

    public GitlabBuildVariable updateBuildVariable(Integer projectId, String key,
            String value) throws IOException {
        return request("PUT").with("value", value).to(project(projectId) + "/variables/" + enc(key), GitlabBuildVariable.class);
    }

    public List<GitlabTrigger> getPipelineTriggers(GitlabProject project) throws IOException {
        return retrieve().getAll(project(project.getId()) + "/triggers", GitlabTrigger[].class);
    }

    public GitlabServiceEmailOnPush getEmailsOnPush(Integer projectId) throws IOException {
        return retrieve().to(project(projectId) + "/services/emails-on-push", GitlabServiceEmailOnPush.class);
    }

    /**
     * True once GitLab has taken the change; a refusal is thrown.
     */
    public boolean updateEmailsOnPush(Integer projectId, String recipients) throws IOException {
        request("PUT").with("recipients", recipients).to(project(projectId) + "/services/emails-on-push", null);
        return true;
    }

    public GitlabServiceJira getJiraService(Integer projectId) throws IOException {
        return retrieve().to(project(projectId) + "/services/jira", GitlabServiceJira.class);
    }

    public boolean deleteJiraService(Integer projectId) throws IOException {
        request("DELETE").to(project(projectId) + "/services/jira", null);
        return true;
    }

    public boolean createOrEditJiraService(Integer projectId,
            GitlabJiraProperties gitLabJiraProperties) throws IOException {
        request("PUT").with(gitLabJiraProperties).to(project(projectId) + "/services/jira", null);
        return true;
    }

    public List<GitlabProject> searchProjects(String query) throws IOException {
        return retrieve().with("search", query).getAll("/projects", GitlabProject[].class);
    }

    public void shareProjectWithGroup(GitlabAccessLevel level, String expires, GitlabGroup group, GitlabProject gitlabProject) throws IOException {
        dispatch().with("group_id", group.getId()).with("group_access", level.accessValue).with("expires_at", expires)
                .to(project(gitlabProject.getId()) + "/share", null);
    }

    public void deleteSharedProjectGroupLink(GitlabGroup group,
            GitlabProject gitlabProject) throws IOException {
        deleteSharedProjectGroupLink(group.getId(), gitlabProject.getId());
    }

    public void deleteSharedProjectGroupLink(int groupID, int projectId) throws IOException {
        request("DELETE").to(project(projectId) + "/share/" + groupID, null);
    }

    public void setUserAgent(String name) {
        this.userAgent = name;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public GitlabVersion getVersion() throws IOException {
        return retrieve().to("/version", GitlabVersion.class);
    }

    /**
     * The tail is appended exactly as given. With API version 4, getAPIUrl("user") therefore gives
     * the host followed by "/api/v4user". The client library's GitlabAPI first adds a leading
     * slash to a tail that lacks one.
     */
    public URL getAPIUrl(String subUrl) throws IOException {
        return getUrl(apiNamespace + subUrl);
    }

    /**
     * A tail without a leading slash is joined directly onto the host here, while the client
     * library's GitlabAPI inserts the missing slash first.
     */
    public URL getUrl(String tailAPIUrl) throws IOException {
        return new URL(hostUrl + tailAPIUrl);
    }

    public List<GitlabUser> getUsers() throws IOException {
        return retrieve().getAll("/users", GitlabUser[].class);
    }

    public List<GitlabUser> findUsers(String usernameOrEmail) throws IOException {
        return retrieve().with("search", usernameOrEmail).getAll("/users", GitlabUser[].class);
    }

    public GitlabUser getUser() throws IOException {
        return retrieve().to("/user", GitlabUser.class);
    }

    public GitlabUser getUser(Integer user_id) throws IOException {
        return retrieve().to("/users/" + user_id, GitlabUser.class);
    }

    public GitlabUser getUserViaSudo(String username) throws IOException {
        return retrieve().with("sudo", username).to("/user", GitlabUser.class);
    }

    private static GitlabHTTPRequestor userParams(GitlabHTTPRequestor requestor, String email, String password,
            String username, String fullName, String skype, String linkedin, String twitter, String websiteUrl,
            Integer projectsLimit, String externUid, String providerName, String bio, Boolean isAdmin, Boolean canCreateGroup) {
        return requestor.with("email", email).with("password", password).with("username", username).with("name", fullName)
                .with("skype", skype).with("linkedin", linkedin).with("twitter", twitter).with("website_url", websiteUrl)
                .with("projects_limit", projectsLimit).with("extern_uid", externUid).with("provider", providerName)
                .with("bio", bio).with("admin", isAdmin).with("can_create_group", canCreateGroup);
    }

    public GitlabUser createUser(String email, String password, String username, String fullName,
            String skype, String linkedin, String twitter, String websiteUrl,
            Integer projectsLimit, String externUid, String providerName, String bio,
            Boolean isAdmin, Boolean canCreateGroup, Boolean skipConfirmation) throws IOException {
        return userParams(dispatch(), email, password, username, fullName, skype, linkedin, twitter, websiteUrl, projectsLimit,
                externUid, providerName, bio, isAdmin, canCreateGroup).with("skip_confirmation", skipConfirmation)
                .to("/users", GitlabUser.class);
    }

    public GitlabUser updateUser(Integer userId, String email, String password, String username,
            String fullName, String skype, String linkedin, String twitter,
            String websiteUrl, Integer projectsLimit, String externUid, String providerName,
            String bio, Boolean isAdmin, Boolean canCreateGroup) throws IOException {
        return userParams(request("PUT"), email, password, username, fullName, skype, linkedin, twitter, websiteUrl,
                projectsLimit, externUid, providerName, bio, isAdmin, canCreateGroup).to("/users/" + userId, GitlabUser.class);
    }

    public void blockUser(Integer userId) throws IOException {
        dispatch().to("/users/" + userId + "/block", null);
    }

    public void unblockUser(Integer userId) throws IOException {
        dispatch().to("/users/" + userId + "/unblock", null);
    }

    public GitlabSSHKey createSSHKey(Integer userId, String keyTitle, String keyData) throws IOException {
        return dispatch().with("title", keyTitle).with("key", keyData).to("/users/" + userId + "/keys", GitlabSSHKey.class);
    }

    public void deleteSSHKey(Integer userId, Integer keyId) throws IOException {
        request("DELETE").to("/users/" + userId + "/keys/" + keyId, null);
    }

    public List<GitlabSSHKey> getSSHKeys(Integer userId) throws IOException {
        return retrieve().getAll("/users/" + userId + "/keys", GitlabSSHKey[].class);
    }

    public GitlabSSHKey getSSHKey(Integer keyId) throws IOException {
        return retrieve().to("/keys/" + keyId, GitlabSSHKey.class);
    }

    public void deleteUser(Integer userId) throws IOException {
        request("DELETE").to("/users/" + userId, null);
    }

    public GitlabGroup getGroup(Integer groupId) throws IOException {
        return retrieve().to("/groups/" + groupId, GitlabGroup.class);
    }

    public GitlabGroup getGroup(String name) throws IOException {
        return retrieve().to("/groups/" + enc(name), GitlabGroup.class);
    }

    public List<GitlabGroup> getGroups() throws IOException {
        return retrieve().getAll("/groups", GitlabGroup[].class);
    }

    public List<GitlabGroup> getGroupsViaSudo(String sudoUsername, Pagination pagination) throws IOException {
        return list(retrieve().with("sudo", sudoUsername).with(pagination).to("/groups", GitlabGroup[].class));
    }

    public List<GitlabProject> getGroupProjects(GitlabGroup group) throws IOException {
        return getGroupProjects(group.getId());
    }

    public List<GitlabProject> getGroupProjects(Integer groupId) throws IOException {
        return retrieve().getAll("/groups/" + groupId + "/projects", GitlabProject[].class);
    }

    public List<GitlabGroupMember> getGroupMembers(GitlabGroup group) throws IOException {
        return getGroupMembers(group.getId());
    }

    public List<GitlabGroupMember> getGroupMembers(Integer groupId) throws IOException {
        return retrieve().getAll("/groups/" + groupId + "/members", GitlabGroupMember[].class);
    }

    public GitlabGroup createGroup(String name) throws IOException {
        return createGroup(name, name, null, null, null);
    }

    public GitlabGroup createGroup(String name, String path) throws IOException {
        return createGroup(name, path, null, null, null);
    }

    public GitlabGroup createGroupViaSudo(String name, String path, GitlabUser sudoUser) throws IOException {
        return createGroup(name, path, null, null, sudoUser);
    }

    public GitlabGroup createGroup(String name, String path, String ldapConnector, GitlabAccessLevel defaultAccess) throws IOException {
        return createGroup(name, path, ldapConnector, defaultAccess, null);
    }

    public GitlabGroup createGroup(CreateGroupRequest createGroupRequest, GitlabUser sudoUser) throws IOException {
        return dispatch().with(createGroupRequest).with("sudo", sudoUser == null ? null : sudoUser.getId()).to("/groups", GitlabGroup.class);
    }

    public GitlabGroup createGroup(String name, String path, String ldapConnector, GitlabAccessLevel gitlabAccessLevel, GitlabUser sudoUser) throws IOException {
        return dispatch().with("name", name).with("path", path).with("ldap_cn", ldapConnector)
                .with("ldap_access", gitlabAccessLevel == null ? null : gitlabAccessLevel.accessValue)
                .with("sudo", sudoUser == null ? null : sudoUser.getId()).to("/groups", GitlabGroup.class);
    }

    public GitlabGroupMember addGroupMember(GitlabGroup targetGroup, GitlabUser targetUser,
            GitlabAccessLevel gitlabAccessLevel) throws IOException {
        return addGroupMember(targetGroup.getId(), targetUser.getId(), gitlabAccessLevel);
    }

    public GitlabGroupMember addGroupMember(Integer targetGroupId, Integer targetUserId,
            GitlabAccessLevel gitlabAccessLevel) throws IOException {
        return dispatch().with("user_id", targetUserId).with("access_level", gitlabAccessLevel.accessValue)
                .to("/groups/" + targetGroupId + "/members", GitlabGroupMember.class);
    }

    public void deleteGroupMember(GitlabGroup targetGroup, GitlabUser targetUser) throws IOException {
        deleteGroupMember(targetGroup.getId(), targetUser.getId());
    }

    public void deleteGroupMember(Integer targetGroupId, Integer targetUserId) throws IOException {
        request("DELETE").to("/groups/" + targetGroupId + "/members/" + targetUserId, null);
    }

    public void deleteGroup(Integer targetGroupId) throws IOException {
        request("DELETE").to("/groups/" + targetGroupId, null);
    }

    public GitlabProject getProject(Serializable projectId) throws IOException {
        return retrieve().to(project(projectId), GitlabProject.class);
    }

    public GitlabProject getProject(String namespace, String projectName) throws IOException {
        return getProject(namespace + "/" + projectName);
    }

    public List<GitlabProject> getProjectsAndMonitorProgress(boolean ignoreCaches, int perPage, BiConsumer<List<GitlabProject>, Boolean> acceptor,
            Runnable onStartFetching, Runnable onFetchingStartProcessing) throws IOException {
        return getProjectsAndMonitorProgress(ignoreCaches, null, perPage, acceptor, onStartFetching, onFetchingStartProcessing);
    }

    /**
     * The number of projects GitLab reported ({@code X-Total}) for the last listing, or the number
     * read when it reported none.
     */
    public int getAmountOfProjects() {
        return amountOfProjects;
    }

    public List<GitlabProject> getProjectsAndMonitorProgress(String queryParams, int perPage, IOFunction<String, String> textFilter,
            BiConsumer<List<GitlabProject>, Boolean> acceptor, Runnable onStartFetching, Runnable onFetchingStartProcessing)
            throws IOException {
        return listProjects(queryParams, perPage, Integer.MAX_VALUE, textFilter, acceptor, onStartFetching, onFetchingStartProcessing);
    }

    /**
     * Unless {@code ignoreCaches}, a listing of the same query read before is handed out again
     * (to the acceptor as one last page) without asking GitLab.
     */
    public List<GitlabProject> getProjectsAndMonitorProgress(boolean ignoreCaches, String queryParams, int perPage,
            BiConsumer<List<GitlabProject>, Boolean> acceptor, Runnable onStartFetching, Runnable onFetchingStartProcessing)
            throws IOException {
        List<GitlabProject> projects = ignoreCaches ? null : projectsCache.get(String.valueOf(queryParams));
        if (projects != null) {
            amountOfProjects = projects.size();
            if (acceptor != null) {
                acceptor.accept(projects, true);
            }
            return projects;
        }
        projects = listProjects(queryParams, perPage, Integer.MAX_VALUE, null, acceptor, onStartFetching, onFetchingStartProcessing);
        projectsCache.put(String.valueOf(queryParams), projects);
        return projects;
    }

    /**
     * A POST request on this API.
     */
    public GitlabHTTPRequestor dispatch() {
        return request("POST");
    }

    public GitlabAPI proxy(Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    public Proxy getProxy() {
        return proxy;
    }

    /**
     * A copy with the same server, credentials and settings, sharing the project listings read.
     */
    @Override
    public GitlabAPI clone() {
        try {
            return (GitlabAPI) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public GitlabAPI ignoreCertificateErrors(boolean ignoreCertificateErrors) {
        this.ignoreCertificateErrors = ignoreCertificateErrors;
        return this;
    }

    public boolean isIgnoreCertificateErrors() {
        return ignoreCertificateErrors;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public GitlabAPI setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    /**
     * A GET request on this API.
     */
    public GitlabHTTPRequestor retrieve() {
        return request("GET");
    }
}
