/*
 * Connects a repository integration to GitHub with a personal access token, or with a username and
 * password, and hands out per-repository helpers for branches and pull requests. The constructor
 * settles the credentials and builds two local caches. validate checks the settings and builds the
 * GitHubApi client; scan and getRepoApi build the client lazily if validate was never called. The
 * inner GitHubRepoApi reads the outer api, properties and userNameCache fields, so it uses
 * whichever client was installed most recently. Per-repository data, such as the API URL and the
 * pull-request flag, is read back from the folder string on every call.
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
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalRepositoryHelper;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.github.api.HttpRequestKey;
import org.github.api.HttpResponseData;

public class GitHubApiService implements ExternalApiService {
    /**
     * A cached user name expires one day (86400 s) after it was written, whether or not it was
     * read in between.
     */
    private static final long USER_NAME_CACHE_EXPIRATION_TIME = 86400; // in seconds
    private static final int USER_NAME_CACHE_MAX_SIZE = 1000;
    /**
     * A response entry expires after ten days (864000 s) without access, so entries that keep
     * being read stay cached.
     */
    private static final long GITHUB_RESPONSE_CACHE_EXPIRATION_TIME = 864000; // in seconds
    private static final int GITHUB_RESPONSE_CACHE_MAX_SIZE = 1000;
    /**
     * Held by reference and changed here: the constructor may replace its PAT, and customizeParams
     * rewrites its origin.
     */
    private final ExternalServiceFactory.ExternalServiceProperties properties;
    private final CacheManager cacheFactory;
    private final GlobalSettingsManager globalSettingsManager;
    private final ValidationUtil validationUtil;
    /**
     * Null until validate, scan or getRepoApi builds it; validate always replaces it with a fresh
     * client.
     */
    private GitHubApi api;
    private final Cache<String, String> userNameCache;
    private final Cache<HttpRequestKey, HttpResponseData> githubResponseCache;

    public GitHubApiService(ExternalServiceFactory.ExternalServiceProperties properties, EncryptedString userPat, CacheManager cacheFactory,
                            GlobalSettingsManager globalSettingsManager, ValidationUtil validationUtil, @Nullable Cache<String, String> userNameCache) {
        this.properties = properties;
        // An empty user token keeps the PAT the properties already hold; a non-empty one
        // overwrites it in the caller's object.
        if (!userPat.isEmpty()) {
            this.properties.setPat(userPat);
        }
        this.cacheFactory = cacheFactory;
        this.globalSettingsManager = globalSettingsManager;
        this.validationUtil = validationUtil;
        // A cache handed in by clone is reused, so derived services look user names up in the same
        // cache. Otherwise the cache is obtained from the manager under a class-based name, local
        // to this node and capped at 1000 entries.
        if (userNameCache == null) {
            CacheSettings cacheSettings = new CacheSettingsBuilder()
                    .expireAfterWrite(USER_NAME_CACHE_EXPIRATION_TIME, TimeUnit.SECONDS)
                    .maxEntries(USER_NAME_CACHE_MAX_SIZE)
                    .local().build();
            this.userNameCache = cacheFactory.getCache(GitHubApiService.class.getName() + ".UserName.cache", null, cacheSettings);
        }
        else {
            this.userNameCache = userNameCache;
        }

        // The response cache is obtained here for every instance, clones included, and goes to
        // each GitHubApi this service builds.
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterAccess(GITHUB_RESPONSE_CACHE_EXPIRATION_TIME, TimeUnit.SECONDS)
                .maxEntries(GITHUB_RESPONSE_CACHE_MAX_SIZE)
                .local().build();
        this.githubResponseCache = cacheFactory.getCache(GitHubApiService.class.getName() + ".GitHubResponse.cache", null, cacheSettings);
    }

    @Override
    public void validate() {
        // Username and password are required only when no PAT is set; the origin is checked in
        // every case. A failed check throws IllegalArgumentException before the client is rebuilt,
        // so a failed validation leaves any earlier client in place.
        if (properties.getPat().isEmpty()) {
            Preconditions.checkArgument(StringUtils.isNotBlank(properties.getUsername()), "Username must not be blank");
            Preconditions.checkArgument(StringUtils.isNotBlank(properties.getPassword().decrypt()), "Password must not be blank");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(properties.getOrigin()), "Location must not be blank");

        // Failures of the API path and filter checks are reported as WrongParameterValueException
        // with a message key, not as IllegalArgumentException.
        if (!validationUtil.validateAPIPath(properties.getApiPath(), IntegrationType.GITHUB)) {
            throw new WrongParameterValueException("git.repository.integration-setting.api-path.invalid");
        }

        if (!validationUtil.validateJmesspath(properties.getApiFilter())) {
            throw new WrongParameterValueException("git.repository.integration-setting.api-filter.error.wrong-format");
        }

        // Built only after every check passes; the access-token cache argument is null here,
        // unlike in the app-based service.
        api = new GitHubApi(properties, githubResponseCache, null);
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
        // A blank incoming origin is filled from this service; either way fetching is switched on.
        // The resulting origin is then written back into this service's properties, so later
        // getIntegrationType calls see it.
        String origin = props.getOrigin();
        if (StringUtils.isBlank(origin)) {
            props.setOrigin(this.properties.getOrigin());
        }

        props.setEnableFetches(Boolean.TRUE);

        this.properties.setOrigin(props.getOrigin());
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        // The inner helper reads the api field directly, so the client must exist before the
        // helper is handed out.
        if (api == null) {
            api = new GitHubApi(properties, githubResponseCache, null);
        }
        return new GitHubRepoApi(folderWithExternalRepositoryInfo);
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return IntegrationType.GITHUB;
    }

    @Override
    public ExternalApiService clone(UserPatView userPat) {
        // Builds a new properties object from this service's settings and puts the user's
        // username, PAT and password on it. The user's PAT is also passed to the constructor,
        // which sets it again when it is non-empty, and the user name cache is passed on for
        // reuse.
        ExternalServiceFactory.ExternalServiceProperties properties = new ExternalServiceFactory.ExternalServiceProperties(this.properties.toGProperties());
        properties.setUsername(userPat.getUsername());
        properties.setPat(userPat.getEncryptedPat());
        properties.setPassword(userPat.getEncryptedPassword());
        return new GitHubApiService(properties, userPat.getEncryptedPat(), cacheFactory, globalSettingsManager, validationUtil, userNameCache);
    }

    private Set<ExternalRepository> scan() {
        if (api == null) {
            api = new GitHubApi(properties, githubResponseCache, null);
        }
        // Both scan entry points end here; the configured API path and filter decide which
        // repositories are fetched. The result goes into a HashSet, so repositories that are equal
        // under ExternalRepository equality collapse into one.
        return new HashSet<>(api.getRepositories(GitHubApi.RepositoryFetcher.userRepositories(properties.getApiPath(), properties.getApiFilter())));
    }

    /**
     * Per-repository operations bound to one serialized folder string, which is deserialized again
     * on every call.
     */
    private class GitHubRepoApi implements RepoApi {
        private final String folderWithExternalRepoProps;

        public GitHubRepoApi(String folderWithExternalRepoProps) {
            this.folderWithExternalRepoProps = folderWithExternalRepoProps;
        }

        @Override
        public String toQueryParam(SingleGitManager manager, String branchName) {
            try {
                // Resolves the branch to its ref id through the local git manager. A missing
                // branch and a failed lookup both surface as WrongParameterValueException; for a
                // failed lookup it carries the IOException message.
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
        public MergeRequest createMergeRequest(String sourceBranchName, String targetBranchName, String assigneeId, String title, String description) {
            // Like the other pull-request calls, this goes through getRepoApiUrlForMergeRequests,
            // so it throws before any request when pull requests are disabled for the repository.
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
            // A null origin gives null; an origin beginning with the public GitHub API host gives
            // GITHUB; any other origin, such as a self-hosted server, gives GITHUB_SERVER.
            if (properties.getOrigin() == null) {
                return null;
            }
            if (properties.getOrigin().startsWith("https://api.github.com")) {
                return IntegrationType.GITHUB;
            }
            return IntegrationType.GITHUB_SERVER;
        }

        @Override
        public boolean checkRepositoryPermissionForAUser() {
            EncryptedString userPat = properties.getPat();
            // Without a PAT the answer is false. Otherwise the account name is looked up in
            // userNameCache under the decrypted token, and api.getUserName is called only on a
            // miss. An empty name also yields false; only a non-empty name leads to the permission
            // request against this repository's API URL.
            if(!userPat.isEmpty()) {
                String userName = userNameCache.get(userPat.decrypt(), () -> api.getUserName());
                if(StringUtils.isNotEmpty(userName)) {
                    return api.checkRepositoryPermissionForAUser(getExternalRepoProps().getApiUrl(), userName);
                }
            }
            return false;
        }

        @Override
        public Collection<ExternalRepository> getUserRepositories() {
            // Unlike scan, this applies no configured API path or filter.
            return api.getRepositories(GitHubApi.RepositoryFetcher.userRepositories(null, null));
        }

        @Nonnull
        private ExternalRepository getExternalRepoProps() {
            ExternalRepository externalRepoProps = ExternalRepositoryHelper.deserialize(folderWithExternalRepoProps);
            // A null result means the folder holds no readable repository settings; every branch
            // and pull-request call then fails with GitHubPropertiesNotInitializedException.
            if (externalRepoProps == null) {
                throw new GitHubPropertiesNotInitializedException();
            }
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
