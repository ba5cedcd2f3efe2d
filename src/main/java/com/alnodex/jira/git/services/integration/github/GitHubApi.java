/*
 * Wraps a GitHub REST client, and sometimes a GraphQL client, behind calls that list repositories,
 * create and delete branches, create and read pull requests, and suspend or delete GitHub App
 * installations. The constructor checks the origin URL first. It then builds the REST client with
 * a callback that returns an auth header for whatever auth type the client asks for. The GraphQL
 * client is built only when a personal access token is set or the integration is a GitHub App.
 * Most operations turn checked IO, SSL and JSON failures into the project's runtime exceptions,
 * but the permission and user-name lookups return a fallback value instead.
 */
package com.alnodex.jira.git.services.integration.github;

import com.atlassian.cache.Cache;
import com.alnodex.common.util.ResponseJmespathTransformer;
import com.alnodex.jira.git.exceptions.SslHandshakeException;
import com.alnodex.jira.git.exceptions.external.BranchNotExistException;
import com.alnodex.jira.git.exceptions.external.MergeRequestCreationException;
import com.alnodex.jira.git.exceptions.external.WrappedGithubAPIException;
import com.alnodex.jira.git.exceptions.external.WrappedGithubBranchCreationException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.exceptions.repository.WrongGitHubServerUrlException;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.GitHubRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.credentials.CredentialsHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.github.api.AccessTokenCacheKey;
import org.github.api.GitHubGraphQLClient;
import org.github.api.GithubClient;
import org.github.api.HttpRequestKey;
import org.github.api.HttpResponseData;
import org.github.jwt.Jwt;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitHubApi {

    private static final Logger log = LoggerFactory.getLogger(GitHubApi.class);

    /**
     * Used by githubAppRepositories whenever its filter argument is null, empty or blank.
     */
    public static final String GITHUB_APP_DEFAULT_JMESPATH_FILTER = "repositories[]";

    /**
     * Turns the numeric repository id into a string with String.valueOf, so id 42 becomes "42";
     * the other fields pass through unchanged.
     */
    public static final Function<GithubClient.GithubRepository, ExternalRepository> TO_EXTERNAL_REPOSITORY = new Function<GithubClient.GithubRepository, ExternalRepository>() {
        @Override
        public @Nullable ExternalRepository apply(@Nullable final GithubClient.GithubRepository githubRepository) {
            // A null element maps to null, so the lists built in getRepositories can contain null
            // entries.
            if (null == githubRepository) {
                return null;
            }

            return new GitHubRepository(
                String.valueOf(githubRepository.getId()),
                githubRepository.getName(),
                githubRepository.getOwner(),
                githubRepository.getDescription(),
                githubRepository.getDefaultBranch(),
                githubRepository.getSshUrl(),
                githubRepository.getHtmlUrl(),
                githubRepository.getCloneUrl(),
                githubRepository.getApiUrl()
            );
        }
    };

    private final String hostUrl;
    private final GithubClient client;
    /**
     * Left null unless the constructor's token or GitHub App condition holds;
     * getMergeRequestsUpdatedSince uses that null to fall back to the REST client.
     */
    private @Nullable GitHubGraphQLClient graphQLClient;

    public GitHubApi(ExternalServiceFactory.ExternalServiceProperties properties,
                     Cache<HttpRequestKey, HttpResponseData> githubResponseCache,
                     Cache<AccessTokenCacheKey, EncryptedString> githubAppAccessTokenCache) {
        // Kept as given and used as the host for repository listing, user-name lookup and app
        // installation calls.
        this.hostUrl = properties.getOrigin();

        try {
            // Built only to check the syntax. Because this sits outside the next try block, a bad
            // origin surfaces as InvalidOriginException rather than the wrapped API exception.
            new URL(hostUrl);
        } catch (MalformedURLException e) {
            throw new InvalidOriginException(hostUrl);
        }
        try {
            // The auth-header function is passed in, not a fixed header, so each header is
            // computed when the client requests it.
            client = new GithubClient(
                log,
                properties.isDisableSslVerification(),
                30,
                getAuthHeader(properties),
                githubResponseCache,
                githubAppAccessTokenCache
            );
            // getPat() must not return null here; if it does, the NullPointerException is caught
            // below and wrapped like any other construction failure.
            if(!properties.getPat().isEmpty() || IntegrationType.isGitHubApp(properties.getIntegrationType()))
                graphQLClient = new GitHubGraphQLClient(
                    properties.isDisableSslVerification(),
                    30,
                    () -> basicHttpAuth(properties));
        } catch (Throwable ex) {
            // Every construction failure, Errors included, leaves the constructor as
            // WrappedGithubAPIException.
            throw new WrappedGithubAPIException(ex);
        }
    }

    public EncryptedString getCachedGithubAppAccessToken(ExternalServiceFactory.ExternalServiceProperties properties) {
        // The key combines the origin, installation id and PEM, so different installations on the
        // same host get separate cache entries.
        return client.getCachedGithubAppAccessToken(new AccessTokenCacheKey(
            properties.getOrigin(), properties.getGithubAppInstallationId(), properties.getGithubAppPem()));
    }

    @FunctionalInterface
    public interface RepositoryFetcher {
        /**
         * getRepositories supplies this instance's client and hostUrl; an implementation only
         * chooses the endpoint and the filter.
         */
        List<GithubClient.GithubRepository> fetch(GithubClient client, String hostUrl) throws IOException;

        static RepositoryFetcher userRepositories(String apiPath, String apiFilter) {
            return (client, hostUrl) ->
            {
                // isEmpty treats a whitespace-only filter such as " " as present and compiles it.
                // githubAppRepositories instead uses firstNonBlank, which treats blank as absent.
                final ResponseJmespathTransformer jmespathFilter = StringUtils.isEmpty(apiFilter) ? null : new ResponseJmespathTransformer(apiFilter);
                return client.getRepositoriesWithCustomApi(hostUrl, apiPath, jmespathFilter);
            };
        }

        static RepositoryFetcher githubAppRepositories(String apiFilter) {
            return (client, hostUrl) ->
            {
                // A null, "" or " " filter falls back to the default expression, so the app
                // listing always has a transformer.
                final ResponseJmespathTransformer jmespathFilter =
                    new ResponseJmespathTransformer(StringUtils.firstNonBlank(apiFilter, GITHUB_APP_DEFAULT_JMESPATH_FILTER));
                return client.getGithubAppRepositories(hostUrl, jmespathFilter);
            };
        }
    }

    public Collection<ExternalRepository> getRepositories(RepositoryFetcher repositoryFetcher) {
        try {
            // MalformedURLException and the SSL exceptions are IOException subtypes, so their
            // catch blocks must stay ahead of the Throwable catch to keep their specific mapping.
            List<GithubClient.GithubRepository> repositories = repositoryFetcher.fetch(client, hostUrl);

            return repositories
                .stream()
                .map(TO_EXTERNAL_REPOSITORY)
                .collect(Collectors.toList());
        } catch (MalformedURLException e) {
            throw new InvalidOriginException(hostUrl);
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
            throw new SslHandshakeException(e);
        } catch (JSONException e) {
            // A response that failed JSON parsing is reported as a wrong server URL.
            throw new WrongGitHubServerUrlException(e);
        } catch (WrappedGithubAPIException e) {
            // Rethrown as-is so it is not wrapped a second time by the Throwable catch below.
            throw e;
        } catch (Throwable e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    public void createBranch(String repoUrl, String branchName, String baseSha) {

        try {
            client.createBranch(repoUrl, branchName, baseSha);
        } catch (FileNotFoundException e) {
            throw new WrappedGithubBranchCreationException(e, baseSha, branchName);
        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    public void deleteBranch(String repoUrl, String branchName) {
        try {
            client.deleteBranch(repoUrl, branchName);
        } catch (FileNotFoundException e) {
            throw new BranchNotExistException(e, branchName);
        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    public void suspendGithubAppInstallation(@Nullable final Integer installationId, boolean suspend) {
        // A null id is rejected before any request is sent. The call goes to hostUrl, not to a
        // repository URL.
        if (installationId == null) throw new OperationException("Attempt to suspend non-installed GitHub App");
        client.suspendGhAppInstallation(hostUrl, installationId, suspend);
    }

    public void deleteGithubAppInstallation(@Nullable final Integer installationId) {
        if (installationId == null) throw new OperationException("Attempt to delete non-installed GitHub App");
        client.deleteGhAppInstallation(hostUrl, installationId);
    }

    public MergeRequest createMergeRequest(String repoUrl, String sourceBranchName, String targetBranchName, String title, String description) {

        try {
            GithubClient.GithubPullRequest pullRequest = client.createPullRequest(
                repoUrl,
                sourceBranchName,
                targetBranchName,
                title,
                description);

            return new MergeRequest(pullRequest);

        } catch (FileNotFoundException e) {
            throw new MergeRequestCreationException(e);
        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    @Nonnull
    public Collection<MergeRequest> getMergeRequests(String repoUrl) {
        try {
            final List<GithubClient.GithubPullRequest> pullRequests = client.getPullRequests(repoUrl);

            return pullRequests
                .stream()
                .map(MergeRequest::new)
                .collect(Collectors.toList());

        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    @Nonnull
    public Collection<MergeRequest> getMergeRequestsUpdatedSince(String repoUrl, Date since) {
        try {
            // Uses GraphQL whenever the constructor built it, meaning a token or GitHub App setup,
            // and otherwise uses the REST client.
            final List<GithubClient.GithubPullRequest> pullRequests = (graphQLClient == null)
                ? client.getPullRequestsUpdatedSince(repoUrl, since)
                : graphQLClient.getPullRequestsUpdatedSince(repoUrl, since);

            return pullRequests
                .stream()
                .map(MergeRequest::new)
                .collect(Collectors.toList());

        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    @Nonnull
    public Collection<String> getMergeRequestCommits(String repoUrl, String externalMergeRequestId) {
        try {
            final List<GithubClient.GitHubCommit> commits = client.getPullRequestCommits(repoUrl, externalMergeRequestId);

            return commits
                .stream()
                .map(commit -> commit.sha)
                .collect(Collectors.toList());

        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    public boolean checkRepositoryPermissionForAUser(String repoUrl, String userName) {
        try {
            return client.checkPermissionForARepo(repoUrl, userName);
        } catch (IOException e) {
            return false;
        }
    }

    public String getUserName() {
        try {
            return client.getUserName(hostUrl);
        } catch (IOException e) {
            return "";
        }
    }

    private Function<GithubClient.AuthType, Optional<Header>> getAuthHeader(ExternalServiceFactory.ExternalServiceProperties properties) {
        // BASIC_HTTP goes to basicHttpAuth, BEARER to a JWT and NONE to no header. Any other
        // constant throws IllegalArgumentException.
        return authType -> {
            Header header;
            switch (authType) {
                case BASIC_HTTP:
                    header = basicHttpAuth(properties);
                    break;
                case BEARER:
                    header = bearerAuth(properties);
                    break;
                case NONE:
                    header = null;
                    break;
                default:
                    throw new IllegalArgumentException("authType");
            }
            // basicHttpAuth can return null when credentials are missing, so BASIC_HTTP can also
            // produce an empty Optional.
            return Optional.ofNullable(header);
        };
    }

    private Header bearerAuth(ExternalServiceFactory.ExternalServiceProperties properties) {
        // The app id is converted to a string and signed with the PEM. The token is recomputed on
        // every call and never cached here.
        final String jwt = Jwt.calculateToken(
            String.valueOf(properties.getGithubAppId()),
            properties.getGithubAppPem());
        return new BasicHeader("Authorization", "Bearer " + jwt);
    }

    private Header basicHttpAuth(ExternalServiceFactory.ExternalServiceProperties properties) {
        // The cached-token lookup is passed to the helper as a supplier, so it runs inside the
        // helper instead of before every call.
        final Pair<String, EncryptedString> credential =
            CredentialsHelper.userPasswordPair(properties.getIntegrationType(), properties.getUsername(), properties.getPassword(), properties.getPat(),
                () -> this.getCachedGithubAppAccessToken(properties));
        // Decrypts the secret right away, so the plaintext exists only while the header is built.
        return innerCalculateAuthHeader(credential.getLeft(), credential.getRight().decrypt());
    }

    private static @Nullable Header innerCalculateAuthHeader(String username, String password) {
        // Username "u" and password "p" encode "u:p" to "dTpw", giving "Basic dTpw". A blank
        // password with any username falls through to null.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            return new BasicHeader("Authorization", "Basic " + toBase64(username + ':' + password));
        } else if (StringUtils.isBlank(username) && StringUtils.isNotBlank(password)) {
            // only password is provided. PAT case.
            return new BasicHeader("Authorization", "Basic " + toBase64(password));
        } else {
            return null;
        }
    }

    /**
     * Encodes the UTF-8 bytes, so non-ASCII characters in credentials come out as multi-byte
     * sequences before encoding.
     */
    private static String toBase64(final String s) {
        return Base64.encodeBase64String(s.getBytes(StandardCharsets.UTF_8));
    }

}
