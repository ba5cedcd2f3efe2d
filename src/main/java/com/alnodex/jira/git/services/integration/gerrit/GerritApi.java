/*
 * Adapts a Gerrit server to the ExternalApi interface. The constructor checks that the origin
 * parses as a URL and builds a GerritClient whose per-request callback adds HTTP Basic
 * credentials. getRepositories lists projects through that client, optionally filters them with a
 * JMESPath expression, and maps each one through TO_EXTERNAL_REPOSITORY. Branch creation and
 * deletion pass straight to the client, and client failures are rethrown as the plugin's own
 * exceptions.
 */
package com.alnodex.jira.git.services.integration.gerrit;

import com.alnodex.jira.git.exceptions.SslHandshakeException;
import com.alnodex.jira.git.exceptions.external.BranchCreationException;
import com.alnodex.jira.git.exceptions.external.WrappedGerritAPIException;
import com.alnodex.jira.git.exceptions.external.WrappedGithubAPIException;
import com.alnodex.jira.git.exceptions.params.WrongUsernamePasswordException;
import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.services.integration.ExternalApi;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.GerritClient;
import com.alnodex.jira.git.services.integration.RequestException;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.GerritRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.utils.ProxyManager;
import com.alnodex.jira.git.utils.integration.ResponseJmespathTransformer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritApi implements ExternalApi {

    private static final Logger log = LoggerFactory.getLogger(GerritApi.class);

    /**
     * Converts a client-side project into the plugin's GerritRepository model, and a null input
     * yields null. The numeric id becomes a string through String.valueOf, so 42 becomes "42". The
     * default branch is always "master", and the HTML URL fills both of the last two constructor
     * arguments.
     */
    public static final Function<com.alnodex.jira.git.services.integration.GerritClient.GerritRepository, ExternalRepository> TO_EXTERNAL_REPOSITORY
            = new Function<com.alnodex.jira.git.services.integration.GerritClient.GerritRepository, ExternalRepository>() {

        @Override
        @Nullable
        public ExternalRepository apply(@Nullable com.alnodex.jira.git.services.integration.GerritClient.GerritRepository gerritRepository) {
            if (null == gerritRepository) {
                return null;
            }

            return new GerritRepository(
                    String.valueOf(gerritRepository.getId()),
                    gerritRepository.getName(),
                    gerritRepository.getDescription(),
                    gerritRepository.getCloneUrl(),
                    "master",
                    gerritRepository.getHtmlUrl(),
                    gerritRepository.getHtmlUrl()
            );
        }
    };

    private final GerritClient client;

    private final String hostUrl;

    public GerritApi(final ExternalServiceFactory.ExternalServiceProperties properties) {
        hostUrl = properties.getOrigin();

        // Parsing here makes a bad origin fail before any client is built, so it surfaces as
        // InvalidOriginException rather than as a later request error.
        try {
            new URL(hostUrl);
        } catch (MalformedURLException e1) {
            throw new InvalidOriginException(hostUrl);
        }

        try {
            // The lambda runs once per request, so the username is read and the password decrypted
            // at request time, not once here.
            client = new GerritClient(ProxyManager::setProxyIfNeeded, req -> {
                String username = properties.getUsername();
                String password = properties.getPassword().decrypt();
                // A header is added only when both values are non-blank; otherwise the request
                // goes out without credentials. For user "u" and password "p", the header is
                // "Basic dTpw", the Base64 of "u:p".
                if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
                    String auth = username + ":" + password;
                    String base64String = Base64.encodeBase64String(auth.getBytes(StandardCharsets.UTF_8));
                    BasicHeader basicAuth = new BasicHeader("Authorization", "Basic " + base64String);
                    req.setHeader(basicAuth);
                }
            }, 30, properties.isDisableSslVerification(), log);
        } catch (Throwable ex) {
            throw new WrappedGerritAPIException(ex);
        }

    }

    @Override
    public Collection<ExternalRepository> getRepositories(final String apiPath, final String apiFilter, int maxPingProjectCount) {
        try {
            // A null or empty filter means no JMESPath transformation is applied to the response.
            final ResponseJmespathTransformer jmespathFilter = StringUtils.isEmpty(apiFilter) ? null : new ResponseJmespathTransformer(apiFilter);
            final List<GerritClient.GerritRepository> repositories = client.getRepositories(hostUrl, jmespathFilter);
            return repositories.stream().map(TO_EXTERNAL_REPOSITORY).collect(Collectors.toList());

        } catch (MalformedURLException e1) {
            throw new InvalidOriginException(hostUrl);
        } catch (RequestException e1) {
            // A message containing "Unauthorized" is treated as bad credentials. Otherwise a 404
            // status means the project was not found, and any other status gets the generic
            // repo-exception key.
            if (StringUtils.contains(e1.getMessage(), "Unauthorized")) {
                throw new WrongUsernamePasswordException(e1);
            } else if (e1.getStatusCode() == 404) {
                throw new WrappedGerritAPIException(e1, "git.errors.external-service.gerrit.repo-not-found");
            }
            throw new WrappedGerritAPIException(e1, "git.errors.external-service.gerrit.repo-exception");
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e1) {
            throw new SslHandshakeException(e1);
        } catch (IOException ex) {
            // A plain IOException has no status code, so a 404 is recognised only by the text
            // "404" in its message.
            if (StringUtils.contains(ex.getMessage(), "404")) {
                throw new WrappedGerritAPIException(ex, "git.errors.external-service.gerrit.repo-not-found");
            }
            throw new WrappedGerritAPIException(ex, "git.errors.external-service.gerrit.repo-exception");
        }
    }

    @Override
    public void createBranch(final String repoUrl, final String branchName, final String baseSha) {
        try {
            // The failure carries the base SHA and the branch name, so the error can name the
            // branch that could not be created.
            client.createBranch(repoUrl, branchName, baseSha);
        } catch (IOException | RequestException e) {
            throw new BranchCreationException(e, baseSha, branchName);
        }
    }

    @Override
    public void deleteBranch(String repoUrl, String branchName, String commitId) {
        try {
            // Only the URL and branch name reach the client; commitId is not forwarded, so
            // deletion goes by name alone.
            client.deleteBranch(repoUrl, branchName);
        } catch (IOException | RequestException e) {
            throw new WrappedGerritAPIException(e);
        }
    }

    @Override
    public MergeRequest createMergeRequest(String repoUrl, String sourceBranchName, String targetBranchName, String assigneeId, String title, String description) {
        throw new UnsupportedOperationException("createMergeRequest is not implemented for Gerrit");
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequests(String repoUrl) {
        throw new UnsupportedOperationException("getMergeRequests is not implemented for Gerrit");
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequestsUpdatedSince(String repoUrl, Date since) {
        throw new UnsupportedOperationException("getMergeRequestsUpdatedSince is not implemented for Gerrit");
    }

    @Nonnull
    @Override
    public Collection<String> getMergeRequestCommits(String externalRepoDesignator, String externalMergeRequestId) {
        // Returns an empty list instead of throwing, so callers collecting merge-request commits
        // get no entries for Gerrit.
        return Collections.emptyList();
    }

    @Override
    public boolean checkRepositoryPermissionForAUser(String externalRepoUID) {
        // Returns false for any repository id.
        return false;
    }
}
