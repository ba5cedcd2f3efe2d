package org.github.api;

import com.alnodex.common.util.SslFixer;
import com.alnodex.jira.git.exceptions.internal.GitHubException;
import com.alnodex.jira.git.utils.ProxyManager;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphQL client for GitHub v4 API
 */
public class GitHubGraphQLClient {

    private static final Logger log = LoggerFactory.getLogger(GitHubGraphQLClient.class);

    private static final String GRAPH_QL_API_URL = "https://api.github.com/graphql";
    private static final String GRAPH_QL_ENTERPRISE_API_URL_SUFFIX = "/api/graphql";
    private static final String REPOS_API_PATH = "/repos/";
    private static final String REPOS_ENTERPRISE_API_PATH = "/api/v3/repos/";

    /*
     * GraphQL query to fetch pull requests list
     * - 'search' is the entrypoint which requires to provide the query itself
     * - 'type: ISSUE' must be set when the response should contain issues (includes PRs)
     * - 'first' is a 'pagination' parameter stands for how many objects to return from the call
     * - 'query' ~ the search query
     * - 'repo' ~ fetch data from particular repository
     * - 'updated' ~ reflects the time the pull request was last updated.
     * - 'edges' | 'node' | cursor - 'pageInfo' - is used in conjunction with 'after'.
     */
    private static final String GRAPH_QL_SEARCH_PULL_REQUESTS_URL =
            "{search(" +
                    "type: ISSUE, " +
                    "first: 50, " +
                    "${cursor} " +
                    "query: \"repo:${repo} is:pr updated:>${since}\") " +
                    "{ edges " +
                    "{ node " +
                    "{ ... on PullRequest " +
                        "{ number title bodyText mergedAt baseRefName headRefName state createdAt mergedAt updatedAt url " +
                    "}} cursor } pageInfo { endCursor hasNextPage }}}";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final boolean disableSslVerification;
    private final int timeoutSeconds;
    private final Supplier<Header> authHeader;

    public GitHubGraphQLClient(boolean disableSslVerification, int timeoutSeconds, Supplier<Header> authHeader) {
        this.disableSslVerification = disableSslVerification;
        this.timeoutSeconds = timeoutSeconds;
        this.authHeader = authHeader;
    }

    /**
     * POJO for storing basic information of a pull request
     */
    static class GraphQLPullRequestInfo {
        private final List<GithubClient.GithubPullRequest> pullRequests = new ArrayList<>();
        private boolean hasNext;
        private String cursor;
    }

    /**
     * Handler of a server response with a list of pull requests
     */
    private static final ResponseHandler<GraphQLPullRequestInfo> PULL_REQUEST_HANDLER = (response) -> {
        final GraphQLPullRequestInfo info = new GraphQLPullRequestInfo();
        String body = EntityUtils.toString(response.getEntity());
        log.debug("GitHub GraphQL API response: {}", body);

        final JSONObject jsonObject = new JSONObject(body);
        if (jsonObject.has("errors")) { //GH responds 200 OK instead of an error codes
            JSONArray errors = jsonObject.optJSONArray("errors");
            if (errors != null) {
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < errors.length(); i++) {
                    message.append(errors.getJSONObject(i).toString()).append(System.getProperty("line.separator"));
                }
                throw new GitHubException(message.toString(), response.getStatusLine().getStatusCode());
            }
            throw new GitHubException(jsonObject.toString(), response.getStatusLine().getStatusCode());
        }

        final JSONObject dataObject = jsonObject.getJSONObject("data");
        if (dataObject != null) {
            final JSONObject searchObject = dataObject.getJSONObject("search");
            if (searchObject != null) {
                final JSONArray edges = searchObject.getJSONArray("edges");
                if (edges != null) {
                    for (int i = 0; i < edges.length(); i++) {
                        final JSONObject edgeObject = edges.getJSONObject(i);
                        if (edgeObject != null) {
                            final JSONObject nodeObject = edgeObject.getJSONObject("node");
                            if (nodeObject != null) {
                                GitHubGraphQLPullRequest request = OBJECT_MAPPER.readValue(nodeObject.toString(), GitHubGraphQLPullRequest.class);
                                info.pullRequests.add(new GithubClient.GithubPullRequest(request));
                            }
                        }
                    }
                }
                JSONObject pageInfoObject = searchObject.getJSONObject("pageInfo");
                if (pageInfoObject != null) {
                    info.cursor = pageInfoObject.optString("endCursor");
                    info.hasNext = pageInfoObject.optBoolean("hasNextPage", false);
                }
            }
        }

        return info;
    };

    /**
     * Extracts GitHub Repo in format '[owner]/[repo]' from a fully qualified repo URL. For example,
     * for input 'https://api.github.com/repos/owner/repo' method returns 'owner/repo'.
     * For GitHub Enterprise repository URLs like 'https://github.example/api/v3/repos/owner/repo' this
     * method returns same 'owner/repo'.
     *
     * @param url url to GitHub repository or public or Enterprise server
     * @return GitHub Repo in format '[owner]/[repo]''.
     */
    private String getOwnerRepo(String url) throws MalformedURLException {
        final URL u = new URL(url);
        String suffix = REPOS_API_PATH;
        if (!"api.github.com".equals(u.getHost())){
            suffix = REPOS_ENTERPRISE_API_PATH;
        }
        return url.substring(url.indexOf(suffix) + suffix.length());
    }

    /**
     * Composes URL of GitHub v4 GraphQL API based on GitHub API URL
     *
     * @param url url to GitHub repository or public or Enterprise server
     * @return GitHub graphql API URL (Enterprise edition)
     */
    private String getGraphQLApiUrl(String url) throws MalformedURLException {
        final URL u = new URL(url);
        if ("api.github.com".equals(u.getHost())){
            return GRAPH_QL_API_URL;
        }
        // transform enterprise URL. For example, https://github.example/api/v3/repos/repo/owner/pulls to https://github.example/api/graphql
        return url.substring(0, url.indexOf(REPOS_ENTERPRISE_API_PATH)) + GRAPH_QL_ENTERPRISE_API_URL_SUFFIX;
    }

    /**
     * Returns pull requests updated after a particular time point.
     *
     * @param repoUrl repository URL in format on GitHub
     * @param since   time filter. Reflects the time the pull request was last updated.
     * @return pull requests.
     */
    public List<GithubClient.GithubPullRequest> getPullRequestsUpdatedSince(@Nonnull String repoUrl, @Nullable Date since) throws IOException {
        final String ownerRepo = getOwnerRepo(repoUrl);
        final String apiUrl = getGraphQLApiUrl(repoUrl);

        GraphQLPullRequestInfo info = getPullRequestsUpdatedSince(apiUrl, ownerRepo, since, "");
        List<GithubClient.GithubPullRequest> result = info.pullRequests;
        while (info.hasNext && StringUtils.isNotEmpty(info.cursor)) {
            info = getPullRequestsUpdatedSince(apiUrl, ownerRepo, since, String.format("after: \"%s\", ", info.cursor));
            result.addAll(info.pullRequests);
        }
        return result;
    }

    private GraphQLPullRequestInfo getPullRequestsUpdatedSince(String apiUrl, @Nonnull String ownerRepo, @Nullable Date since, String cursor) throws IOException {
        try (CloseableHttpClient httpClient = createHttpClient()) {
            final DateFormat gitHubISOLike = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            gitHubISOLike.setTimeZone(new SimpleTimeZone(0, "Z"));

            Map<String, String> params = ImmutableMap.of("repo", ownerRepo, "since", gitHubISOLike.format(since != null ? since : new Date(0)), "cursor", cursor);
            HttpPost post = new HttpPost(apiUrl);
            String queryStr = StrSubstitutor.replace(GRAPH_QL_SEARCH_PULL_REQUESTS_URL, params);
            log.debug("GitHub GraphQL API query: {}", queryStr);
            JSONObject json = new JSONObject();
            json.put("query", queryStr);
            post.setEntity(new StringEntity(json.toString()));

            return runRequest(httpClient, post, PULL_REQUEST_HANDLER);
        }
    }

    private <T> T runRequest(CloseableHttpClient httpClient, HttpRequestBase request, ResponseHandler<T> responseHandler) throws IOException {
        request.addHeader(authHeader.get());
        request.addHeader("Accept", "application/json");
        if (log != null) {
            log.info("Execute GitHub GraphQL API call: {}", request.getURI());
        }

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return responseHandler != null ? responseHandler.handle(response) : null;
            } else {
                throw new GitHubException(response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
            }
        }
    }

    private CloseableHttpClient createHttpClient() {
        final HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(
                RequestConfig.custom().setSocketTimeout(this.timeoutSeconds * 1000)
                        .setConnectTimeout(this.timeoutSeconds * 1000)
                        .setConnectionRequestTimeout(this.timeoutSeconds * 1000)
                        .setCookieSpec(CookieSpecs.STANDARD)
                        .build()
        );
        if (disableSslVerification) {
            httpClientBuilder.setSSLHostnameVerifier(SslFixer.getNullVerifier())
                    .setSSLContext(SslFixer.getInsecureSslContext());
        }
        ProxyManager.setProxyIfNeeded(httpClientBuilder);

        return httpClientBuilder.build();
    }
}
