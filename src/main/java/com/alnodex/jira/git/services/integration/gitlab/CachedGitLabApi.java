/*
 * Opens an authenticated GitLab API handle through the pool and performs repository, branch and
 * merge request calls on it. Each operation maps library failures into the plugin's exception
 * types. Library models are converted into the plugin's repository and merge request models. The
 * handle is obtained once, in the constructor, and every later method uses it, so a failed
 * connection means no instance exists at all.
 */
package com.alnodex.jira.git.services.integration.gitlab;

import com.alnodex.common.integration.GitLabApiPool;
import com.alnodex.common.util.ResponseJmespathTransformer;
import com.alnodex.jira.git.exceptions.SslHandshakeException;
import com.alnodex.jira.git.exceptions.external.BranchNotExistException;
import com.alnodex.jira.git.exceptions.external.CantConnectToGitLabException;
import com.alnodex.jira.git.exceptions.external.InsufficientScopeGitLabException;
import com.alnodex.jira.git.exceptions.external.WrappedGitlabAPIException;
import com.alnodex.jira.git.exceptions.external.WrappedGitlabBranchCreationException;
import com.alnodex.jira.git.exceptions.params.WrongUsernamePasswordException;
import com.alnodex.jira.git.exceptions.repository.WrongGitLabServerUrlException;
import com.alnodex.jira.git.services.integration.ExternalApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.GitLabRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.utils.EncryptedString;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang.StringUtils;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabAPIException;
import org.gitlab.api.GitlabAPIRuntimeException;
import org.gitlab.api.GitlabWrongCredentialsException;
import org.gitlab.api.Pagination;
import org.gitlab.api.models.GitlabCommit;
import org.gitlab.api.models.GitlabMergeRequest;
import org.gitlab.api.models.GitlabProject;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a {@link GitlabAPI} taken from the {@link GitLabApiPool} and translates its failures
 * into the plugin's own exceptions.
 */
public class CachedGitLabApi implements ExternalApi {

    private final static Logger log = LoggerFactory.getLogger(CachedGitLabApi.class);
    /**
     * Converts a library project into a GitLabRepository and passes null through as null, so
     * stream mapping of null elements yields null entries.
     */
    public static final Function<GitlabProject, ExternalRepository> TO_EXTERNAL_REPOSITORY
            = new Function<GitlabProject, ExternalRepository>() {
        @Override
        @Nullable
        public ExternalRepository apply(@Nullable GitlabProject gitlabProject) {
            if (null == gitlabProject) {
                return null;
            }

            // For a namespace path of "team/tools/" the stored path becomes "team/tools"; a path
            // without a trailing slash is kept unchanged.
            String path = gitlabProject.getNamespace().getPath();
            path = StringUtils.removeEnd(path, "/");//strip a trailing slash from the namespace path
            return new GitLabRepository(gitlabProject.getId(),
                    gitlabProject.getName(),
                    path,
                    gitlabProject.getDescription(),
                    gitlabProject.getDefaultBranch(),
                    gitlabProject.getWebUrl(),
                    gitlabProject.getSshUrl(),
                    gitlabProject.getHttpUrl(),
                    gitlabProject.isMergeRequestsEnabled());
        }
    };

    /**
     * Number of items requested per page when paging through merge requests.
     */
    private static final int DEFAULT_ITEMS_PER_PAGE = 50;

    /**
     * Set once in the constructor and shared by every call on this instance.
     */
    private final GitlabAPI api;

    public CachedGitLabApi(final String hostUrl,
                           final String username,
                           @Nonnull final EncryptedString password,
                           final boolean disableSslVerification,
                           boolean loginPasswdAuthRefused,
                           GitLabApiPool gitLabApiPool) {
        try {
            // The password is decrypted only here, for the pool lookup. An exception thrown inside
            // one of the catch handlers below is not caught by the later catch (Throwable) clause,
            // because sibling catch clauses never handle each other's throws.
            api = gitLabApiPool.get(hostUrl, username, password.decrypt(), 30000, disableSslVerification, loginPasswdAuthRefused);
        } catch (GitlabAPIException | GitlabAPIRuntimeException e) {
            try {
                String message = e.getMessage();
                // A null message becomes "", which JSONObject rejects with a JSONException, so
                // such failures fall through to CantConnectToGitLabException.
                JSONObject jsonObject = new JSONObject(message == null ? "" : message);
                // Only a JSON body whose "error" value is exactly "insufficient_scope" gets its
                // own exception. Non-JSON text, a missing "error" key or any other value leaves
                // the JSONException or the plain path to end at the generic connection error.
                if ("insufficient_scope".equals(jsonObject.getString("error"))) {
                    throw new InsufficientScopeGitLabException(e);
                }
            } catch (JSONException e1) {
            }
            throw new CantConnectToGitLabException(e);
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
            throw new SslHandshakeException(e);
        } catch (GitlabWrongCredentialsException e) {
            throw new WrongUsernamePasswordException(e);
        } catch (FileNotFoundException e) {
            throw new WrongGitLabServerUrlException(e);
        } catch (Throwable e) {
            throw new CantConnectToGitLabException(e);
        }
    }

    @Override
    public Collection<ExternalRepository> getRepositories(String apiPath, String apiFilter, int maxPingProjectCount) {
        try {
            // An empty or null filter sends null instead of a transformer. The limit is passed to
            // the library as given, so the caller decides between a capped ping and a full
            // listing.
            List<GitlabProject> projects = api.getProjects(apiPath, maxPingProjectCount, StringUtils.isEmpty(apiFilter) ? null : new ResponseJmespathTransformer(apiFilter));

            return projects
                    .stream()
                    .map(TO_EXTERNAL_REPOSITORY)
                    .collect(Collectors.toList());
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
            throw new SslHandshakeException(e);
        } catch (Throwable e) {
            // SSL handshake and peer verification failures keep their own exception, while every
            // other failure, including a null project list, is wrapped.
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Override
    public void createBranch(String gitLabProjectId, String creatingBranchName, String baseSha) {
        try {
            api.createBranch(gitLabProjectId, creatingBranchName, baseSha);
        } catch (Throwable e) {
            // The base SHA and new branch name are kept on the exception so the caller can report
            // which branch failed.
            throw new WrappedGitlabBranchCreationException(e, baseSha, creatingBranchName);
        }
    }

    @Override
    public void deleteBranch(String gitLabProjectId, String branchName, String commitId) {
        try {
            // The commit id is ignored here. A FileNotFoundException from the library is reported
            // as a missing branch.
            api.deleteBranch(gitLabProjectId, branchName);
        } catch (FileNotFoundException e) {
            throw new BranchNotExistException(e, branchName);
        } catch (Throwable e) {
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Override
    public boolean checkRepositoryPermissionForAUser(String externalRepoUID) {
        // Always returns false, whatever repository id is given, and makes no remote call.
        return false;
    }

    @Override
    public MergeRequest createMergeRequest(String gitLabProjectId, String sourceBranchName,
                                           String targetBranchName, String assigneeId, String title, String description) {
        // Parsing happens before the try block, so a non-numeric assignee id surfaces as a
        // NumberFormatException rather than a wrapped API exception. A null id creates the request
        // without an assignee.
        Integer assignee = assigneeId == null ? null : Integer.parseInt(assigneeId);
        try {
            GitlabMergeRequest apiRequest = api.createMergeRequest(gitLabProjectId, sourceBranchName,
                    targetBranchName, assignee, title, description);
            return new MergeRequest(apiRequest);
        } catch (Throwable e) {
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequests(String gitLabProjectId) {
        try {
            // Pages start at 1 and the loop stops only after a page comes back empty. With 120
            // merge requests and 50 per page, pages 1 to 4 are fetched with sizes 50, 50, 20 and
            // 0, so one extra request is always made.
            int page = 1;
            List<GitlabMergeRequest> mergeRequests = new ArrayList<>();
            List<GitlabMergeRequest> pageMergeRequests;
            do {
                Pagination pagination = new Pagination()
                        .withPage(page)
                        .withPerPage(DEFAULT_ITEMS_PER_PAGE);
                pageMergeRequests = api.getMergeRequests(gitLabProjectId, pagination);
                log.debug("Page {} has {} merge requests for the GitLab project with id {}", page, pageMergeRequests.size(), gitLabProjectId);
                mergeRequests.addAll(pageMergeRequests);
                page++;
            } while (!pageMergeRequests.isEmpty());
            log.debug("Total merge requests for the GitLab project with id {} are {}", gitLabProjectId, mergeRequests.size());

            return mergeRequests
                    .stream()
                    .map(MergeRequest::new)
                    .collect(Collectors.toList());

        } catch (Throwable e) {
            // A failure on any page discards the pages already collected and is wrapped.
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequestsUpdatedSince(String gitLabProjectId, Date since) {
        try {
            // Unlike getMergeRequests, this is a single library call with no explicit pagination
            // here.
            List<GitlabMergeRequest> mergeRequests = api.getMergeRequestsUpdatedSince(gitLabProjectId, since);
            return mergeRequests
                    .stream()
                    .map(MergeRequest::new)
                    .collect(Collectors.toList());

        } catch (Throwable e) {
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Nonnull
    @Override
    public Collection<String> getMergeRequestCommits(String gitLabProjectId, String mergeRequestId) {
        try {
            // The merge request id is parsed inside the try block, so a non-numeric id is wrapped
            // like any API failure. Only commit ids are returned, in the order the library gives.
            List<GitlabCommit> gitlabCommitList = api.getMergeRequestCommits(gitLabProjectId, Integer.parseInt(mergeRequestId));
            return
                    gitlabCommitList
                            .stream()
                            .map(GitlabCommit::getId)
                            .collect(Collectors.toList());

        } catch (Throwable e) {
            throw new WrappedGitlabAPIException(e);
        }

    }
}
