/*
 * Connects a repository integration to GitHub through an app installation and hands out
 * per-repository helpers for branches and pull requests. Each instance obtains a response cache
 * and an access-token cache from the cache manager and gives both to every GitHubApi it builds.
 * validate checks only the origin and then builds the client; the other entry points go through
 * getGithubApi, which builds the client once on demand. The inner GitHubAppRepoApi reads the api
 * field directly, so it relies on getRepoApi having created the client before handing the helper
 * out. The installation-level calls to suspend or delete take the installation id from the
 * properties.
 */
package com.alnodex.jira.git.services.integration.github;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.MergeRequestsNotEnabledException;
import com.alnodex.jira.git.exceptions.operations.GitHubPropertiesNotInitializedException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.async.ScanningProgressMonitor;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalRepositoryHelper;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.EncryptedString;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.github.api.AccessTokenCacheKey;
import org.github.api.HttpRequestKey;
import org.github.api.HttpResponseData;

public class GitHubAppApiService implements ExternalApiService {
    /**
     * A response entry expires after ten days (864000 s) without access, and at most 1000 entries
     * are kept.
     */
    private static final long GITHUB_RESPONSE_CACHE_EXPIRATION_TIME = 864000; // in seconds
    private static final int GITHUB_RESPONSE_CACHE_MAX_SIZE = 1000;
    private GitHubApi api;
    private final ExternalServiceFactory.ExternalServiceProperties properties;
    @Nonnull
    private final CacheManager cacheFactory;
    private final Cache<HttpRequestKey, HttpResponseData> githubResponseCache;
    /**
     * Keyed by AccessTokenCacheKey and handed to GitHubApi together with the response cache.
     */
    private final Cache<AccessTokenCacheKey, EncryptedString> githubAppAccessTokenCache;
    /**
     * Fixed at construction and reported by isRepoApiSupported; clones carry the same value.
     */
    private final IntegrationType integrationType;

    public GitHubAppApiService(IntegrationType integrationType, ExternalServiceFactory.ExternalServiceProperties properties, CacheManager cacheFactory) {
        this.integrationType = integrationType;
        this.properties = properties;
        this.cacheFactory = cacheFactory;
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterAccess(GITHUB_RESPONSE_CACHE_EXPIRATION_TIME, TimeUnit.SECONDS)
                .maxEntries(GITHUB_RESPONSE_CACHE_MAX_SIZE)
                .local().build();
        this.githubResponseCache = cacheFactory.getCache(GitHubAppApiService.class.getName() + ".GitHubResponse.cache", null, cacheSettings);
        // Token entries are timed from the write, not from access, so a token that keeps being
        // read is still dropped 50 minutes after it was cached; this cache has no entry cap.
        CacheSettings ghaAtCacheSettings = new CacheSettingsBuilder()
                .expireAfterWrite(50, TimeUnit.MINUTES)
                .local().build();
        this.githubAppAccessTokenCache = cacheFactory.getCache(GitHubAppApiService.class.getName() + ".GitHubAppAccessToken.cache", null, ghaAtCacheSettings);
    }

    @Override
    public void validate() {
        // Only the origin is required; no username, password, API path or filter checks run. A
        // blank origin throws IllegalArgumentException before the client is replaced.
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getOrigin()), "Location must not be blank");
        api = new GitHubApi(properties, githubResponseCache, githubAppAccessTokenCache);
    }

    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) {
        return scan();
    }

    @Override
    public Set<ExternalRepository> fastScan(ScanningProgressMonitor monitor) {
        return scan();
    }

    @Override
    public void customizeParams(GProperties props) {
        // Fills a blank origin from this service and turns fetching on. The resulting origin is
        // then stored back into this service's properties, which getIntegrationType reads later.
        String origin = props.getOrigin();
        if (StringUtils.isBlank(origin)) {
            props.setOrigin(this.properties.getOrigin());
        }

        props.setEnableFetches(Boolean.TRUE);

        this.properties.setOrigin(props.getOrigin());
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        // Called only for its side effect: the inner helper reads the api field directly and would
        // otherwise find it null.
        getGithubApi();
        return new GitHubAppRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return this.integrationType;
    }

    @Override
    public ExternalApiService clone(UserPatView userPat) {
        // Builds a new properties object from this service's settings and sets the user's
        // username, PAT and password on it. The new service keeps the same integration type but
        // obtains its caches from the manager itself.
        ExternalServiceFactory.ExternalServiceProperties newProp = new ExternalServiceFactory.ExternalServiceProperties(this.properties.toGProperties());
        newProp.setUsername(userPat.getUsername());
        newProp.setPat(userPat.getEncryptedPat());
        newProp.setPassword(userPat.getEncryptedPassword());
        return new GitHubAppApiService(this.integrationType, newProp, cacheFactory);
    }

    private Set<ExternalRepository> scan() {
        // Repositories are selected by the configured API filter alone, with no API path, and
        // collected into a HashSet.
        return new HashSet<>(getGithubApi().getRepositories(GitHubApi.RepositoryFetcher
                .githubAppRepositories(properties.getApiFilter())));
    }

    @Override
    public void suspendGithubAppInstallation(boolean suspend) {
        // Both installation calls identify the installation by the id held in the properties.
        getGithubApi().suspendGithubAppInstallation(properties.getGithubAppInstallationId(), suspend);
    }

    @Override
    public void deleteGithubAppInstallation() {
        getGithubApi().deleteGithubAppInstallation(properties.getGithubAppInstallationId());
    }

    @Override
    public EncryptedString getCachedGithubAppAccessToken() {
        // Passes the whole properties object rather than only the installation id.
        return getGithubApi().getCachedGithubAppAccessToken(properties);
    }

    /**
     * The first caller builds the client with both caches; later callers reuse it until validate
     * replaces it.
     */
    private GitHubApi getGithubApi() {
        if (this.api == null) {
            this.api = new GitHubApi(properties, githubResponseCache, githubAppAccessTokenCache);
        }
        return this.api;
    }

    /**
     * Per-repository operations bound to one serialized folder string, which is deserialized again
     * on every call.
     */
    private class GitHubAppRepoApi implements RepoApi {
        private final String folderWithExternalRepoProps;

        private GitHubAppRepoApi(String folderWithExternalRepoProps) {
            this.folderWithExternalRepoProps = folderWithExternalRepoProps;
        }

        @Override
        public String toQueryParam(SingleGitManager manager, String branchName) {
            try {
                // A missing branch and a failed lookup both become WrongParameterValueException;
                // for a failed lookup it carries the IOException message.
                String refId = manager.getRefId(branchName);
                if (refId == null) {
                    throw new WrongParameterValueException("git.errors.external-service.base-branch-not-exists", branchName);
                }
                return refId;
            }
            catch (IOException e) {
                throw new WrongParameterValueException("git.errors.external-service.create.branch", branchName, e.getMessage());
            }
        }

        @Override
        public void createBranch(String creatingBranchName, String baseSha) {
            api.createBranch(getExternalRepoProps().getApiUrl(), creatingBranchName, baseSha);
        }

        @Override
        public void deleteBranch(String branchName, String commitId) {
            api.deleteBranch(getExternalRepoProps().getApiUrl(), branchName);
        }

        @Override
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName,
                                               String assigneeId, String title, String description) {
            // Each pull-request call first checks, through getRepoApiUrlForMergeRequests, that
            // pull requests are enabled for the repository, and throws otherwise.
            return api.createMergeRequest(getRepoApiUrlForMergeRequests(), sourceBranchName, targetBranchName, title, description);
        }

        @Override
        public Collection<MergeRequest> getMergeRequests() {
            return api.getMergeRequests(getRepoApiUrlForMergeRequests());
        }

        @Override
        public Collection<MergeRequest> getMergeRequestsUpdatedSince(Date since) {
            return api.getMergeRequestsUpdatedSince(getRepoApiUrlForMergeRequests(), since);
        }

        @Override
        public Collection<String> getMergeRequestCommits(String mergeRequestId) {
            return api.getMergeRequestCommits(getRepoApiUrlForMergeRequests(), mergeRequestId);
        }

        @Override
        public IntegrationType getIntegrationType() {
            // A null origin gives null; the public GitHub API host gives GITHUB_APP; any other
            // origin gives GITHUB_APP_SERVER.
            if (properties.getOrigin() == null) {
                return null;
            }
            if (properties.getOrigin().startsWith("https://api.github.com")) {
                return IntegrationType.GITHUB_APP;
            }
            return IntegrationType.GITHUB_APP_SERVER;
        }

        @Override
        public boolean checkRepositoryPermissionForAUser() {
            // Always true: no per-user permission request is made here, unlike in the token-based
            // service.
            return true;
        }

        @Override
        public Collection<ExternalRepository> getUserRepositories() {
            // Uses the user-repository fetcher with no path or filter, whereas scan uses the
            // app-repository fetcher with the configured filter.
            return api.getRepositories(GitHubApi.RepositoryFetcher.userRepositories(null, null));
        }

        @Nonnull
        private ExternalRepository getExternalRepoProps() {
            // A null result means the folder holds no readable repository settings; every branch
            // and pull-request call then fails with GitHubPropertiesNotInitializedException.
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            if (externalRepoProps == null)
                throw new GitHubPropertiesNotInitializedException();
            return externalRepoProps;
        }

        private String getRepoApiUrlForMergeRequests() {
            ExternalRepository externalRepoProps = getExternalRepoProps();
            // A repository with pull requests disabled raises MergeRequestsNotEnabledException
            // naming the repository.
            if (!externalRepoProps.isPullRequestsEnabled()) {
                throw new MergeRequestsNotEnabledException(externalRepoProps.getName());
            }
            return externalRepoProps.getApiUrl();
        }
    }
}
