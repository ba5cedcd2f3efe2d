/*
 * Lists Git repositories and manages branches and pull requests on Microsoft TFS, VSTS and Azure
 * DevOps servers through one MicrosoftClient. The constructor picks the authentication once. TFS
 * without a PAT uses NTLM credentials built from the username and password. Every other case sends
 * a Basic header carrying the PAT on each request, and both paths apply proxy settings. For a
 * scan, VSTS and Azure enumerate the accounts of the authenticated user and build a base URL for
 * each one. Each collection under a base URL is then read, and every repository JSON becomes a
 * MicrosoftRepository with a slash-joined group path. Branch and pull request calls act on the
 * repoUrl given at construction, and failures surface as SslHandshakeException,
 * WrappedMicrosoftAPIException or a branch or merge request creation exception.
 */
package com.alnodex.jira.git.services.integration.microsoft;

import com.alnodex.jira.git.exceptions.SslHandshakeException;
import com.alnodex.jira.git.exceptions.external.BranchCreationException;
import com.alnodex.jira.git.exceptions.external.MergeRequestCreationException;
import com.alnodex.jira.git.exceptions.external.WrappedMicrosoftAPIException;
import com.alnodex.jira.git.services.integration.ExternalApi;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.MicrosoftClient;
import com.alnodex.jira.git.services.integration.RequestException;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.integration.model.MicrosoftRepository;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.ProxyManager;
import com.alnodex.jira.git.utils.integration.ResponseJmespathTransformer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of interaction with Microsoft TFS, VSTS, Azure
 */
public class MicrosoftApi implements ExternalApi {

    private static final Logger theLog = LoggerFactory.getLogger(MicrosoftApi.class);

    /**
     * Prefix stripped from the JSON defaultBranch so that only the short name is stored; for
     * example, refs/heads/main becomes main.
     */
    public static final String BRANCH_REF_PREFIX = "refs/heads/";

    private static final String VSTS_URL_TEMPLATE = "https://%s.visualstudio.com/";  // VSTS
    private static final String AZURE_URL_TEMPLATE = "https://dev.azure.com/%s/";  // Azure DevOps

    private static final String AZURE_COLLECTION_NAME = "";   // just empty
    /**
     * Base URL of this instance. Scans pass the server origin here, and branch and pull request
     * calls pass one repository's API URL.
     */
    private final String repoUrl;
    /**
     * Forced to the Azure collection constant for Azure, otherwise taken from the TFS collection
     * setting. When it is blank on TFS, the server is asked for all of its collections.
     */
    private final String configuredCollection;
    /**
     * Built once in the constructor with the chosen authentication and proxy handling, and shared
     * by every request this instance makes.
     */
    private final MicrosoftClient msClient;

    private final IntegrationType integrationType;

    public MicrosoftApi(String repoUrl, ExternalServiceFactory.ExternalServiceProperties properties) {
        this.repoUrl = repoUrl;
        this.integrationType = properties.getIntegrationType();
        this.configuredCollection = integrationType == IntegrationType.AZURE ? AZURE_COLLECTION_NAME : properties.getTfsCollection();
        MicrosoftClient.HttpClientBuilderModifier httpClientBuilderModifier;
        MicrosoftClient.HttpRequestModifier httpRequestModifier = null;

        // VSTS and Azure always use the PAT path. TFS uses it only when a PAT is set, so only TFS
        // with no PAT falls back to NTLM username and password.
        boolean usePatToken = IntegrationType.VSTS == integrationType || IntegrationType.AZURE == integrationType || !properties.getPat().isEmpty();
        if (!usePatToken) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

            String fullUserName = properties.getUsername();//full user name can contain Domain, as NTLM format requires it
            String[] split = StringUtils.splitByWholeSeparatorPreserveAllTokens(fullUserName, "\\", 2);//can be separated as DOMAIN\Username
            String domain;
            String userName;
            if (split.length == 2 && !StringUtils.isEmpty(split[0]) && !StringUtils.isEmpty(split[1])) {
                domain = split[0];
                userName = split[1];
            } else {//no domain given
                domain = null;
                userName = fullUserName;
            }

            // The workstation argument is null, so NTLM gets only the user name, the decrypted
            // password and the optional domain.
            NTCredentials credentials = new NTCredentials(userName, properties.getPassword().decrypt(), null, domain);
            // AuthScope.ANY offers these credentials to any host, port and realm the client
            // contacts.
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);

            httpClientBuilderModifier = (HttpClientBuilder builder) -> {
                builder.setDefaultCredentialsProvider(credentialsProvider);
                ProxyManager.setProxyIfNeeded(builder);
            };

        } else {
            // The Basic header uses the fixed user name all with the PAT as password. It is built
            // inside the modifier, so the PAT is decrypted on each request.
            httpRequestModifier = (final HttpRequestBase request) ->
                    request.addHeader(calculateAuthHeader("all", properties.getPat()));
            httpClientBuilderModifier = ProxyManager::setProxyIfNeeded;
        }


        // Passed to MicrosoftClient as seconds, together with the flag that can disable SSL
        // verification.
        int connnectionTimeoutSec = 30;
        this.msClient = new MicrosoftClient(httpClientBuilderModifier, httpRequestModifier, properties.isDisableSslVerification(), connnectionTimeoutSec);
    }

    @Override
    public Collection<ExternalRepository> getRepositories(String apiPath, String apiFilter, int maxPingProjectCount) {

        // VSTS and Azure scan each account reachable by the user. Any other type, such as TFS,
        // scans repoUrl directly with no account segment and no per-repository suffix.
        switch (integrationType) {
            case VSTS: {
                return getRepositoriesMS(VSTS_URL_TEMPLATE, apiFilter, (repo) -> null);
            }
            case AZURE: {
                // Azure appends the project name as a group segment, so a project named Web gives
                // Web/. A blank project name adds nothing.
                return getRepositoriesMS(AZURE_URL_TEMPLATE, apiFilter, (repo)->{
                    String projectName = repo.getJSONObject("project").getString("name");
                    return StringUtils.isBlank(projectName)? "": projectName + "/";
                });
            }
            default: {
                return getRepositoriesForUrl(repoUrl, null, (repo) -> null, apiFilter);
            }
        }
    }

    private Collection<ExternalRepository> getRepositoriesForUrl(String source, String account,  Function<JSONObject, String> repoSpecificGroupSuffixBuilder, String apiFilter) {

        try { // global ex handler

            List<String> collections;

            // A configured collection wins. Azure otherwise uses its empty collection constant,
            // and only TFS with no configured collection asks the server for the full list and
            // scans each entry.
            if (!StringUtils.isEmpty(configuredCollection)) {
                collections = Collections.singletonList(configuredCollection);
            } else if (IntegrationType.AZURE == integrationType) {
                collections = Collections.singletonList(AZURE_COLLECTION_NAME);
            } else {
                collections = getCollections(msClient, source);
            }

            List<ExternalRepository> repositories = new ArrayList<>();
            for (String collection : collections) {
                try {
                    Function<JSONObject, String> fullGroupBuilder = (repo) -> {
                        String groupSuffix = repoSpecificGroupSuffixBuilder.apply(repo);
                        // Joins the non-blank parts with slashes. Account org1, a blank collection
                        // and suffix Web/ give org1/Web/, and on TFS a null account, collection
                        // Coll and a null suffix give Coll/.
                        return (StringUtils.isBlank(account)? "" : account + "/") + (StringUtils.isBlank(collection)? "" : collection + "/") + (StringUtils.isBlank(groupSuffix)? "" : groupSuffix);
                    };
                    // Appends into the shared repositories list, so repositories from earlier
                    // collections are kept while later ones are added.
                    getCollectionRepositories(msClient, fullGroupBuilder, repositories, source, collection, apiFilter);
                } catch (Exception e) {
                    // Logged and rethrown, so one failing collection aborts the scan of this whole
                    // source.
                    theLog.info("Cannot track repositories of collection {}", collection);
                    throw e;
                }
            }

            return repositories;

        } catch (javax.net.ssl.SSLHandshakeException | javax.net.ssl.SSLPeerUnverifiedException e) {
            throw new SslHandshakeException(e);
        } catch (WrappedMicrosoftAPIException e) {
            throw e;
        } catch (Throwable e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    private Collection<ExternalRepository> getRepositoriesMS(String urlTemplate, String apiFilter, Function<JSONObject, String> repoSpecificGroupSuffixBuilder) {

        try { // global ex handler

            // Resolves the authenticated user first, then the accounts that user can reach. Each
            // account becomes one base URL.
            String userId = msClient.getUserId();
            List<String> accounts = msClient.getAccounts(userId, theLog);;

            Exception exception = null;
            List<ExternalRepository> repositories = new ArrayList<>();

            // Failures are handled per account: each one is logged and remembered while the
            // remaining accounts are still scanned, so partial results are returned.
            for (String account : accounts) {

                try {
                    String source = String.format(urlTemplate, account);
                    repositories.addAll(getRepositoriesForUrl(source, account, repoSpecificGroupSuffixBuilder, apiFilter));
                } catch (Exception e) {
                    exception = e;
                    theLog.warn("Cannot track repositories for account " + account, e);
                }
            }

            // if nothing is tracked throw exception
            if (repositories.isEmpty() && exception != null) {
                // Only the last failing account's exception is kept, as it is when already wrapped. With no accounts
                // at all, exception stays null and an empty list is returned.
                if (exception instanceof WrappedMicrosoftAPIException || exception instanceof SslHandshakeException) {
                    throw (RuntimeException) exception;
                }
                throw new WrappedMicrosoftAPIException(exception);
            }

            return repositories;

        } catch (javax.net.ssl.SSLHandshakeException | javax.net.ssl.SSLPeerUnverifiedException e) {
            throw new SslHandshakeException(e);
        } catch (WrappedMicrosoftAPIException | SslHandshakeException e) {
            throw e;
        } catch (Throwable e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    /**
     * Request errors are wrapped here; an IOException propagates to the caller's global handler.
     */
    private @Nonnull List<String> getCollections(@Nonnull MicrosoftClient msClient, @Nonnull String source) throws IOException {
        try {
            return msClient.getCollections(source, theLog);
        } catch (RequestException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    private void getCollectionRepositories(@Nonnull MicrosoftClient msClient, @Nonnull Function<JSONObject, String> groupBuilder,
                                           @Nonnull List<ExternalRepository> repositories, @Nonnull String repoUrl, @Nonnull String collectionPath,
                                           @Nullable String apiFilter) throws IOException, URISyntaxException {

        try {
            // A non-empty apiFilter is applied to the server response as a JMESPath transformer. A
            // null or empty filter passes null, so no filtering is done.
            List<JSONObject> jsons = msClient.getCollectionRepositories(repoUrl, collectionPath,
                    StringUtils.isEmpty(apiFilter) ? null : new ResponseJmespathTransformer(apiFilter));

            for (JSONObject json : jsons) {
                try {
                    String group = groupBuilder.apply(json);
                    // Removes the trailing slash left by the group builder, so org1/Web/ becomes
                    // org1/Web and Coll/ becomes Coll.
                    group = StringUtils.removeEnd(group, "/");
                    ExternalRepository repo = buildTrackedRepo(repoUrl, group, collectionPath, json);
                    repositories.add(repo);
                } catch (URISyntaxException e) {
                    theLog.error("Can not track repository", e);
                }
            }
        } catch (RequestException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    /**
     * @return if both login and pass are present, return Header, otherwise returns null
     */
    private static Header calculateAuthHeader(String username, @Nonnull EncryptedString password) {
        // The PAT is checked with its own isEmpty before decrypting. The header value is Basic
        // followed by the UTF-8 Base64 of the user name, a colon and the decrypted PAT.
        if (StringUtils.isNotBlank(username) && !password.isEmpty()) {
            return new BasicHeader("Authorization", "Basic " + toBase64(username + ':' + password.decrypt()));
        }
        return null;
    }

    private static String toBase64(String content) {
        return Base64.encodeBase64String(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * builds a tracked repository from the repository JSON returned by MS
     *
     * @throws java.net.URISyntaxException if remote url has syntax error
     */
    @Nonnull
    private ExternalRepository buildTrackedRepo(String source, String group, String collectionPath, JSONObject repo) throws IOException, URISyntaxException {
        // Both fields are required: getString throws JSONException when one is missing, and the
        // scan's outer handler wraps it.
        String id = repo.getString("id");
        String name = repo.getString("name");

        URI remoteUri = URI.create(MicrosoftClient.urlEncodeIfNecessary(repo.getString("remoteUrl"))); // clone url, user info is dropped below
        URI webUri = new URI(remoteUri.getScheme(), null, remoteUri.getHost(), remoteUri.getPort(), remoteUri.getPath(), remoteUri.getQuery(), remoteUri.getFragment());
        String webUrl = webUri.toString();
        // A missing defaultBranch stays null, and a value without the refs/heads/ prefix is kept
        // as it is.
        String defaultBranch = repo.optString("defaultBranch", null);
        if(defaultBranch != null && defaultBranch.startsWith(BRANCH_REF_PREFIX)) {
            defaultBranch = defaultBranch.substring(BRANCH_REF_PREFIX.length());
        }

        // The rebuilt web URL is encoded again if needed before being stored as the repository
        // origin.
        String origin = MicrosoftClient.urlEncodeIfNecessary(webUrl);

        String apiUrl = repo.optString("url", null);
        if (apiUrl == null) { // no url property, build the API URL from the source and collection
            apiUrl = StringUtils.appendIfMissing(source, "/") + StringUtils.appendIfMissing(collectionPath, "/") + "_apis/git/repositories/" + id;
        }

        return new MicrosoftRepository(id, group, name, origin, defaultBranch, apiUrl);
    }

    @Override
    public void createBranch(String externalRepoUID, String creatingBranchName, String baseSha) {
        try {
            // Targets the repoUrl from the constructor and does not read externalRepoUID. Failures
            // carry the base SHA and branch name in a BranchCreationException.
            msClient.createBranch(repoUrl, creatingBranchName, baseSha);
        } catch (IOException | RequestException e) {
            throw new BranchCreationException(e, baseSha, creatingBranchName);
        }
    }

    @Override
    public void deleteBranch(String externalRepoUID, String branchName, String commitId) {
        try {
            // Targets the constructor's repoUrl with the given commit id, and request or I/O
            // failures are wrapped.
            msClient.deleteBranch(repoUrl, branchName, commitId);
        } catch (IOException | RequestException e) {
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Override
    public MergeRequest createMergeRequest(String externalRepoUID, String sourceBranch, String targetBranch, String assigneeId,
                                           String title, String description) {
        try {
            MicrosoftClient.MicrosoftPullRequest msClientPullRequest = msClient.createPullRequest(repoUrl, sourceBranch, targetBranch, title, description);
            return new MergeRequest(msClientPullRequest);
        } catch (RequestException e) {
            // A 400 response when source equals target becomes a MergeRequestCreationException.
            // Any other request failure is logged and wrapped.
            if (e.getStatusCode() == 400 && sourceBranch.equals(targetBranch)) {
                throw new MergeRequestCreationException(e);
            }
            theLog.info("Can not create merge request from {} to {}", sourceBranch, targetBranch);
            throw new WrappedMicrosoftAPIException(e);
        } catch (IOException | URISyntaxException e) {
            theLog.info("Can not create merge request from {} to {}", sourceBranch, targetBranch);
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Override
    @Nonnull
    public Collection<MergeRequest> getMergeRequests(String externalRepoDesignator) {
        try {
            // Each pull request is converted to a MergeRequest in the order the client returns
            // them.
            List<MicrosoftClient.MicrosoftPullRequest> pullRequests = msClient.getRepoPullRequests(repoUrl);
            List<MergeRequest> res = new ArrayList<>(pullRequests.size());
            for (MicrosoftClient.MicrosoftPullRequest req : pullRequests) {
                res.add(new MergeRequest(req));
            }
            return res;
        } catch (IOException | URISyntaxException | RequestException e) {
            theLog.info("Can not get pull request list from TFS server {}", repoUrl);
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Override
    @Nonnull
    public Collection<MergeRequest> getMergeRequestsUpdatedSince(String externalRepoDesignator, Date since) {
        // Always throws UnsupportedOperationException for this integration.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public Collection<String> getMergeRequestCommits(String externalRepoDesignator, String mergeRequestId) {
        try {
            // mergeRequestId must parse as an int. A non-numeric id throws NumberFormatException,
            // which none of these catch clauses handle.
            List<MicrosoftClient.MicrosoftGitCommit> commits = msClient.getPullRequestCommits(repoUrl, Integer.parseInt(mergeRequestId));
            return commits.stream().map((commit) -> commit.commitId).collect(Collectors.toList());
        } catch (IOException | URISyntaxException | RequestException e) {
            theLog.info("Can not get a pull request commits from TFS server {}", repoUrl);
            throw new WrappedMicrosoftAPIException(e);
        }
    }

    @Override
    public boolean checkRepositoryPermissionForAUser(String externalRepoUID) {
        // Answers false for every repository, whatever the id.
        return false;
    }
}
