/*
 * Wraps GitHub's REST API (github.com and enterprise hosts) for GitHub App setup and installation
 * tokens, branches, pull requests, repository listings and permission checks. Public methods build
 * an endpoint URL from a constant suffix and send it through one of two paths: callSingleApi sends
 * one request and requires one exact status, while callListApi follows "next" Link headers page by
 * page on a shared HTTP client. Both paths add the header that the injected authHeader function
 * returns for the chosen AuthType. Non-matching statuses are turned into exceptions by
 * processGitHubErrors. The nested types hold parsed pull request, repository and commit fields.
 */
package org.github.api;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheException;
import com.alnodex.common.util.IOFunction;
import com.alnodex.common.util.SslFixer;
import com.alnodex.jira.git.exceptions.external.WrappedGithubAPIException;
import com.alnodex.jira.git.exceptions.internal.GitHubException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.ProxyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.LinkHeaderFieldParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class GithubClient {

    private static final String GITHUB_REPOS_API_URL_SUFFIX = "user/repos?per_page=100";
    private static final String GITHUB_APP_REPOS_API_URL_SUFFIX = "installation/repositories?per_page=100";
    private static final String GITHUB_APP_ACCESS_TOKEN_API_URL_SUFFIX = "app/installations/%d/access_tokens";
    public static final String GITHUB_APP_CONVERSIONS_API_URL_SUFFIX = "app-manifests/%s/conversions";
    public static final String GITHUB_APP_SUSPEND_API_URL_SUFFIX = "app/installations/%d/suspended";
    public static final String GITHUB_APP_INSTALLATIONS_API_URL_SUFFIX = "app/installations/%d";
    private static final String GITHUB_PAGINATION_PARAM = "per_page=";
    private static final String GITHUB_DEFAULT_PAGINATION = GITHUB_PAGINATION_PARAM + "100";
    private static final String PULL_REQUEST_API_URL_SUFFIX = "pulls?" + GITHUB_DEFAULT_PAGINATION +
        "&state=all&sort=updated&direction=desc";
    private static final String CREATE_BRANCH_API_URL_SUFFIX = "git/refs";
    private static final String DELETE_BRANCH_API_URL_SUFFIX = "git/refs/heads/";
    private static final String GET_PERMISSIONS_SUFFIX = "collaborators/%s/permission";
    private static final String GET_USER_SUFFIX = "user";
    private static final String ENTERPRISE_URL_PART = "api/v3/";
    public final static String API_GITHUB_COM = "api.github.com";
    public final static String HTML_GITHUB_COM = "github.com";
    public final static String GITHUB_DATE_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String PULL_REQUEST_COMMITS_API_URL_SUFFIX = "pulls/%s/commits";

    /**
     * Only these three values count as access in checkPermissionForARepo; any other value,
     * including an empty string for a missing field, means no access.
     */
    private static final Set<String> REPOSITORY_ALLOWED_PERMISSIONS =
        Stream.of("admin", "write", "read").collect(Collectors.toSet());

    public static final String GITHUB_META_API_URL_SUFFIX = "meta";

    /**
     * Selects which header the authHeader function supplies: app-level calls use BEARER or NONE,
     * repository and user calls use BASIC_HTTP.
     */
    public enum AuthType {
        NONE,
        BASIC_HTTP,
        BEARER
    }

    private final boolean disableSslVerification;
    private final int timeoutSeconds;
    /**
     * May be null; every logging call below checks for null first.
     */
    @Nullable
    private final Logger log;
    /**
     * Maps the AuthType of a request to the header to add; an empty Optional sends the request
     * with no auth header.
     */
    private final Function<AuthType, Optional<Header>> authHeader;
    private final Cache<AccessTokenCacheKey, EncryptedString> githubAppAccessTokenCache;
    private final Cache<HttpRequestKey, HttpResponseData> githubResponseCache;

    public GithubClient(Logger log, boolean disableSslVerification, int timeoutSeconds,
                        Function<AuthType, Optional<Header>> authHeader,
                        Cache<HttpRequestKey, HttpResponseData> githubResponseCache,
                        Cache<AccessTokenCacheKey, EncryptedString> githubAppAccessTokenCache) {
        this.log = log;
        this.disableSslVerification = disableSslVerification;
        this.timeoutSeconds = timeoutSeconds;
        this.authHeader = authHeader;
        this.githubResponseCache = githubResponseCache;
        this.githubAppAccessTokenCache = githubAppAccessTokenCache;
    }

    /**
     * Uses no SSL bypass and a 30 second timeout, sends no auth header for any type, and sets no
     * caches, so methods that need a cache cannot be used on an instance built this way.
     */
    public GithubClient(Logger log) {
        this(log, false, 30, authType -> Optional.empty(), null, null);
    }

    /**
     * Exchanges a temporary app-manifest code for the new app's settings by POSTing without auth
     * and requiring 201. The whole JSON reply goes to appPropsHandler, whose result is returned.
     * IO failures are rethrown unchecked as WrappedGithubAPIException.
     */
    public String finishGithubAppCreation(String hostUrl, String code,
                                          Function<JSONObject, String> appPropsHandler) throws MalformedURLException {
        String conversionUrl = getApiUrl(hostUrl) + String.format(GITHUB_APP_CONVERSIONS_API_URL_SUFFIX, code);
        try {
            return callSingleApi(new HttpPost(conversionUrl), AuthType.NONE, HttpURLConnection.HTTP_CREATED, appPropsHandler);
        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    /**
     * Returns the token cached under key, or loads it through fetchAccessToken on a miss. The
     * cache wraps loader failures in CacheException. A WrappedGithubAPIException cause is rethrown
     * as is so it is not wrapped twice; any other cause is wrapped once.
     */
    public EncryptedString getCachedGithubAppAccessToken(AccessTokenCacheKey key) {
        try {
            return githubAppAccessTokenCache.get(key, () -> fetchAccessToken(key.getHostUrl(), key.getInstallationId()));
        } catch (CacheException ce) {
            if (ce.getCause() instanceof WrappedGithubAPIException) {
                throw (WrappedGithubAPIException) ce.getCause();
            }
            throw new WrappedGithubAPIException(ce.getCause());
        }
    }

    /**
     * Requests a new installation access token with BEARER auth and requires 201. The "token"
     * field of the reply is read with optString, which yields an empty string when the field is
     * absent. A null installationId fails at once with OperationException and makes no request.
     */
    public EncryptedString fetchAccessToken(String hostUrl, Integer installationId) {
        if (installationId == null) {
            throw new OperationException("Attempt to get GitHub App access token for non-installed app");
        }

        try {
            String accessUrl = getApiUrl(hostUrl) + String.format(GITHUB_APP_ACCESS_TOKEN_API_URL_SUFFIX, installationId);
            HttpPost request = new HttpPost(accessUrl);
            String token = callSingleApi(request, AuthType.BEARER, HttpURLConnection.HTTP_CREATED,
                resp -> resp.optString("token"));
            return EncryptedString.make(token);
        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    /**
     * The same URL is used both ways: PUT marks the installation suspended and DELETE lifts the
     * suspension. Either one must answer 204.
     */
    public void suspendGhAppInstallation(String hostUrl, int installationId, boolean suspend) {
        try {
            String resource = getApiUrl(hostUrl) + String.format(GITHUB_APP_SUSPEND_API_URL_SUFFIX, installationId);
            HttpRequestBase request = suspend ? new HttpPut(resource) : new HttpDelete(resource);

            callSingleApi(request, AuthType.BEARER, HttpURLConnection.HTTP_NO_CONTENT, null);

        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    public void deleteGhAppInstallation(String hostUrl, int installationId) {
        try {
            String resource = getApiUrl(hostUrl) + String.format(GITHUB_APP_INSTALLATIONS_API_URL_SUFFIX, installationId);
            callSingleApi(new HttpDelete(resource), AuthType.BEARER, HttpURLConnection.HTTP_NO_CONTENT, null);
        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    /**
     * Reads "installed_version" from the unauthenticated meta endpoint; optString returns an empty
     * string when the host does not report it.
     */
    public String githubEntVersion(String hostUrl) {
        try {
            String resource = getApiUrl(hostUrl) + GITHUB_META_API_URL_SUFFIX;
            return callSingleApi(new HttpGet(resource), AuthType.NONE, HttpURLConnection.HTTP_OK,
                    resp -> resp.optString("installed_version"));
        } catch (IOException e) {
            throw new WrappedGithubAPIException(e);
        }
    }

    /**
     * The branch name is URL-encoded into the path, so "feature/x" becomes "feature%2Fx" and stays
     * one path segment. Any status other than 204 throws.
     */
    public void deleteBranch(@Nonnull String repoUrl, @Nonnull String branchName) throws IOException {
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + DELETE_BRANCH_API_URL_SUFFIX +
            URLEncoder.encode(branchName, "UTF-8");
        final HttpDelete request = new HttpDelete(apiUrl);
        callSingleApi(request, AuthType.BASIC_HTTP, HttpURLConnection.HTTP_NO_CONTENT, null);
    }

    /**
     * Creates the ref by POSTing JSON {"ref":"refs/heads/<name>","sha":baseSha}; the name goes
     * into the body, so it is not URL-encoded. Requires 201.
     */
    public void createBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String baseSha)
        throws IOException {
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + CREATE_BRANCH_API_URL_SUFFIX;
        final HttpPost request = new HttpPost(apiUrl);

        final JSONObject entityJson = new JSONObject();
        entityJson.put("ref", "refs/heads/" + branchName);
        entityJson.put("sha", baseSha);
        final ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);

        callSingleApi(request, AuthType.BASIC_HTTP, HttpURLConnection.HTTP_CREATED, null);
    }

    public GithubPullRequest createPullRequest(@Nonnull String repoUrl, @Nonnull String sourceBranch,
                                               @Nonnull String targetBranch,
                                               @Nullable String title,
                                               @Nullable String description) throws IOException {
        // Posts to the same pulls URL used for listing, query string included. The reply JSON is
        // parsed into a GithubPullRequest.
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + PULL_REQUEST_API_URL_SUFFIX;
        final HttpPost request = new HttpPost(apiUrl);

        final JSONObject entityJson = new JSONObject();
        entityJson.put("title", title);
        entityJson.put("body", description);
        entityJson.put("base", targetBranch);
        entityJson.put("head", sourceBranch);

        final ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        return callSingleApi(request, AuthType.BASIC_HTTP, HttpURLConnection.HTTP_CREATED,
                GithubPullRequest::new);
    }

    public List<GithubPullRequest> getPullRequests(@Nonnull String repoUrl) throws IOException {
        return getPullRequestsUpdatedSince(repoUrl, null);
    }

    /**
     * The URL sorts by update time, newest first, so pages run from most to least recently
     * updated. The stop predicate fires on the first pull request whose updatedAt is before since.
     * That item and everything after it are dropped, and paging stops. Items with no updatedAt
     * never stop the scan. A null since fetches every page.
     */
    public List<GithubPullRequest> getPullRequestsUpdatedSince(@Nonnull String repoUrl,
                                                               @Nullable Date since) throws IOException {
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") + PULL_REQUEST_API_URL_SUFFIX;

        return callListApi(
            apiUrl,
            AuthType.BASIC_HTTP,
            since == null ? null : githubPullRequest -> githubPullRequest.updatedAt != null
                && since.after(githubPullRequest.updatedAt),
            GithubPullRequest::new
        );
    }

    /**
     * Returns the commits of one pull request, following every page, and keeps only each commit's
     * sha.
     */
    public List<GitHubCommit> getPullRequestCommits(@Nonnull String repoUrl,
                                                    @Nullable String pullRequestId) throws IOException {
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") +
            String.format(PULL_REQUEST_COMMITS_API_URL_SUFFIX, pullRequestId);
        return callListApi(
            apiUrl,
            AuthType.BASIC_HTTP,
            null,
            GitHubCommit::new
        );
    }

    /**
     * With an empty customApiPath the default user repository listing is used. Otherwise a leading
     * slash is removed and "per_page=100" is added unless a per_page parameter is already there.
     * For example "/orgs/x/repos" becomes "orgs/x/repos?per_page=100" and "orgs/x/repos?type=all"
     * becomes "orgs/x/repos?type=all&per_page=100". The suffix is then appended to the host's API
     * root.
     */
    public List<GithubRepository> getRepositoriesWithCustomApi(String hostUrl, String customApiPath,
                                                               IOFunction<String, String> responseFilter
    ) throws IOException {
        String urlSuffix = GITHUB_REPOS_API_URL_SUFFIX;
        if (StringUtils.isNotEmpty(customApiPath)) {
            urlSuffix = customApiPath.startsWith("/") ? customApiPath.substring(1) : customApiPath;
            if (!urlSuffix.contains(GITHUB_PAGINATION_PARAM)) {
                urlSuffix += (urlSuffix.contains("?") ? "&" : "?") + GITHUB_DEFAULT_PAGINATION;
            }
        }
        return getRepositories(responseFilter, getApiUrl(hostUrl) + urlSuffix);
    }

    /**
     * Lists the repositories visible to the current app installation, 100 per page, with each raw
     * page body passed through responseFilter before parsing.
     */
    public List<GithubRepository> getGithubAppRepositories(String hostUrl,
                                                           @Nonnull IOFunction<String, String> responseFilter
    ) throws IOException {
        return getRepositories(responseFilter, getApiUrl(hostUrl) + GITHUB_APP_REPOS_API_URL_SUFFIX);
    }

    /**
     * Maps each array element to a GithubRepository, passing arguments in the constructor's order
     * (default_branch before ssh_url). owner.login is read with getJSONObject/getString, which
     * throw when the owner object or login is missing; every other field is optional.
     */
    private List<GithubRepository> getRepositories(IOFunction<String, String> responseFilter,
                                                   String apiUrl) throws IOException {
        return callListApi(
            apiUrl,
            AuthType.BASIC_HTTP,
            null,
            jsonObject -> new GithubRepository(jsonObject.opt("id"),
                jsonObject.opt("name"),
                jsonObject.getJSONObject("owner").getString("login"),
                jsonObject.opt("url"),
                jsonObject.opt("html_url"),
                jsonObject.opt("clone_url"),
                jsonObject.opt("default_branch"),
                jsonObject.opt("ssh_url"),
                jsonObject.opt("description")),
            responseFilter
        );
    }

    /**
     * Returns the login of the user the BASIC_HTTP header authenticates, or an empty string if the
     * reply has no login field.
     */
    public String getUserName(@Nonnull String hostUrl) throws IOException {
        final String apiUrl = StringUtils.appendIfMissing(getApiUrl(hostUrl), "/") + GET_USER_SUFFIX;
        final HttpGet request = new HttpGet(apiUrl);

        return callSingleApi(
            request,
            AuthType.BASIC_HTTP,
            HttpURLConnection.HTTP_OK,
            userInfo -> userInfo.optString("login")
        );
    }

    /**
     * userName is formatted into the path without encoding. A non-200 reply throws rather than
     * returning false; false comes only from a 200 reply whose permission is not admin, write or
     * read.
     */
    public boolean checkPermissionForARepo(@Nonnull String repoUrl, @Nonnull String userName) throws IOException {
        final String apiUrl = StringUtils.appendIfMissing(repoUrl, "/") +
            String.format(GET_PERMISSIONS_SUFFIX, userName);
        final HttpGet request = new HttpGet(apiUrl);
        final String permission =
            callSingleApi(
                request,
                AuthType.BASIC_HTTP,
                HttpURLConnection.HTTP_OK,
                permissionInfo -> permissionInfo.optString("permission")
            );
        return REPOSITORY_ALLOWED_PERMISSIONS.contains(permission);
    }

    /**
     * Opens a fresh client for one request and closes it when the call returns or throws, so no
     * connection outlives the call.
     */
    private <T> T callSingleApi(@Nonnull HttpRequestBase request,
                                AuthType authType,
                                final int successStatus,
                                @Nullable final Function<JSONObject, T> responseHandler) throws IOException {
        try (final CloseableHttpClient httpClient = createHttpClient()) {
            return runRequest(httpClient, request, authType, successStatus, responseHandler);
        }
    }

    private <T> List<T> callListApi(String url,
                                    @Nonnull AuthType authType,
                                    @Nullable final Predicate<T> shouldStopPred,
                                    @Nonnull final Function<JSONObject, T> itemBuilder) throws IOException {
        return callListApi(url, authType, shouldStopPred, itemBuilder, null);
    }

    /**
     * Keeps one client open across all pages. The page callback adds built items to the shared
     * list and returns the next-page URL, which becomes url for the next round. The loop ends when
     * there is no "next" link or when the stop predicate fires, in which case the callback returns
     * null. responseFilter, when set, rewrites the raw body string before it is parsed as a JSON
     * array.
     */
    private <T> List<T> callListApi(String url,
                                    @Nonnull AuthType authType,
                                    @Nullable final Predicate<T> shouldStopPred,
                                    @Nonnull final Function<JSONObject, T> itemBuilder,
                                    @Nullable IOFunction<String, String> responseFilter) throws IOException {

        try (final CloseableHttpClient httpClient = createHttpClient()) {
            List<T> list = new LinkedList<>();
            do {
                url = runGetRequestWithETagCache(httpClient, url, authType,
                    (body, nextLink) -> {
                        if (responseFilter != null) {
                            body = responseFilter.accept(body);
                        }
                        JSONArray json = new JSONArray(body);
                        for (int i = 0; i < json.length(); i++) {
                            T item = itemBuilder.apply(json.getJSONObject(i));
                            if (shouldStopPred != null && shouldStopPred.test(item)) {
                                return null;
                            }
                            list.add(item);
                        }
                        return nextLink;
                    }
                );
            } while (url != null);
            return list;
        }
    }

    /**
     * Sends a GET for one page and accepts only 200. On 200 it gives the body and the first "next"
     * target of the Link header (null on the last page) to the handler and returns what the
     * handler returns. Any other status is turned into an exception by processGitHubErrors.
     */
    private <T> T runGetRequestWithETagCache(@Nonnull CloseableHttpClient httpClient,
                                             @Nonnull String url,
                                             AuthType authType,
                                             @Nonnull ResponseHandlerWithBody<T> responseHandler) throws IOException {
        final HttpGet request = new HttpGet(url);
        authHeader.apply(authType).ifPresent(request::addHeader);

        if (log != null) {
            log.info("Execute GitHub API call: {}", request.getURI());
        }
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            final HttpEntity entity = response.getEntity();
            // The body is read fully before the status check so it can be logged and passed on;
            // the entity is consumed inside the try-with-resources before the response is closed.
            String body = entity == null ? null : EntityUtils.toString(entity);
            if (log != null && log.isInfoEnabled()) {
                log.info(buildLogText(response, body));
            }
            switch (response.getStatusLine().getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    LinkHeaderFieldParser linkParser = new LinkHeaderFieldParser(response.getHeaders("Link"));
                    String nextLink = linkParser.getFirstTargetForRelation("next");
                    return responseHandler.handle(body, nextLink);
                default:
                    throw processGitHubErrors(response, request.getURI());
            }
        }
    }

    /**
     * Adds the auth header, runs the request and requires exactly successStatus, so a 200 where
     * 201 is expected still throws. On success the handler gets the body parsed as a JSONObject,
     * or null when there was no entity. With no handler, or after the response closes without one,
     * the result is null.
     */
    private <T> T runRequest(@Nonnull CloseableHttpClient httpClient,
                         @Nonnull HttpRequestBase request,
                         AuthType authType,
                         final int successStatus,
                         @Nullable final Function<JSONObject, T> responseHandler) throws IOException {
        authHeader.apply(authType).ifPresent(request::addHeader);

        if (log != null) {
            log.info("Execute GitHub API call: {}", request.getURI());
        }
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            final HttpEntity entity = response.getEntity();
            final String body = entity == null ? null : EntityUtils.toString(entity);
            if (log != null && log.isInfoEnabled()) {
                // App-level responses (access tokens, app conversions) carry credentials
                log.info(buildLogText(response, authType == AuthType.BASIC_HTTP ? body : "[hidden]"));
            }
            if (response.getStatusLine().getStatusCode() != successStatus) {
                throw processGitHubErrors(response, request.getURI());
            }
            if (responseHandler != null) {
                return responseHandler.apply(body == null ? null : new JSONObject(body));
            }
        }
        return null;
    }

    /**
     * Builds, but does not throw, the exception for a failed reply; callers throw what it returns.
     * A 422 gives a FileNotFoundException with no message. Otherwise the JSON body's "message",
     * the request URI and any "errors" value are joined into a GitHubException with the reason
     * phrase and status. For example, a 404 whose message is "Not Found" gives "Not Found. Not
     * Found <uri>". A body that cannot be read or parsed falls back to the reason phrase alone.
     */
    private IOException processGitHubErrors(final CloseableHttpResponse response, final URI uri) {
        try {
            if (422 == response.getStatusLine().getStatusCode()) {
                return new FileNotFoundException();
            }
            String body = EntityUtils.toString(response.getEntity());
            final JSONObject jsonObject = new JSONObject(body);
            String message = jsonObject.optString("message", "");
            if (uri != null) {
                message += " " + uri;
            }
            final Object errors = jsonObject.opt("errors");
            if (errors != null) {
                message += " " + errors;
            }
            if (422 == response.getStatusLine().getStatusCode()) {
                return new FileNotFoundException();
            }
            return new GitHubException(response.getStatusLine().getReasonPhrase() +
                ". " + message, response.getStatusLine().getStatusCode());
        } catch (FileNotFoundException | GitHubException exception) {
            return exception;
        } catch (Throwable ignore) {
            return new GitHubException(response.getStatusLine().getReasonPhrase(),
                response.getStatusLine().getStatusCode());
        }
    }

    /**
     * Formats status line, every header and the body for the info log; a null body is written as
     * "null".
     */
    private String buildLogText(@Nonnull final HttpResponse response, final String body) {
        final StringBuilder sb = new StringBuilder("Response:\n");
        sb.append(response.getStatusLine().getProtocolVersion()).append(' ')
            .append(response.getStatusLine().getStatusCode()).append(' ')
            .append(response.getStatusLine().getReasonPhrase()).append('\n');
        for (Header header : response.getAllHeaders()) {
            sb.append(header.getName()).append(": ").append(header.getValue()).append('\n');
        }
        sb.append("Body:\n");
        sb.append(body);
        sb.append('\n');
        return sb.toString();
    }

    /**
     * The timeout is given in seconds and applied in milliseconds to the socket read, the connect
     * and the connection-pool lease; the default 30 gives 30000 ms for each. The SSL override is
     * applied only when the instance was built with verification disabled, and the proxy step runs
     * last on every client.
     */
    private CloseableHttpClient createHttpClient() {
        final HttpClientBuilder httpClientBuilder = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                .setSocketTimeout(timeoutSeconds * 1000)
                .setConnectTimeout(timeoutSeconds * 1000)
                .setConnectionRequestTimeout(timeoutSeconds * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build());
        if (disableSslVerification) {
            httpClientBuilder
                .setSSLHostnameVerifier(SslFixer.getNullVerifier())
                .setSSLContext(SslFixer.getInsecureSslContext());
        }

        ProxyManager.setProxyIfNeeded(httpClientBuilder);
        return httpClientBuilder.build();
    }


    public static String getApiUrl(final String url) throws MalformedURLException {
        final String apiUrl = StringUtils.appendIfMissing(url, "/");
        return API_GITHUB_COM.equals(new URL(apiUrl).getHost()) ?
                apiUrl : StringUtils.appendIfMissing(apiUrl, ENTERPRISE_URL_PART);
    }

    /**
     * Maps the public API origin to the github.com web root; any other origin is returned with a
     * trailing slash, taken to be its own web root.
     */
    public static String getHtmlUrlFromOrigin(final String origin) throws MalformedURLException {
        final URL u = new URL(origin);
        if (API_GITHUB_COM.equals(u.getHost())) {
            return "https://" + HTML_GITHUB_COM + "/";
        }
        return StringUtils.appendIfMissing(origin, "/");
    }

    /**
     * Both a Java null and org.json's JSONObject.NULL (a JSON null value) become null, so absent
     * and explicit-null fields read the same.
     */
    @Nullable
    private static String objToString(@Nullable Object obj) {
        return JSONObject.NULL.equals(obj) || obj == null ? null : obj.toString();
    }

    @Nullable
    private static String jsonFieldToString(@Nonnull final JSONObject jsonObject, @Nonnull final String fieldName) {
        return objToString(jsonObject.opt(fieldName));
    }

    /**
     * Pull request fields read either from a REST JSON object or from a GraphQL result. Timestamps
     * are parsed into Dates, while mergedAt is kept as the raw string.
     */
    public static class GithubPullRequest {
        @Nullable
        public final String id;
        @Nullable
        public final String number;
        @Nullable
        public final String state;
        @Nullable
        public final String title;
        @Nullable
        public final String body;
        @Nullable
        public final Date createdAt;
        @Nullable
        public final Date updatedAt;
        @Nullable
        public final String mergedAt;
        @Nullable
        public final String base;
        @Nullable
        public final String head;
        @Nullable
        public final String url;
        /**
         * Each instance owns its own formatter, so the non-thread-safe SimpleDateFormat is never
         * shared between threads.
         */
        private final DateFormat gitHubISOLike = new SimpleDateFormat(GITHUB_DATE_ISO_FORMAT);

        public GithubPullRequest(@Nonnull JSONObject jsonObject) {
            // The format's trailing 'Z' is a literal, so the zone must be set to UTC here or
            // timestamps would be read in the JVM's default zone.
            gitHubISOLike.setTimeZone(new SimpleTimeZone(0, "Z"));

            this.id = jsonFieldToString(jsonObject, "id");
            this.number = jsonFieldToString(jsonObject, "number");
            this.state = jsonFieldToString(jsonObject, "state");
            this.title = jsonFieldToString(jsonObject, "title");
            this.body = jsonFieldToString(jsonObject, "body");
            this.mergedAt = jsonFieldToString(jsonObject, "merged_at");
            this.createdAt = extractDate(jsonFieldToString(jsonObject, "created_at"));
            this.updatedAt = extractDate(jsonFieldToString(jsonObject, "updated_at"));
            // When the nested base or head object is missing the branch is an empty string, not
            // null; when the object exists but has no ref, optString also gives an empty string.
            this.base = jsonObject.optJSONObject("base") == null ? "" : jsonObject.optJSONObject("base").optString("ref");
            this.head = jsonObject.optJSONObject("head") == null ? "" : jsonObject.optJSONObject("head").optString("ref");
            this.url = jsonFieldToString(jsonObject, "html_url");
        }

        /**
         * The GraphQL result has no REST id, so id stays null; its date strings go through the
         * same UTC parser.
         */
        public GithubPullRequest(@Nonnull GitHubGraphQLPullRequest pullRequest) {
            gitHubISOLike.setTimeZone(new SimpleTimeZone(0, "Z"));

            this.id = null;
            this.number = String.valueOf(pullRequest.getNumber());
            this.state = pullRequest.getState();
            this.title = pullRequest.getTitle();
            this.body = pullRequest.getBodyText();
            this.mergedAt = pullRequest.getMergedAt();
            this.createdAt = extractDate(pullRequest.getCreatedAt());
            this.updatedAt = extractDate(pullRequest.getUpdatedAt());
            this.base = pullRequest.getBaseRefName();
            this.head = pullRequest.getHeadRefName();
            this.url = pullRequest.getUrl();
        }

        /**
         * A null or unparseable timestamp becomes null rather than an exception, so updatedAt may
         * be null and is then ignored by the since check.
         */
        private Date extractDate(String dateStr) {
            try {
                return dateStr == null ? null : gitHubISOLike.parse(dateStr);
            } catch (ParseException ignored) {
                return null;
            }
        }
    }

    public static class GithubRepository {

        @Nullable
        private final String id;
        @Nullable
        private final String name;
        @Nullable
        private final String owner;
        @Nullable
        private final String apiUrl;
        @Nullable
        private final String htmlUrl;
        @Nullable
        private final String cloneUrl;
        @Nullable
        private final String sshUrl;
        @Nullable
        private final String defaultBranch;
        @Nullable
        private final String description;

        /**
         * Takes raw JSON values so callers can pass opt() results directly; every field except id
         * goes through objToString, so JSON nulls become Java nulls.
         */
        GithubRepository(Object id, Object name, Object owner, Object apiUrl, Object htmlUrl, Object cloneUrl,
                         Object defaultBranch, Object sshUrl, Object description) {
            this.id = id == null ? null : id.toString();
            this.name = objToString(name);
            this.owner = objToString(owner);
            this.apiUrl = objToString(apiUrl);
            this.htmlUrl = objToString(htmlUrl);
            this.cloneUrl = objToString(cloneUrl);
            this.sshUrl = objToString(sshUrl);
            this.defaultBranch = objToString(defaultBranch);
            this.description = objToString(description);
        }

        @Nullable
        public String getId() {
            return id;
        }

        @Nullable
        public String getHtmlUrl() {
            return htmlUrl;
        }

        @Nullable
        public String getCloneUrl() {
            return cloneUrl;
        }

        @Nullable
        public String getApiUrl() {
            return apiUrl;
        }

        @Nullable
        public String getName() {
            return name;
        }

        @Nullable
        public String getOwner() {
            return owner;
        }

        @Nullable
        public String getSshUrl() {
            return sshUrl;
        }

        @Nullable
        public String getDefaultBranch() {
            return defaultBranch;
        }

        @Nullable
        public String getDescription() {
            return description;
        }
    }


    /**
     * Holds only the commit sha, which is null when the field is absent or a JSON null.
     */
    public static class GitHubCommit {
        public final String sha;

        public GitHubCommit(@Nonnull JSONObject jsonObject){
            this.sha = jsonFieldToString(jsonObject, "sha");
        }
    }
}
