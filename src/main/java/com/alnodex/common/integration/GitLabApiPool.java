/*
 * Caches one GitlabAPI per distinct set of connection settings and hands callers a wrapper that
 * adds recovery around a chosen subset of API calls. get looks the settings up in an
 * insertion-ordered map. On a hit it wraps a clone; on a miss it serializes creation per settings
 * key, stores the new instance, and evicts the earliest-inserted key once the map grows past
 * maxSize. Each wrapper keeps its settings key and reaches its pool through the outer reference.
 * After an HTTP 401 it calls recreate to swap in a new instance and retry once; after any other
 * failure it calls remove. The pool map, the per-key monitor map and the eviction counter are
 * shared across threads and change only under one common monitor.
 */
package com.alnodex.common.integration;

import com.alnodex.common.util.IOFunction;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabAPIException;
import org.gitlab.api.Pagination;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful pool of {@code GitlabAPI}. Pool cares about {@code GitlabAPI.clone} and 401 HTTP error.
 *
 * @see GitlabAPI#clone()
 */
public class GitLabApiPool {

	private static final Logger log = LoggerFactory.getLogger(GitLabApiPool.class);

	/**
	 * The no-argument constructor uses this bound. With it, the 101st distinct key stored is the
	 * first to trigger an eviction.
	 */
	private static final int DEFAULT_MAX_POOL_SIZE = 100;

	/**
	 * Placeholder values passed to the superclass constructor of the wrapper.
	 */
	private static final String ANY_HOST = "http://unknown-gitlab.com";
	/**
	 * These zeros and false only satisfy the GitlabAPI constructor. Each delegating override in
	 * the wrapper reads from the inner api instead, so those overrides never consult the wrapper's
	 * own inherited fields.
	 */
	private static final int ANY_GITLAB_API_VERSION = 0;
	private static final int ANY_INTEGER = 0;
	private static final boolean ANY_BOOLEAN = false;


	/**
	 * Value key for the pool. Two instances built from equal arguments find the same pooled API,
	 * while any difference, including timeout or either flag, yields a separate entry. All fields
	 * are final, so a key cannot change while it sits in the maps.
	 */
	static public class GitLabCreationParams {

		protected final String hostUrl;

		private final String username;

		private final String password;

		/**
		 * Compared in equals but left out of hashCode, so keys that differ only here collide in
		 * hash yet stay distinct.
		 */
		private final int reqTimeout;

		private final boolean disableSslVerification;

		private final boolean loginPasswdAuthRefused;


		/**
		 * Stores the arguments as given. Null strings are accepted: they hash to 0 and equal only
		 * another null in equals.
		 */
		public GitLabCreationParams(String hostUrl, String username, String password, int reqTimeout,
				boolean disableSslVerification, boolean loginPasswdAuthRefused) {

			this.hostUrl = hostUrl;
			this.username = username;
			this.password = password;
			this.reqTimeout = reqTimeout;
			this.disableSslVerification = disableSslVerification;
			this.loginPasswdAuthRefused = loginPasswdAuthRefused;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			GitLabCreationParams that = (GitLabCreationParams) o;

			if (reqTimeout != that.reqTimeout) {
				return false;
			}
			if (disableSslVerification != that.disableSslVerification) {
				return false;
			}
			if (loginPasswdAuthRefused != that.loginPasswdAuthRefused) {
				return false;
			}
			// Example: hostUrl null on both sides passes through the second branch. Null on one
			// side only fails, in whichever branch applies.
			if (hostUrl != null ? !hostUrl.equals(that.hostUrl) : that.hostUrl != null) {
				return false;
			}
			if (username != null ? !username.equals(that.username) : that.username != null) {
				return false;
			}
			return password != null ? password.equals(that.password) : that.password == null;
		}

		@Override
		public int hashCode() {
			int result = hostUrl != null ? hostUrl.hashCode() : 0;
			result = 31 * result + (username != null ? username.hashCode() : 0);
			result = 31 * result + (password != null ? password.hashCode() : 0);
			return result;
		}
	}

	/**
	 * This lock guards pool, usedGitlabs and evictionsSinceLog. It is held only for map and counter
	 * updates and clones, never across a create call.
	 */
	private final Object lock = new Object();
	/**
	 * Per-key monitor objects. Threads missing the same key wait on one object, so creation for
	 * that key is serialized, while misses on different keys create in parallel. An entry survives
	 * recreate and is dropped together with its pool entry on eviction or remove.
	 */
	private Map<GitLabCreationParams, Object> usedGitlabs = new HashMap<>();
	/**
	 * LinkedHashMap in its default insertion order, so the first key of keySet is the earliest
	 * stored. A cache hit does not move a key; only a removal followed by a new put places it at
	 * the end.
	 */
	private Map<GitLabCreationParams, GitlabAPI> pool = new LinkedHashMap<>();
	/**
	 * Not final, but assigned only by the constructor.
	 */
	private int maxSize = DEFAULT_MAX_POOL_SIZE;
	/**
	 * Counts evictions since the last info message and is reset to zero each time it reaches
	 * maxSize.
	 */
	private int evictionsSinceLog = 0;

	public GitLabApiPool() {

		this(DEFAULT_MAX_POOL_SIZE);
	}

	/**
	 * Take maxSize 0: each miss stores a key, sees size 1 > 0 and evicts the key just stored, so
	 * nothing stays pooled. Meanwhile the counter reaches 1 >= 0 and logs on every such miss.
	 */
	public GitLabApiPool(int maxSize) {

		this.maxSize = maxSize;
	}

	@VisibleForTesting
	protected GitlabAPI get(
			String hostUrl, String username, String password, int reqTimeout, boolean disableSslVerification
	) throws IOException {

		return get(hostUrl, username, password, reqTimeout, disableSslVerification, false);
	}

	/**
	 * Builds a new key on every call. Value equality lets it find an entry created from an
	 * earlier, separate key object.
	 */
	public GitlabAPI get(
			String hostUrl, String username, String password, int reqTimeout, boolean disableSslVerification, boolean loginPasswdAuthRefused
	) throws IOException {

		return get(new GitLabCreationParams(hostUrl, username, password, reqTimeout, disableSslVerification,
				loginPasswdAuthRefused));
	}

	/**
	 * Returns a wrapper rather than the pooled instance, so callers get 401 retry and failure
	 * removal on the delegating methods. Lock order is fixed: lock alone, or paramLock then lock.
	 * The first block releases lock before paramLock is taken, so no thread waits for a per-key
	 * monitor while holding lock, which could otherwise deadlock with a creator that holds that
	 * monitor and needs lock.
	 */
	public GitlabAPI get(GitLabCreationParams params) throws IOException {

		GitlabAPI res;

		Object paramLock;

		// First pass holds only lock. A hit returns at once; a miss only secures the per-key
		// monitor.
		synchronized (lock) {
			res = pool.get(params);
			if (res != null) {
				// A hit wraps a clone made under lock, so each caller gets its own instance rather
				// than the object kept in pool.
				return new GitLabApiWrapper(res.clone(), params);
			}
			// The get-or-create of the monitor must happen under lock. Otherwise two threads could
			// each install a different object and both go on to create.
			paramLock = usedGitlabs.get(params);
			if (paramLock == null) {
				paramLock = new Object();
				usedGitlabs.put(params, paramLock);
			}
		}

		// Only threads with an equal key queue here, and the wait happens outside lock, so other
		// keys keep being served.
		synchronized (paramLock) {
			synchronized (lock) {
				// Checked again because a thread that held paramLock earlier may have created and
				// stored the instance while this one waited. Without this second look, every
				// waiter would call create in turn.
				res = pool.get(params);
				if (res != null) {
					return new GitLabApiWrapper(res.clone(), params);
				}
			}

			// create runs holding only paramLock. An exception from it propagates to the caller,
			// leaves pool unchanged and keeps the monitor in usedGitlabs for the next attempt.
			res = create(
					params.hostUrl, params.username, params.password, params.reqTimeout,
					params.disableSslVerification, params.loginPasswdAuthRefused
			);

			// A null from create becomes an IOException, so no wrapper is ever built around null.
			if (res == null) {
				throw new IOException("Can't create GitLabAPI");
			}

			GitLabApiWrapper wrapper;

			synchronized (lock) {
				// The store happens before the size check, so the new key counts toward the limit.
				// Being the newest, it is the one evicted only when maxSize is below 1.
				pool.put(params, res);
				if (pool.size() > maxSize) {
					// Evict the oldest entry
					GitLabCreationParams oldestKey = pool.keySet().iterator().next();
					// Example with maxSize 2: storing A, B, then C makes size 3. A, first in
					// iteration order, is removed from both maps, and B and C remain.
					pool.remove(oldestKey);
					// The monitor goes too, so usedGitlabs holds no entry for a key that eviction
					// has dropped.
					usedGitlabs.remove(oldestKey);

					evictionsSinceLog++;
					// With the default 100, the message appears on the 100th, 200th and every
					// further hundredth eviction counted from the last reset.
					if (evictionsSinceLog >= maxSize) {
						evictionsSinceLog = 0;

						log.info("GitLabApiPool has been invalidated fully. " +
								"Probably GitLabApiPool size should be increased.");
					}
				}

				// This wrapper holds the instance just stored, not a clone. Only cache hits hand
				// out clones; the creating caller shares the object kept in pool.
				wrapper = new GitLabApiWrapper(res, params);
			}

			return wrapper;
		}
	}

	/* Just for mocking */
	@VisibleForTesting
	GitlabAPI create(
			String hostUrl, String username, String password, int reqTimeout, boolean disableSslVerification,
			boolean loginPasswdAuthRefused
	) throws IOException {

		// Passes the key fields through unchanged. get treats a null result as failure.
		return GitlabAPI.create(
				hostUrl, username, password, reqTimeout, disableSslVerification, loginPasswdAuthRefused
		);
	}

	/**
	 * Drops only the pool entry and keeps the per-key monitor, then runs the normal get path, so
	 * creation for this key still serializes on that monitor. get returns nothing but
	 * GitLabApiWrapper instances, which the cast in doSafely relies on.
	 */
	GitlabAPI recreate(GitLabCreationParams params) throws IOException {

		synchronized (lock) {
			pool.remove(params);
		}

		return get(params);
	}

	/**
	 * Forgets both the pooled instance and its monitor, so the next get for the key starts from
	 * scratch. Removing an absent key leaves both maps unchanged.
	 */
	void remove(GitLabCreationParams params) throws IOException {

		synchronized (lock) {
			pool.remove(params);
			usedGitlabs.remove(params);
		}
	}


	@VisibleForTesting
	class GitLabApiWrapper extends GitlabAPI {

		/**
		 * Not final: doSafely replaces it after a 401, so every later call through this same
		 * wrapper uses the recreated instance.
		 */
		private GitlabAPI api;
		/**
		 * The key handed to recreate and remove; it is the same object get used to look up or
		 * store the entry.
		 */
		private final GitLabCreationParams params;

		public GitLabApiWrapper(GitlabAPI api, GitLabCreationParams params) {

			super(ANY_GITLAB_API_VERSION, ANY_HOST, ANY_INTEGER, ANY_BOOLEAN, ANY_BOOLEAN);
			this.api = api;
			this.params = params;
		}

		@VisibleForTesting
		GitlabAPI getApi() {

			return api;
		}

		/*
		 * Runs the call; on 401 the API is recreated and the call is retried once.
		 * Any failure drops the pooled entry.
		 */
		private <T> T doSafely(CallableGitLabAPIMethod<T> function) throws IOException {

			// Catch order matters. The GitlabAPIException clause handles responses with a status
			// code, and the Throwable clause takes everything else, including unchecked exceptions
			// and errors.
			try {
				return function.call();
			} catch (GitlabAPIException ex) {
				// Example: a first call answered with 401 leads to recreate, then the same
				// function runs again against the new api. If that second run fails with anything,
				// even another 401, the entry is removed and the error rethrown, so each call is
				// retried at most once.
				if (401 == ex.getResponseCode()) {
					// The replacement is the instance inside the wrapper that get returns, so
					// recreate adds no level of delegation. An exception from recreate leaves this
					// catch block directly; the sibling catch below never sees it. By then
					// recreate has already removed the pooled instance.
					api = ((GitLabApiWrapper) GitLabApiPool.this.recreate(params)).getApi();
					try {
						return function.call();
					} catch (Throwable ex2) {
						// ex2 is never reassigned, so precise rethrow lets it leave a method that
						// declares only IOException.
						GitLabApiPool.this.remove(params);
						throw ex2;
					}
				}
				// Any other status code, such as 404 or 500, drops the pooled entry and rethrows
				// the original exception.
				GitLabApiPool.this.remove(params);
				throw ex;
			} catch (Throwable ex) {
				// Unchecked exceptions and errors also remove the entry. Rethrowing the Throwable
				// compiles because ex is never reassigned and the try body can throw only
				// IOException or unchecked throwables.
				GitLabApiPool.this.remove(params);
				throw ex;
			}
		}

		/* Only the delegating methods below are supported; the rest throw UnsupportedOperationException */

		@Override
		public List<GitlabProject> getProjects(String queryParams, int maxProjectsCount,
				IOFunction<String, String> responseFilter) throws IOException {
			// The anonymous class here and the lambdas below are interchangeable, since
			// CallableGitLabAPIMethod has a single method.
			return doSafely(new CallableGitLabAPIMethod<List<GitlabProject>>() {
				@Override
				public List<GitlabProject> call() throws IOException {
					return getApi().getProjects(queryParams, maxProjectsCount, responseFilter);
				}
			});
		}

		/**
		 * Unsupported methods throw before doSafely is reached, so calling one leaves the pooled
		 * entry in place.
		 */
		@Override
		public List<GitlabProject> getOwnedProjects() throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public List<GitlabProject> getStarredProjects() throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public List<GitlabProject> getProjectsViaSudo(GitlabUser user) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabUpload uploadFile(GitlabProject project, File file) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabPipeline getProjectPipeline(GitlabProject project, GitlabPipeline pipelineStub) throws IOException {
			// Each lambda calls getApi() on every run, so both the first attempt and the retry see
			// the current inner instance.
			return doSafely(() -> getApi().getProjectPipeline(project, pipelineStub));
		}

		@Override
		public GitlabPipeline getProjectPipeline(Integer projectId, Integer pipelineId) throws IOException {
			return doSafely(() -> getApi().getProjectPipeline(projectId, pipelineId));
		}

		@Override
		public List<GitlabPipeline> getProjectPipelines(GitlabProject project) throws IOException {
			return doSafely(() -> getApi().getProjectPipelines(project));
		}

		/**
		 * These overloads differ only in how the project is given and whether a Date or Pagination
		 * is passed along; each forwards its arguments unchanged.
		 */
		@Override
		public List<GitlabPipeline> getProjectPipelines(GitlabProject project, Date createdAfter) throws IOException {
			return doSafely(() -> getApi().getProjectPipelines(project, createdAfter));
		}

		@Override
		public List<GitlabPipeline> getProjectPipelines(Integer projectId, Date createdAfter) throws IOException {
			return doSafely(() -> getApi().getProjectPipelines(projectId, createdAfter));
		}

		@Override
		public List<GitlabPipeline> getProjectPipelines(Integer projectId) throws IOException {
			return doSafely(() -> getApi().getProjectPipelines(projectId));
		}

		@Override
		public List<GitlabPipeline> getProjectPipelines(GitlabProject project, Pagination pagination, Date createdAfter) throws IOException {
			return doSafely(() -> getApi().getProjectPipelines(project, pagination, createdAfter));
		}

		@Override
		public List<GitlabPipeline> getProjectPipelines(Integer projectId, Pagination pagination, Date createdAfter) throws IOException {
			return doSafely(() -> getApi().getProjectPipelines(projectId, pagination, createdAfter));
		}

		@Override
		public List<GitlabJob> getPipelineJobs(GitlabProject project, Integer pipelineId) throws IOException {
			return doSafely(() -> getApi().getPipelineJobs(project, pipelineId));
		}

		@Override
		public List<GitlabJob> getPipelineJobs(Integer projectId, Integer pipelineId) throws IOException {
			return doSafely(() -> getApi().getPipelineJobs(projectId, pipelineId));
		}

		@Override
		public List<GitlabJob> getProjectJobs(GitlabProject project) throws IOException { throw new UnsupportedOperationException(); }

		/**
		 * Deployment lookups follow the same pattern as the pipeline overloads above, including
		 * the single retry after a 401.
		 */
		@Override
		public List<GitlabDeployment> getProjectDeployments(GitlabProject project) throws IOException {
			return doSafely(() -> getApi().getProjectDeployments(project));
		}

		@Override
		public List<GitlabDeployment> getProjectDeployments(GitlabProject project, Date updatedAfter) throws IOException {
			return doSafely(() -> getApi().getProjectDeployments(project, updatedAfter));
		}

		@Override
		public List<GitlabDeployment> getProjectDeployments(Integer projectId, Date updatedAfter) throws IOException {
			return doSafely(() -> getApi().getProjectDeployments(projectId, updatedAfter));
		}

		@Override
		public List<GitlabDeployment> getProjectDeployments(Integer projectId) throws IOException {
			return doSafely(() -> getApi().getProjectDeployments(projectId));
		}

		@Override
		public List<GitlabDeployment> getProjectDeployments(GitlabProject project, Pagination pagination, Date updatedAfter) throws IOException {
			return doSafely(() -> getApi().getProjectDeployments(project, pagination, updatedAfter));
		}

		@Override
		public List<GitlabDeployment> getProjectDeployments(Integer projectId, Pagination pagination, Date updatedAfter) throws IOException {
			return doSafely(() -> getApi().getProjectDeployments(projectId, pagination, updatedAfter));
		}

		@Override
		public List<GitlabJob> getProjectJobs(Integer projectId) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabJob getProjectJob(Integer projectId, Long jobId) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public byte[] getJobArtifact(GitlabProject project, GitlabJob job) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public byte[] getJobArtifact(Integer projectId, Long jobId) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabProject createProject(GitlabProject project) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabProject createProject(String projectName) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabProject createProjectForGroup(String projectName, GitlabGroup group) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabProject createProjectForGroup(String projectName, GitlabGroup group, String description) throws IOException { throw new UnsupportedOperationException(); }

		@Override
		public GitlabProject createProjectForGroup(String projectName, GitlabGroup group, String description,
				String visibility) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		public GitlabProject createProject(String name, Integer namespaceId, String description,
				Boolean issuesEnabled, Boolean wallEnabled, Boolean mergeRequestsEnabled,
				Boolean wikiEnabled, Boolean snippetsEnabled, Boolean publik, String visibility,
				String importUrl) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProject createUserProject(Integer userId, String name) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		public GitlabProject createUserProject(Integer userId, String name, String description,
				String defaultBranch, Boolean issuesEnabled, Boolean wallEnabled,
				Boolean mergeRequestsEnabled, Boolean wikiEnabled,
				Boolean snippetsEnabled, String visibility, String importUrl)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		public GitlabProject updateProject(Integer id, String name, String description,
				String defaultBranch, Boolean issuesEnabled,
				Boolean wallEnabled, Boolean mergeRequestsEnabled,
				Boolean wikiEnabled, Boolean snippetsEnabled, String visibility)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteProject(Serializable id) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getOpenMergeRequests(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getOpenMergeRequests(Serializable projectId,
				Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getOpenMergeRequests(GitlabProject target) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getOpenMergeRequests(GitlabProject target,
				Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergedMergeRequests(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergedMergeRequests(Serializable projectId,
					Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergedMergeRequests(GitlabProject target) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergedMergeRequests(GitlabProject target,
				Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getClosedMergeRequests(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getClosedMergeRequests(Serializable projectId,
				Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getClosedMergeRequests(GitlabProject target) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getClosedMergeRequests(GitlabProject target,
				Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergeRequestsWithStatus(Serializable projectId,
				String state) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergeRequestsWithStatus(Serializable projectId,
				String state, Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergeRequestsWithStatus(GitlabProject target,
				String state) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergeRequestsWithStatus(GitlabProject target,
				String state, Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Only the Serializable-id forms of getMergeRequests delegate; the GitlabProject forms
		 * below throw.
		 */
		@Override
		public List<GitlabMergeRequest> getMergeRequests(final Serializable projectId) throws IOException {
			return doSafely(new CallableGitLabAPIMethod<List<GitlabMergeRequest>>() {
				@Override
				public List<GitlabMergeRequest> call() throws IOException {
					return getApi().getMergeRequests(projectId);
				}
			});
		}

		@Override
		public List<GitlabMergeRequest> getMergeRequests(Serializable projectId,
				Pagination pagination) throws IOException {
			return doSafely(() -> getApi().getMergeRequests(projectId, pagination));
		}

		@Override
		public List<GitlabMergeRequest> getMergeRequests(GitlabProject target) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getMergeRequests(GitlabProject target,
				Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMergeRequest> getAllMergeRequests(GitlabProject target) throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * The final parameters let the anonymous class capture them; the lambda forms rely on
		 * effectively final parameters instead.
		 */
		@Override
		public List<GitlabMergeRequest> getMergeRequestsUpdatedSince(final Serializable projectId,
				final Date updatedAfter) throws IOException {
			return doSafely(new CallableGitLabAPIMethod<List<GitlabMergeRequest>>() {
				@Override
				public List<GitlabMergeRequest> call() throws IOException {
					return getApi().getMergeRequestsUpdatedSince(projectId, updatedAfter);
				}
			});
		}

		@Override
		public GitlabCommit cherryPick(Serializable projectId, String sha,
				String targetBranchName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabCommit cherryPick(GitlabProject target, String sha,
				String targetBranchName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMergeRequest getMergeRequestByIid(Serializable projectId, Integer mergeRequestIid) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMergeRequest getMergeRequestChanges(Serializable projectId,
				Integer mergeRequestIid) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMergeRequest getMergeRequest(GitlabProject project, Integer mergeRequestId) throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Write calls also pass through doSafely, so a 401 makes this creation request run a
		 * second time after recreate.
		 */
		@Override
		public GitlabMergeRequest createMergeRequest(final Serializable projectId, final String sourceBranch,
				final String targetBranch, final Integer assigneeId, final String title) throws IOException {
			return doSafely(new CallableGitLabAPIMethod<GitlabMergeRequest>() {
				@Override
				public GitlabMergeRequest call() throws IOException {
					return getApi().createMergeRequest(projectId, sourceBranch, targetBranch, assigneeId, title);
				}
			});
		}

		@Override
		public GitlabMergeRequest createMergeRequest(Serializable projectId, String sourceBranch, String targetBranch,
				Integer assigneeId, String title, String description) throws IOException {
			return doSafely(() -> getApi().createMergeRequest(projectId, sourceBranch, targetBranch, assigneeId, title, description));
		}

		@Override
		public GitlabMergeRequest updateMergeRequest(Serializable projectId,
				Integer mergeRequestIid, String targetBranch, Integer assigneeId,
				String title, String description, String stateEvent, String labels)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMergeRequest acceptMergeRequest(GitlabProject target, Integer mergeRequestIid, String mergeCommitMessage) throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Delegated like the merge request reads, so a failure here also removes the pooled entry
		 * for this key.
		 */
		@Override
		public List<GitlabCommit> getMergeRequestCommits(Serializable projectId,
				Integer mergeRequestIid) throws IOException {
			return doSafely(() -> getApi().getMergeRequestCommits(projectId, mergeRequestIid));
		}

		@Override
		public GitlabNote getNote(GitlabMergeRequest mergeRequest, Integer noteId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabNote> getNotes(GitlabMergeRequest mergeRequest) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabNote> getAllNotes(GitlabMergeRequest mergeRequest) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabCommit getCommit(Serializable projectId, String sha) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getCommits(GitlabMergeRequest mergeRequest) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getCommits(GitlabMergeRequest mergeRequest, Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getLastCommits(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getLastCommits(Serializable projectId, String branchOrTagName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getCommits(Serializable projectId, Pagination pagination,
				String branchOrTagName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getAllCommits(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getAllCommits(Serializable projectId, String branchOrTagName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommit> getAllCommits(Serializable projectId, Pagination pagination,
				String branchOrTagName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommitDiff> getCommitDiffs(Serializable projectId,
				String sha) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommitDiff> getCommitDiffs(Serializable projectId,
				String sha, Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabCommitComparison compareCommits(Serializable targetProject, String from,
				String to) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabCommitComparison compareCommits(Serializable targetProject, String from,
				String to, Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommitStatus> getCommitStatuses(GitlabProject target, String ref) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabCommitStatus> getCommitStatuses(GitlabProject target, String ref,
				Pagination pagination
		) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabCommitStatus createCommitStatus(GitlabProject target, String sha, String state,
				String ref, String name, String targetUrl, String description
		) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] getRawFileContent(GitlabProject target, String sha, String filePath) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] getRawFileContent(Integer repositoryId, String sha, String filePath) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] getRawBlobContent(GitlabProject target, String sha) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] getFileArchive(GitlabProject target) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabRepositoryTree> getRepositoryTree(GitlabProject project, String path,
				String ref, boolean recursive) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabRepositoryFile getRepositoryFile(GitlabProject project, String filePath,
				String ref) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSimpleRepositoryFile createRepositoryFile(GitlabProject project, String filePath,
				String branchName, String commitMsg, String content) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSimpleRepositoryFile updateRepositoryFile(GitlabProject project, String filePath,
				String branchName, String commitMsg, String content) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSimpleRepositoryFile deleteRepositoryFile(GitlabProject project, String filePath,
				String branchName, String commitMsg) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabNote updateNote(GitlabMergeRequest mergeRequest, Integer noteId,
				String body) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabNote createNote(GitlabMergeRequest mergeRequest, String body) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteNote(GitlabMergeRequest mergeRequest, GitlabNote note) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabBranch> getBranches(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabBranch> getBranches(GitlabProject project) throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Void has no instances, so the callable returns null and the void method discards
		 * doSafely's result.
		 */
		@Override
		public void createBranch(final GitlabProject project, final String branchName, final String ref) throws IOException {
			doSafely(new CallableGitLabAPIMethod<Void>() {
				@Override
				public Void call() throws IOException {
					getApi().createBranch(project, branchName, ref);
					return null;
				}
			});
		}

		@Override
		public void createBranch(final Serializable projectId, final String branchName,
				final String ref) throws IOException {
			doSafely(new CallableGitLabAPIMethod<Void>() {
				@Override
				public Void call() throws IOException {
					getApi().createBranch(projectId, branchName, ref);
					return null;
				}
			});
		}

		/**
		 * Like createBranch, a 401 makes the deletion run again against the recreated instance.
		 */
		@Override
		public void deleteBranch(final Serializable projectId,
				final String branchName) throws IOException {
			doSafely(new CallableGitLabAPIMethod<Void>() {
				@Override
				public Void call() throws IOException {
					getApi().deleteBranch(projectId, branchName);
					return null;
				}
			});
		}

		/**
		 * Both getBranch forms delegate, one by id and one by project object, unlike getBranches,
		 * which throws.
		 */
		@Override
		public GitlabBranch getBranch(final Serializable projectId,
				final String branchName) throws IOException {
			return doSafely(new CallableGitLabAPIMethod<GitlabBranch>() {
				@Override
				public GitlabBranch call() throws IOException {
					return getApi().getBranch(projectId, branchName);
				}
			});
		}

		@Override
		public GitlabBranch getBranch(final GitlabProject project,
				final String branchName) throws IOException {
			return doSafely(new CallableGitLabAPIMethod<GitlabBranch>() {
				@Override
				public GitlabBranch call() throws IOException {
					return getApi().getBranch(project, branchName);
				}
			});
		}

		@Override
		public void protectBranch(GitlabProject project, String branchName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void protectBranchWithDeveloperOptions(GitlabProject project, String branchName,
				boolean developers_can_push, boolean developers_can_merge) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void unprotectBranch(GitlabProject project, String branchName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectHook> getProjectHooks(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectHook> getProjectHooks(GitlabProject project) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProjectHook getProjectHook(GitlabProject project,
				String hookId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProjectHook addProjectHook(GitlabProject project, String hookUrl) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProjectHook addProjectHook(GitlabProject project, String hookUrl, String token)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProjectHook addProjectHook(Serializable projectId, String url,
				boolean push_events, boolean issues_events, boolean merge_requests_events,
				boolean tag_push_events, boolean enable_ssl_verification) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProjectHook editProjectHook(GitlabProject project, String hookId,
				String hookUrl) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteProjectHook(GitlabProjectHook hook) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteProjectHook(GitlabProject project, String hookId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabIssue> getIssues(GitlabProject repo) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabIssue getIssue(Serializable projectId, Integer id) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabIssue createIssue(int projectId, int assigneeId, Integer milestoneId,
				String labels, String description, String title) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabIssue moveIssue(Integer projectId, Integer issueId, Integer targetProjectId)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabIssue editIssue(int projectId, int issueId, int assigneeId,
				int milestoneId, String labels, String description, String title,
				GitlabIssue.Action action) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabNote getNote(GitlabIssue issue, Integer noteId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabNote> getNotes(GitlabIssue issue) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabNote createNote(Serializable projectId, Integer issueIid, String body) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabNote createNote(GitlabIssue issue, String body) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteNote(Serializable projectId, Integer issueId, GitlabNote note) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteNote(GitlabIssue issue, GitlabNote note) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabLabel> getLabels(Serializable repositoryId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabLabel> getLabels(GitlabProject repo) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabLabel createLabel(Serializable projectId, String name, String color) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabLabel createLabel(Serializable projectId, GitlabLabel label) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteLabel(Serializable projectId, String label) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteLabel(Serializable projectId, GitlabLabel label) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabLabel updateLabel(Serializable projectId, String label, String newName,
				String newColor) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMilestone> getMilestones(GitlabProject repo) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabMilestone> getMilestones(Serializable repositoryId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMilestone createMilestone(Serializable projectId, String title,
				String description, Date dueDate) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMilestone createMilestone(Serializable projectId, GitlabMilestone milestone) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMilestone updateMilestone(Serializable projectId, int milestoneId,
				String title, String description, Date dueDate, String stateEvent) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMilestone updateMilestone(Serializable projectId, GitlabMilestone milestone,
				String stateEvent) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabMilestone updateMilestone(GitlabMilestone milestone, String stateEvent) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProjectMember addProjectMember(GitlabProject project, GitlabUser targetUser, GitlabAccessLevel gitlabAccessLevel) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProjectMember addProjectMember(Integer projectId, Integer targetUserId, GitlabAccessLevel gitlabAccessLevel) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteProjectMember(GitlabProject project, GitlabUser targetUser) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteProjectMember(Integer projectId, Integer targetUserId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectMember> getProjectMembers(GitlabProject targetProject) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectMember> getProjectMembers(GitlabProject targetProject, Pagination pagination)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectMember> getProjectMembers(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectMember> getProjectMembers(Serializable projectId, Pagination pagination)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectMember> getNamespaceMembers(GitlabNamespace namespace) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProjectMember> getNamespaceMembers(Integer namespaceId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void transfer(Integer targetNamespaceId, Integer targetProjectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSSHKey createDeployKey(Integer targetProjectId, String targetKeyTitle,
				String targetKeyData) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSSHKey createPushDeployKey(Integer targetProjectId, String targetKeyTitle, String targetKeyData) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteDeployKey(Integer targetProjectId, Integer keyId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabSSHKey> getDeployKeys(Integer projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSession getCurrentSession() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabSystemHook> getSystemHooks() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSystemHook addSystemHook(String targetURL) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void testSystemHook(Integer hookId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSystemHook deleteSystemHook(Integer hookId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public CommitComment createCommitComment(Integer projectId, String sha,
				String note, String path, String line, String lineType) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<CommitComment> getCommitComments(Integer id, String sha) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabTag> getTags(Serializable repositoryId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabTag> getTags(GitlabProject project) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabTag addTag(Serializable projectId, String tagName, String commitName,
				String msg, String releaseDescription) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabTag addTag(GitlabProject project, String tagName, String commitName,
				String msg, String releaseDescription) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteTag(Serializable projectId, String tagName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteTag(GitlabProject project, String tagName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabAward> getAllAwards(GitlabMergeRequest mergeRequest) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabAward getAward(GitlabMergeRequest mergeRequest, Integer awardId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabAward createAward(GitlabMergeRequest mergeRequest, String awardName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteAward(GitlabMergeRequest mergeRequest, GitlabAward award) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabAward> getAllAwards(GitlabIssue issue) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabAward getAward(GitlabIssue issue, Integer awardId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabAward createAward(GitlabIssue issue, String awardName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteAward(GitlabIssue issue, GitlabAward award) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabAward> getAllAwards(GitlabIssue issue, Integer noteId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabAward getAward(GitlabIssue issue, Integer noteId, Integer awardId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabAward createAward(GitlabIssue issue, Integer noteId, String awardName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteAward(GitlabIssue issue, Integer noteId, GitlabAward award) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabBuildVariable> getBuildVariables(Integer projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabBuildVariable> getBuildVariables(GitlabProject project) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabBuildVariable getBuildVariable(Integer projectId, String key) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabBuildVariable getBuildVariable(GitlabProject project, String key) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabBuildVariable createBuildVariable(Integer projectId, String key, String value)
				throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabBuildVariable createBuildVariable(Integer projectId, GitlabBuildVariable var) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteBuildVariable(Integer projectId, String key) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteBuildVariable(Integer projectId, GitlabBuildVariable var) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabBuildVariable updateBuildVariable(Integer projectId, String key,
				String value) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabTrigger> getPipelineTriggers(GitlabProject project) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabServiceEmailOnPush getEmailsOnPush(Integer projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean updateEmailsOnPush(Integer projectId, String recipients) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabServiceJira getJiraService(Integer projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean deleteJiraService(Integer projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean createOrEditJiraService(Integer projectId,
				GitlabJiraProperties gitLabJiraProperties) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProject> searchProjects(String query) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void shareProjectWithGroup(GitlabAccessLevel level, String expires, GitlabGroup group, GitlabProject gitlabProject) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteSharedProjectGroupLink(GitlabGroup group,
				GitlabProject gitlabProject) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteSharedProjectGroupLink(int groupID, int projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Throws instead of delegating, so the inner instance's user agent cannot be changed
		 * through the wrapper.
		 */
		@Override
		public void setUserAgent(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getUserAgent() {
			// The overridden signature declares no checked exception while doSafely declares
			// IOException, so any IOException becomes null here. The callable itself declares
			// none.
			try {
				return doSafely(new CallableGitLabAPIMethod<String>() {
					@Override
					public String call() {
						return getApi().getUserAgent();
					}
				});
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public GitlabVersion getVersion() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public URL getAPIUrl(final String subUrl) throws IOException {
			// Wrapped in doSafely like the remote calls, so any exception while building the URL
			// also removes the pooled entry.
			return doSafely(new CallableGitLabAPIMethod<URL>() {
				@Override
				public URL call() throws IOException {
					return getApi().getAPIUrl(subUrl);
				}
			});
		}

		@Override
		public URL getUrl(String tailAPIUrl) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabUser> getUsers() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabUser> findUsers(String usernameOrEmail) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabUser getUser() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabUser getUser(Integer user_id) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabUser getUserViaSudo(String username) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabUser createUser(String email, String password, String username, String fullName,
				String skype, String linkedin, String twitter, String websiteUrl,
				Integer projectsLimit, String externUid, String providerName, String bio,
				Boolean isAdmin, Boolean canCreateGroup, Boolean skipConfirmation
		) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabUser updateUser(Integer userId, String email, String password, String username,
				String fullName, String skype, String linkedin, String twitter,
				String websiteUrl, Integer projectsLimit, String externUid, String providerName,
				String bio, Boolean isAdmin, Boolean canCreateGroup
		) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void blockUser(Integer userId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void unblockUser(Integer userId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSSHKey createSSHKey(Integer userId, String keyTitle, String keyData) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteSSHKey(Integer userId, Integer keyId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabSSHKey> getSSHKeys(Integer userId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabSSHKey getSSHKey(Integer keyId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteUser(Integer userId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup getGroup(Integer groupId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup getGroup(String name) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabGroup> getGroups() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabGroup> getGroupsViaSudo(String sudoUsername, Pagination pagination) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProject> getGroupProjects(GitlabGroup group) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProject> getGroupProjects(Integer groupId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabGroupMember> getGroupMembers(GitlabGroup group) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabGroupMember> getGroupMembers(Integer groupId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup createGroup(String name) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup createGroup(String name, String path) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup createGroupViaSudo(String name, String path, GitlabUser sudoUser) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup createGroup(final String name, final String path, final String ldapConnector, final GitlabAccessLevel defaultAccess) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup createGroup(final CreateGroupRequest createGroupRequest, final GitlabUser sudoUser) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroup createGroup(String name, String path, String ldapConnector, GitlabAccessLevel gitlabAccessLevel, GitlabUser sudoUser) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroupMember addGroupMember(GitlabGroup targetGroup, GitlabUser targetUser,
				GitlabAccessLevel gitlabAccessLevel) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabGroupMember addGroupMember(Integer targetGroupId, Integer targetUserId,
				GitlabAccessLevel gitlabAccessLevel) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteGroupMember(GitlabGroup targetGroup, GitlabUser targetUser) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteGroupMember(Integer targetGroupId, Integer targetUserId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteGroup(Integer targetGroupId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProject getProject(Serializable projectId) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public GitlabProject getProject(String namespace, String projectName) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<GitlabProject> getProjectsAndMonitorProgress(boolean ignoreCaches, int perPage, @Nullable BiConsumer<List<GitlabProject>, Boolean> acceptor, @Nullable Runnable onStartFetching, @Nullable Runnable onFetchingStartProcessing) throws IOException {
			// Calls the inner instance directly, without doSafely: a 401 here is not retried, and
			// no failure removes the pooled entry. The nullable callbacks pass through unchanged.
			return getApi().getProjectsAndMonitorProgress(ignoreCaches, perPage, acceptor, onStartFetching, onFetchingStartProcessing);
		}

		@Override
		public int getAmountOfProjects() {
			// Direct delegation as well, outside the retry and removal logic.
			return getApi().getAmountOfProjects();
		}

		@Override
		public List<GitlabProject> getProjectsAndMonitorProgress(String queryParams, int perPage, IOFunction<String, String> textFilter, @Nullable BiConsumer<List<GitlabProject>, Boolean> acceptor, @Nullable Runnable onStartFetching, @Nullable Runnable onFetchingStartProcessing) throws IOException {
			// Same direct delegation as the overload above; the textFilter goes to the inner
			// instance as is.
			return getApi().getProjectsAndMonitorProgress(queryParams, perPage, textFilter, acceptor, onStartFetching, onFetchingStartProcessing);
		}

		@Override
		public List<GitlabProject> getProjectsAndMonitorProgress(boolean ignoreCaches, String queryParams, int perPage, @Nullable BiConsumer<List<GitlabProject>, Boolean> acceptor, @Nullable Runnable onStartFetching, @Nullable Runnable onFetchingStartProcessing) throws IOException {
			return getApi().getProjectsAndMonitorProgress(ignoreCaches, queryParams, perPage, acceptor, onStartFetching, onFetchingStartProcessing);
		}

		@Override
		public GitlabHTTPRequestor dispatch() {
			// Returns the inner instance's requestor, so requests made through it bypass doSafely.
			return getApi().dispatch();
		}

		@Override
		public GitlabAPI proxy(Proxy proxy) {
			// Hands back whatever the inner instance returns, with no wrapper around it, so calls
			// chained on the result skip retry and removal.
			return getApi().proxy(proxy);
		}

		@Override
		public Proxy getProxy() {
			return getApi().getProxy();
		}

		@Override
		public GitlabAPI clone() {
			// The result comes from the inner instance's clone and is not wrapped here, so it gets
			// none of the pool's retry or removal behavior.
			return getApi().clone();
		}

		@Override
		public GitlabAPI ignoreCertificateErrors(boolean ignoreCertificateErrors) {
			// Changes only the inner instance. A later recreate builds from
			// params.disableSslVerification, not from this setting.
			return getApi().ignoreCertificateErrors(ignoreCertificateErrors);
		}

		@Override
		public boolean isIgnoreCertificateErrors() {
			return getApi().isIgnoreCertificateErrors();
		}

		@Override
		public int getRequestTimeout() {
			// Reports the inner instance's value, not the placeholder the wrapper itself was
			// constructed with.
			return getApi().getRequestTimeout();
		}

		@Override
		public GitlabAPI setRequestTimeout(int requestTimeout) {
			// Changes only the inner instance, and for the creating caller that is the pooled
			// object itself. params keeps the original reqTimeout, so a later recreate builds with
			// that value.
			return getApi().setRequestTimeout(requestTimeout);
		}

		@Override
		public GitlabHTTPRequestor retrieve() {
			// Like dispatch, the returned requestor belongs to the inner instance, and requests
			// made through it bypass doSafely.
			return getApi().retrieve();
		}
	}

	/**
	 * Like Callable, but call declares only IOException, which lets doSafely declare IOException
	 * alone. With one abstract method it accepts both lambdas and anonymous classes.
	 */
	private interface CallableGitLabAPIMethod<V> {

		/**
		 * Implementations that cannot fail may drop the throws clause, as the one in getUserAgent
		 * does.
		 */
		V call() throws IOException;
	}
}
