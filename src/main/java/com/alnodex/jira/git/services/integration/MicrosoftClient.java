/*
 * Calls a Git hosting and build service's REST API through Apache HttpClient. It reads profiles,
 * accounts, collections, repositories, pull requests, commits, builds and release deployments, and
 * it creates or deletes branches and creates pull requests. Each public call builds its URL with
 * urlConcat, usually passing it through urlEncodeIfNecessary, then uses callSingleApi, callListApi
 * or callContinuationTokenListApi; each of these opens a fresh client from createClient, sends
 * every HTTP exchange through runRequest and closes the client afterwards. runRequest applies the
 * optional request modifier and turns any status other than the expected one into a
 * RequestException. It then hands the still-open response to a handler that parses the JSON into
 * the nested value classes. With checkLimits on, the RateLimit state on the instance is read
 * before and updated after every exchange, so later calls can pause or fail early.
 */
package com.alnodex.jira.git.services.integration;

import com.alnodex.jira.git.utils.integration.IOFunction;
import com.alnodex.jira.git.utils.integration.RequestExceptionFunction;
import com.alnodex.common.util.SslFixer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * An instance holds fixed connection settings plus mutable rate-limit state. That state is shared
 * by every call made through the instance, so a call sees the rate-limit headers of earlier calls.
 * No HTTP client is kept between calls: each public operation builds its own and closes it.
 */
public class MicrosoftClient {

    private static final String GET_USER_ID             = "https://app.vssps.visualstudio.com/_apis/profile/profiles/me?api-version=1.0";
    private static final String GET_ACCOUNTS_URL        = "https://app.vssps.visualstudio.com/_apis/Accounts?memberId={0}&api-version=2.0";
    /**
     * Sent as the old object id when creating a branch and as the new object id when deleting one,
     * so one ref-update request shape serves both operations.
     */
    private static final String NOREF                   = "0000000000000000000000000000000000000000";
    /**
     * Page size sent as $top by both list helpers. callListApi also treats a page whose reported
     * count is below this value as the last page.
     */
    private static final int    LIST_API_PAGE_SIZE      = 100;

    private static final String DEFINITION_REFERENCE = "definitionReference";

    private static final String RATE_LIMIT_RETRY_AFTER_HEADER = "retry-after";

    private static final String RATE_LIMIT_REMAINING_HEADER = "x-ratelimit-remaining";

    private static final String RATE_LIMIT_RESET_TIME_HEADER = "x-ratelimit-reset";

    private static final String UNDEFINED_VALUE = "undefined";

    private static final String DEFAULT_DATE = "0000-01-01T00:00:00Z";

    /**
     * Receives each newly built HttpClientBuilder after the default request config is set, so it
     * can replace that config. The SSL overrides from disableSslVerification are applied after it.
     */
    @Nullable
    private final MicrosoftClient.HttpClientBuilderModifier builderModifier;
    /**
     * Called on every outgoing request right before execution, including each page of a paged list
     * call.
     */
    @Nullable
    private final MicrosoftClient.HttpRequestModifier requestModifier;
    private final boolean disableSslVerification;
    /**
     * Used for the socket, connect and connection-request timeouts after being multiplied by 1000
     * into milliseconds.
     */
    private final int timeoutSeconds;
    /**
     * When false, rate-limit headers are neither read nor acted on, and rateLimit keeps its
     * initial values.
     */
    private final boolean checkLimits;
    /**
     * Created once per instance, written by updateRateLimitData and read by
     * checkRateLimitsAndWaitIfPossibleThrowOtherwise.
     */
    private final MicrosoftClient.RateLimit rateLimit;

    /**
     * Same as the five-argument constructor with rate-limit checking turned off.
     */
    public MicrosoftClient(@Nullable MicrosoftClient.HttpClientBuilderModifier builderModifier, @Nullable MicrosoftClient.HttpRequestModifier requestModifier, boolean disableSslVerification, int timeoutSeconds) {
        this(builderModifier, requestModifier, disableSslVerification, timeoutSeconds, false);
    }

    public MicrosoftClient(@Nullable MicrosoftClient.HttpClientBuilderModifier builderModifier, @Nullable MicrosoftClient.HttpRequestModifier requestModifier, boolean disableSslVerification, int timeoutSeconds, boolean checkLimits) {
        this.rateLimit = new MicrosoftClient.RateLimit();
        this.builderModifier = builderModifier;
        this.requestModifier = requestModifier;
        this.disableSslVerification = disableSslVerification;
        this.timeoutSeconds = timeoutSeconds;
        this.checkLimits = checkLimits;
    }

    /**
     * Points refs/heads/branchName at baseCommitId, sending NOREF as the old value. Any entry the
     * server reports as not succeeded becomes a RequestException.
     */
    public void createBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String baseCommitId) throws IOException, RequestException {
        modifyBranch(repoUrl, branchName, NOREF, baseCommitId);
    }

    /**
     * Removes refs/heads/branchName by sending commitId as the expected old value and NOREF as the
     * new value.
     */
    public void deleteBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String commitId) throws IOException, RequestException {
        modifyBranch(repoUrl, branchName, commitId, NOREF);
    }

    /**
     * Posts a one-element ref-update array to the repository's refs endpoint and expects status
     * 200. repoUrl is joined as given, without urlEncodeIfNecessary. HttpPost parses the result
     * with URI.create, which throws IllegalArgumentException on a string that is not a valid URI.
     */
    private void modifyBranch(@Nonnull String repoUrl, @Nonnull String branchName, @Nonnull String oldCommitId, @Nonnull String newCommitId) throws IOException, RequestException {
        String apiUrl = this.urlConcat(new String[]{repoUrl, "/refs?api-version=1.0"});
        HttpPost request = new HttpPost(apiUrl);
        request.addHeader(new BasicHeader("Content-Type", "application/json"));
        JSONArray entityJson = new JSONArray();
        JSONObject branchJson = new JSONObject();
        branchJson.put("name", "refs/heads/" + branchName);
        branchJson.put("oldObjectId", oldCommitId);
        branchJson.put("newObjectId", newCommitId);
        entityJson.put(branchJson);
        ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        // The handler checks every entry of the response's value array. success must read true and
        // updateStatus must read succeeded, both compared case-insensitively after objToString, so
        // a missing or null field fails the check. The RequestException carries code 0 because the
        // HTTP status itself was 200.
        callSingleApi(request, 200, (response) -> {
            JSONObject responseJson = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            JSONArray values = responseJson.getJSONArray("value");
            int len = values.length();

            for(int i = 0; i < len; ++i) {
                JSONObject statusJson = values.getJSONObject(i);
                String success = objToString(statusJson.opt("success"));
                String status = objToString(statusJson.opt("updateStatus"));
                if (!"true".equalsIgnoreCase(success) || !"succeeded".equalsIgnoreCase(status)) {
                    throw new RequestException(statusJson.toString(), 0);
                }
            }

            // Nothing is returned: callSingleApi passes this null back and modifyBranch ignores
            // it.
            return null;
        });
    }

    /**
     * Lists pull requests of every status by offset paging through callListApi. Each item must
     * carry repository.id or the MicrosoftPullRequest constructor throws JSONException, which
     * aborts the whole listing.
     */
    @Nonnull
    public List<MicrosoftClient.MicrosoftPullRequest> getRepoPullRequests(@Nonnull String repoUrl) throws IOException, RequestException, URISyntaxException {
        // The query already holds api-version, so callListApi appends its paging parameters with &
        // rather than ?.
        String apiUrl = this.urlConcat(new String[]{urlEncodeIfNecessary(repoUrl), "/pullRequests?api-version=1.0&status=All"});
        return this.callListApi(apiUrl, (json) -> new MicrosoftClient.MicrosoftPullRequest(json));
    }

    /**
     * Convenience form that sends no description field.
     */
    public MicrosoftClient.MicrosoftPullRequest createPullRequest(@Nonnull String repoUrl, @Nonnull String sourceBranch, @Nonnull String targetBranch, @Nullable String title) throws IOException, URISyntaxException, RequestException {
        return this.createPullRequest(repoUrl, sourceBranch, targetBranch, title, null);
    }

    /**
     * Posts the new pull request and accepts only status 201. Any other code, even 200, is turned
     * into a RequestException by runRequest.
     */
    public MicrosoftClient.MicrosoftPullRequest createPullRequest(@Nonnull String repoUrl, @Nonnull String sourceBranch, @Nonnull String targetBranch, @Nullable String title, @Nullable String description) throws IOException, URISyntaxException, RequestException {
        String apiUrl = this.urlConcat(new String[]{urlEncodeIfNecessary(repoUrl), "/pullRequests?api-version=1.0"});
        HttpPost request = new HttpPost(apiUrl);
        request.addHeader(new BasicHeader("Content-Type", "application/json"));
        JSONObject entityJson = new JSONObject();
        // In org.json, put with a null value removes the key, so a null title leaves the body
        // without a title field.
        entityJson.put("title", title);
        entityJson.put("targetRefName", "refs/heads/" + targetBranch);
        entityJson.put("sourceRefName", "refs/heads/" + sourceBranch);
        // description is added only when given, so the shorter overload produces a body without
        // it.
        if (description != null) {
            entityJson.put("description", description);
        }

        ByteArrayEntity entity = new ByteArrayEntity(entityJson.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        // EntityUtils.toString without a charset uses the charset the response declares, or
        // ISO-8859-1 when none is declared, unlike the explicit UTF-8 reads elsewhere in this
        // class.
        return this.callSingleApi(request, 201, (response) -> new MicrosoftClient.MicrosoftPullRequest(new JSONObject(EntityUtils.toString(response.getEntity()))));
    }

    /**
     * Returns only collection names. getCollectionsInternal logs and skips any entry that has no
     * name.
     */
    @Nonnull
    public List<String> getCollections(@Nonnull String source, @Nonnull Logger logger) throws IOException, RequestException {
        return this.getCollectionsInternal(source, logger, (json) -> json.getString("name"));
    }

    /**
     * Same request as getCollections, but each result also keeps the collection's id.
     */
    @Nonnull
    public List<MicrosoftClient.MicrosoftCollection> getCollections2(@Nonnull String source, @Nonnull Logger logger) throws IOException, RequestException {
        return this.getCollectionsInternal(source, logger, MicrosoftClient.MicrosoftCollection::new);
    }

    /**
     * Fetches the project collections of source in a single request, with no paging, and maps each
     * entry of the value array through responseTransformer.
     */
    @Nonnull
    private <T> List<T> getCollectionsInternal(@Nonnull String source, @Nonnull Logger log, @Nonnull Function<JSONObject, T> responseTransformer) throws IOException, RequestException {
        String collectionsUrl = this.urlConcat(new String[]{source, "/_apis/projectcollections?api-version=1.0"});
        HttpGet get = new HttpGet(collectionsUrl);
        List<T> result = this.callSingleApi(get, 200, (response) -> {
            JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            JSONArray values = jsonResponse.getJSONArray("value");
            List<T> collections = new ArrayList<>();
            int len = values.length();

            for(int i = 0; i < len; ++i) {
                // Any Throwable from one entry, including errors raised by the transformer, is
                // logged and the loop moves on. The result can therefore be shorter than the value
                // array; an empty array gives an empty list.
                try {
                    JSONObject collectionJson = values.getJSONObject(i);
                    collections.add(responseTransformer.apply(collectionJson));
                } catch (Throwable e) {
                    log.error("Can not track collection", e);
                }
            }

            return collections;
        });
        // callSingleApi is declared nullable. With this handler it always returns a list, so this
        // branch only guards the declared contract.
        if (result == null) {
            throw new RequestException("result cannot be null here, but it was", 0);
        } else {
            return result;
        }
    }

    /**
     * Joins source and collectionPath with one slash between them, encodes the combined prefix
     * when it is not already a valid URI, and then appends the repositories endpoint.
     */
    public List<JSONObject> getCollectionRepositories(@Nonnull String source, @Nonnull String collectionPath, @Nullable IOFunction<String, String> filter) throws IOException, RequestException, URISyntaxException {
        String urlPrefix = this.urlConcat(new String[]{source, collectionPath});
        String repositoriesUrl = this.urlConcat(new String[]{urlEncodeIfNecessary(urlPrefix), "/_apis/git/repositories?api-version=1.0"});
        return this.getRepositories(repositoriesUrl, filter);
    }

    /**
     * Reads the whole repositories list in one request and returns each entry as raw JSON, in
     * server order.
     */
    private List<JSONObject> getRepositories(@Nonnull String repositoriesUrl, @Nullable IOFunction<String, String> filter) throws IOException, RequestException {
        HttpGet get = new HttpGet(repositoriesUrl);
        return this.callSingleApi(get, 200, (response) -> {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // The optional filter rewrites the raw body text before parsing, so it sees the JSON
            // as a string. Whatever it returns must still parse as an object with a value array,
            // or JSONException is thrown.
            if (filter != null) {
                body = filter.accept(body);
            }

            JSONObject jsonResponse = new JSONObject(body);
            JSONArray values = jsonResponse.getJSONArray("value");
            List<JSONObject> repositories = new ArrayList<>();
            int len = values.length();

            for(int i = 0; i < len; ++i) {
                JSONObject repo = values.getJSONObject(i);
                repositories.add(repo);
            }

            return repositories;
        });
    }

    /**
     * Reads the id field from the fixed profile endpoint. A missing id makes getString throw
     * JSONException, which escapes unchecked.
     */
    @Nonnull
    public String getUserId() throws IOException, RequestException {
        HttpGet get = new HttpGet(GET_USER_ID);
        String userId = this.callSingleApi(get, 200, (response) -> {
            JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            return jsonResponse.getString("id");
        });
        if (userId == null) {
            throw new RequestException("Cannot get userId from https://app.vssps.visualstudio.com/_apis/profile/profiles/me?api-version=1.0", 0);
        } else {
            return userId;
        }
    }

    /**
     * Returns account names for userId. Entries without accountName are logged and dropped by
     * getAccountsInternal.
     */
    @Nonnull
    public List<String> getAccounts(@Nonnull String userId, @Nonnull Logger logger) throws IOException, RequestException {
        return this.getAccountsInternal(userId, logger, (json) -> json.getString("accountName"));
    }

    @Nonnull
    public List<MicrosoftClient.MicrosoftAccount> getAccounts2(@Nonnull String userId, @Nonnull Logger logger) throws IOException, RequestException {
        return this.getAccountsInternal(userId, logger, MicrosoftClient.MicrosoftAccount::new);
    }

    @Nonnull
    private <T> List<T> getAccountsInternal(@Nonnull String userId, @Nonnull Logger log, @Nonnull Function<JSONObject, T> responseTransformer) throws IOException, RequestException {
        // MessageFormat fills the {0} slot with userId as plain text, without URL encoding.
        HttpGet get = new HttpGet(MessageFormat.format(GET_ACCOUNTS_URL, userId));
        List<T> result = this.callSingleApi(get, 200, (response) -> {
            JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            JSONArray values = jsonResponse.getJSONArray("value");
            List<T> accounts = new ArrayList<>();
            int len = values.length();

            for(int i = 0; i < len; ++i) {
                try {
                    JSONObject accountJson = values.getJSONObject(i);
                    accounts.add(responseTransformer.apply(accountJson));
                } catch (JSONException e) {
                    log.error("Can not track account", e);
                }
            }

            return accounts;
        });
        if (result == null) {
            throw new RequestException("result cannot be null here, but it was", 0);
        } else {
            return result;
        }
    }

    /**
     * Pages through the commits with callContinuationTokenListApi, which follows a response header
     * instead of counting offsets. pullRequestId is concatenated as text.
     */
    public List<MicrosoftGitCommit> getPullRequestCommits(String repoUrl, Integer pullRequestId) throws IOException, URISyntaxException, RequestException {
        String apiUrl = this.urlConcat(new String[]{urlEncodeIfNecessary(repoUrl), "/pullRequests/" + pullRequestId + "/commits?api-version=3.0"});
        return this.callContinuationTokenListApi(apiUrl, MicrosoftClient.MicrosoftGitCommit::new);
    }

    /**
     * Requests builds for repoId from Git repositories, optionally narrowed by a minTime parameter
     * built from since, and follows continuation paging.
     */
    @Nonnull
    public List<MicrosoftClient.MicrosoftBuild> getRepoBuilds(@Nonnull String repoUrl, @Nonnull String repoId, @Nullable Date since) throws IOException, RequestException, URISyntaxException {
        String apiUrl = this.urlConcat(new String[]{urlEncodeIfNecessary(repoUrl), "/_apis/build/builds?api-version=2.0&repositoryType=TfsGit&repositoryId=" + repoId});
        if (since != null) {
            // The time zone is forced to UTC offset 0 so that the literal Z suffix matches the
            // formatted clock time. A new formatter is made per call and is never shared.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(new SimpleTimeZone(0, "Z"));
            apiUrl = apiUrl + "&minTime=" + dateFormat.format(since);
        }

        List<MicrosoftClient.MicrosoftBuild> builds = this.callContinuationTokenListApi(apiUrl, (json) -> new MicrosoftClient.MicrosoftBuild(json));
        // Builds whose repository id differs from repoId are also dropped on the client side, so
        // the result holds only exact matches whatever the server returns.
        return builds.stream().filter((b) -> repoId.equals(b.repositoryId)).collect(Collectors.toList());
    }

    /**
     * Lists release deployments under repoUrl with continuation paging, optionally narrowed with
     * minModifiedTime from since, and then keeps only the deployments that match repoId.
     */
    @Nonnull
    public List<MicrosoftClient.MicrosoftRelease> getRepoReleases(@Nonnull String repoUrl, @Nonnull String repoId, @Nullable Date since) throws IOException, RequestException, URISyntaxException {
        String apiUrl = this.urlConcat(new String[]{urlEncodeIfNecessary(repoUrl), "/_apis/release/deployments?api-version=3.0-preview"});
        if (since != null) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(new SimpleTimeZone(0, "Z"));
            apiUrl = apiUrl + "&minModifiedTime=" + dateFormat.format(since);
        }

        List<MicrosoftClient.MicrosoftRelease> releases = this.callContinuationTokenListApi(apiUrl, (json) -> new MicrosoftClient.MicrosoftRelease(json));
        // A deployment whose artifacts yield no repository id (repoId null) is kept, so the result
        // can include deployments that are not tied to any repository.
        return releases.stream().filter((r) -> r.repoId == null || repoId.equals(r.repoId)).collect(Collectors.toList());
    }

    /**
     * Fetches one commit by sha and keeps only its id and message. The handler always returns an
     * object, so requireNonNull passes for every successful response.
     */
    @Nonnull
    public MicrosoftClient.MicrosoftGitCommit getCommit(@Nonnull String repoUrl, @Nonnull String sha) throws IOException, RequestException, URISyntaxException {
        String apiUrl = this.urlConcat(new String[]{urlEncodeIfNecessary(repoUrl), "/commits/" + sha + "?api-version=1.0"});
        HttpGet get = new HttpGet(apiUrl);
        return Objects.requireNonNull(this.callSingleApi(get, 200, (response) -> {
            JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            return new MicrosoftGitCommit(jsonResponse);
        }));
    }

    /**
     * Returns repoUrl in URI form when java.net.URI accepts it as is. Otherwise it percent-decodes
     * the string and re-quotes it as a path. For example, a URL containing a literal space fails
     * parsing and comes back with %20 in its place. Decoding first stops existing %XX escapes from
     * being encoded twice.
     */
    @Nonnull
    public static String urlEncodeIfNecessary(@Nonnull String repoUrl) throws URISyntaxException, UnsupportedEncodingException {
        try {
            URI url = new URI(repoUrl);
            return url.toString();
        } catch (URISyntaxException e) {
            String utf8 = StandardCharsets.UTF_8.name();
            // URLDecoder also turns + into a space, which then becomes %20. A malformed % sequence
            // makes it throw IllegalArgumentException.
            repoUrl = URLDecoder.decode(repoUrl, utf8);
            URI url = new URI(urlEncode(repoUrl));
            return url.toString();
        }
    }

    /**
     * The multi-argument URI constructor quotes characters that are not legal in a path, and
     * toASCIIString also escapes non-ASCII characters as UTF-8 octets. A URISyntaxException here
     * is rethrown unchecked, with the input as its message.
     */
    private static String urlEncode(String input) {
        try {
            return (new URI(null, null, input, null)).toASCIIString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(input, e);
        }
    }

    /**
     * Runs exactly one exchange on a client made just for it and always closes that client. If the
     * exchange already failed, a close failure is attached as suppressed so the first error still
     * propagates. After a success, a close failure propagates on its own as an IOException.
     */
    @Nullable
    private <T> T callSingleApi(@Nonnull HttpRequestBase request, int successStatus, @Nullable MicrosoftClient.ResponseHandler<T> responseHandler) throws IOException, RequestException {
        CloseableHttpClient httpClient = this.createClient();
        // Holds whichever Throwable left the try block, so the finally block knows whether a close
        // error must be suppressed or thrown.
        Throwable primaryError = null;

        T result;
        try {
            result = this.runRequest(httpClient, request, successStatus, responseHandler);
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (httpClient != null) {
                if (primaryError != null) {
                    try {
                        httpClient.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    httpClient.close();
                }
            }

        }

        return result;
    }

    /**
     * Collects every page of an offset-paged list on one client. Each request sends
     * $top=LIST_API_PAGE_SIZE and $skip equal to the number of items gathered so far. Paging stops
     * when a page reports a count below the page size. For example, counts 100 then 37 mean
     * requests with $skip=0 and $skip=100, giving 137 items. A total that is an exact multiple of
     * 100 costs one extra request, which reports count 0.
     */
    @Nonnull
    private <T> List<T> callListApi(@Nonnull String url, @Nonnull RequestExceptionFunction<JSONObject, T> itemBuilder) throws IOException, URISyntaxException, RequestException {
        CloseableHttpClient httpClient = this.createClient();
        Throwable primaryError = null;

        List<T> result;
        try {
            List<T> list = new ArrayList<>();
            URI uri = new URI(url);
            // The separator depends on whether url already has a query: without one the suffix
            // starts with ?$top=, with one it starts with &$top=.
            Function<Integer, String> urlBuilder = StringUtils.isBlank(uri.getQuery()) ? (skip) -> {
                return url + "?$top=" + LIST_API_PAGE_SIZE + "&$skip=" + skip;
            } : (skip) -> {
                return url + "&$top=" + LIST_API_PAGE_SIZE + "&$skip=" + skip;
            };

            String reqUrl;
            // The loop body is empty: all the work happens in the update expression, whose handler
            // appends the page's items and returns either the next URL or null to stop.
            for(reqUrl = urlBuilder.apply(0); reqUrl != null; reqUrl = this.runRequest(httpClient, new HttpGet(reqUrl), 200, (response) -> {
                String body = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(body);
                int count = json.getInt("count");
                JSONArray valueJson = json.getJSONArray("value");

                for(int i = 0; i < valueJson.length(); ++i) {
                    // An exception from itemBuilder aborts the whole list, and the items gathered
                    // from earlier pages are lost with the local list.
                    list.add(itemBuilder.accept(valueJson.getJSONObject(i)));
                }

                // The reported count, not the array length, decides when to stop, and list.size()
                // supplies the next offset.
                return count < LIST_API_PAGE_SIZE ? null : urlBuilder.apply(list.size());
            })) {
            }

            result = list;
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (httpClient != null) {
                if (primaryError != null) {
                    try {
                        httpClient.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    httpClient.close();
                }
            }

        }

        return result;
    }

    /**
     * Collects every page of an endpoint that announces further pages through the
     * x-ms-continuationtoken response header. The first request carries no token; each later one
     * repeats the base URL with $top and the token from the previous response. Paging ends at the
     * first response without that header.
     */
    @Nonnull
    private <T> List<T> callContinuationTokenListApi(@Nonnull String url, @Nonnull RequestExceptionFunction<JSONObject, T> itemBuilder) throws IOException, URISyntaxException, RequestException {
        CloseableHttpClient httpClient = this.createClient();
        Throwable primaryError = null;

        List<T> result;
        try {
            List<T> list = new ArrayList<>();
            URI uri = new URI(url);
            // Every page URL is rebuilt from the original url, so tokens never pile up. A null or
            // blank token gives the first-page form.
            Function<String, String> urlBuilder = (continuationToken) -> {
                String pageUrl = StringUtils.isBlank(uri.getQuery()) ? url + "?$top=" + LIST_API_PAGE_SIZE : url + "&$top=" + LIST_API_PAGE_SIZE;
                if (StringUtils.isNotBlank(continuationToken)) {
                    // The token is appended exactly as received, without URL encoding.
                    pageUrl = pageUrl + "&continuationToken=" + continuationToken;
                }

                return pageUrl;
            };

            String reqUrl;
            for(reqUrl = urlBuilder.apply(null); reqUrl != null; reqUrl = this.runRequest(httpClient, new HttpGet(reqUrl), 200, (response) -> {
                String body = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(body);
                JSONArray valueJson = json.getJSONArray("value");

                for(int i = 0; i < valueJson.length(); ++i) {
                    list.add(itemBuilder.accept(valueJson.getJSONObject(i)));
                }

                // HttpClient matches header names without regard to case, so any casing of this
                // header is found.
                Header continuationTokenHeader = response.getFirstHeader("x-ms-continuationtoken");
                return continuationTokenHeader != null && continuationTokenHeader.getValue() != null ? urlBuilder.apply(continuationTokenHeader.getValue()) : null;
            })) {
            }

            result = list;
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (httpClient != null) {
                if (primaryError != null) {
                    try {
                        httpClient.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    httpClient.close();
                }
            }

        }

        return result;
    }

    /**
     * Performs one exchange on the given client; every request in this class is executed here. The
     * order matters: the rate-limit wait happens before the request modifier and execute. Limits
     * are recorded from the response before its status is checked, so error responses also update
     * the shared state.
     */
    @Nullable
    private <T> T runRequest(@Nonnull CloseableHttpClient httpClient, @Nonnull HttpRequestBase request, int successStatus, @Nullable MicrosoftClient.ResponseHandler<T> responseHandler) throws IOException, RequestException {
        if (this.checkLimits) {
            this.checkRateLimitsAndWaitIfPossibleThrowOtherwise();
        }

        if (this.requestModifier != null) {
            this.requestModifier.modifyRequest(request);
        }

        CloseableHttpResponse response = httpClient.execute(request);
        Throwable primaryError = null;

        try {
            if (this.checkLimits) {
                this.updateRateLimitData(response);
            }

            // Only the exact successStatus passes. For any other code the body is read for a JSON
            // message field, and the RequestException carries the HTTP status code. For example, a
            // 404 whose body is {"message":"x"} becomes "Microsoft <uri> x Not Found" with code
            // 404.
            if (response.getStatusLine().getStatusCode() != successStatus) {
                HttpEntity responseEntity = response.getEntity();

                try {
                    String body = EntityUtils.toString(responseEntity);
                    JSONObject json = new JSONObject(body);
                    String message = json.getString("message");
                    throw new RequestException("Microsoft " + request.getURI().toString() + " " + message + " " + response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
                } catch (JSONException | NullPointerException e) {
                    throw new RequestException("Microsoft " + request.getURI().toString() + " " + response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
                } finally {
                    // The error body is consumed in every case, so the connection is released
                    // before the RequestException leaves.
                    EntityUtils.consumeQuietly(responseEntity);
                }
            }

            // The handler runs while the response is still open and must read the entity before it
            // returns, because the finally block closes the response.
            if (responseHandler != null) {
                return responseHandler.handle(response);
            }

            // With no handler, the body is drained so the connection can be reused, and null is
            // returned.
            EntityUtils.consumeQuietly(response.getEntity());
            return null;
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (response != null) {
                if (primaryError != null) {
                    try {
                        response.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    response.close();
                }
            }

        }
    }

    /**
     * Copies header names in lower case into a map so lookups match any casing; if a header
     * repeats, its last value wins. For example, retry-after 30 received at time T sets
     * retryAfterTimeMillis to T + 30000.
     */
    private void updateRateLimitData(@Nonnull HttpResponse response) {
        Map<String, String> headersMap = new HashMap<>();

        for (Header header : response.getAllHeaders()) {
            headersMap.put(header.getName().toLowerCase(), header.getValue());
        }

        if (headersMap.containsKey("retry-after")) {
            this.rateLimit.retryAfterTimeMillis = System.currentTimeMillis() + Long.parseLong(headersMap.get("retry-after")) * 1000L;
        }

        long remaining;
        // A present remaining count replaces the stored one. The reset time is recorded only when
        // remaining is 0, with the header's seconds multiplied by 1000. A non-numeric value makes
        // Long.parseLong throw NumberFormatException out of runRequest.
        if (headersMap.containsKey("x-ratelimit-remaining")) {
            remaining = Long.parseLong(headersMap.get("x-ratelimit-remaining"));
            this.rateLimit.remaining = remaining;
            if (remaining == 0L && headersMap.containsKey("x-ratelimit-reset")) {
                this.rateLimit.resetTimeMillis = Long.parseLong(headersMap.get("x-ratelimit-reset")) * 1000L;
            }
        } else {
            this.rateLimit.remaining = null;
        }

    }

    /**
     * Called before each request when checkLimits is on. Fewer than 10 remaining requests add a
     * fixed 5-second pause. It then waits until the later of the retry-after and reset times, or
     * throws RateLimitExceededException if that moment is 60 seconds or more away. For example, a
     * reset 20000 ms ahead sleeps 20000 ms; one 90000 ms ahead throws without sending anything.
     */
    private void checkRateLimitsAndWaitIfPossibleThrowOtherwise() {
        Long remaining = this.rateLimit.remaining;
        if (remaining != null && remaining < 10L) {
            this.sleepMillis(5000L);
        }

        long currentMillis = System.currentTimeMillis();
        // Both times start at 0 and are never cleared, so once they have passed, millisToWait is
        // negative and no wait happens.
        long requestsAllowedAfter = Math.max(this.rateLimit.retryAfterTimeMillis, this.rateLimit.resetTimeMillis);
        long millisToWait = requestsAllowedAfter - currentMillis;
        if (millisToWait > 0L) {
            if (millisToWait >= 60000L) {
                throw new MicrosoftClient.RateLimitExceededException("Microsoft API Rate Limits are being exceeded. Microsoft API is not ready to receive requests");
            }

            this.sleepMillis(millisToWait);
        }

    }

    /**
     * Restores the interrupt flag before rethrowing unchecked, so callers further up can still see
     * that the thread was interrupted.
     */
    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new client for each public call, with all three timeouts set to timeoutSeconds in
     * milliseconds: 30 gives 30000 ms, and 0 means no timeout in HttpClient. Values above 2147483
     * overflow int when multiplied. Compression is off and the standard cookie spec is used. The
     * builder modifier runs before the SSL settings, so with disableSslVerification set, those two
     * settings replace any the modifier made.
     */
    @Nonnull
    private CloseableHttpClient createClient() {
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(this.timeoutSeconds * 1000).setConnectTimeout(this.timeoutSeconds * 1000).setConnectionRequestTimeout(this.timeoutSeconds * 1000).setContentCompressionEnabled(false).setCookieSpec("standard").build());
        if (this.builderModifier != null) {
            this.builderModifier.modifyBuilder(builder);
        }

        if (this.disableSslVerification) {
            builder.setSSLHostnameVerifier(SslFixer.getNullVerifier()).setSSLContext(SslFixer.getInsecureSslContext());
        }

        return builder.build();
    }

    /**
     * Joins parts with exactly one slash between neighbours. A slash is added only when the
     * previous part has no trailing slash, and leading slashes of the next part are dropped. For
     * example, a/ and //b give a/b, and a and b also give a/b. The check looks at the previous
     * part itself, not the built string, and the first part must be non-null.
     */
    @Nonnull
    private String urlConcat(String... part) {
        StringBuilder sb = new StringBuilder(part[0]);

        for(int i = 1; i < part.length; ++i) {
            if (!part[i - 1].endsWith("/")) {
                sb.append('/');
            }

            if (part[i] != null) {
                int j = 0;

                for(int len = part[i].length(); j < len && part[i].charAt(j) == '/'; ++j) {
                }

                sb.append(part[i].substring(j));
            }
        }

        return sb.toString();
    }

    /**
     * Maps both Java null and JSONObject.NULL to null and everything else to its toString form;
     * for example, the JSON number 42 becomes the text 42.
     */
    @Nullable
    private static String objToString(@Nullable Object obj) {
        return obj != null && !JSONObject.NULL.equals(obj) ? obj.toString() : null;
    }

    /**
     * Immutable snapshot of one pull request object. Every field except repoId and reviewers can
     * be null when its key is missing or JSON null.
     */
    public static class MicrosoftPullRequest {
        public final String repoId;
        public final String pullRequestId;
        public final String status;
        public final String mergeStatus;
        public final String sourceRefName;
        public final String targetRefName;
        public final String title;
        public final String description;
        public final String creationDate;
        public final String closedDate;
        public final String authorDisplayName;
        public final String authorUniqueName;
        public final String authorAvatarUrl;
        @Nonnull
        public final List<MicrosoftClient.MicrosoftPullRequestReviewer> reviewers = new ArrayList<>();

        private MicrosoftPullRequest(@Nonnull JSONObject repo) {
            // repository.id is required: a missing repository object or id makes the constructor
            // throw JSONException.
            this.repoId = repo.getJSONObject("repository").getString("id");
            this.pullRequestId = MicrosoftClient.objToString(repo.opt("pullRequestId"));
            this.status = MicrosoftClient.objToString(repo.opt("status"));
            this.mergeStatus = MicrosoftClient.objToString(repo.opt("mergeStatus"));
            this.title = MicrosoftClient.objToString(repo.opt("title"));
            this.description = MicrosoftClient.objToString(repo.opt("description"));
            this.sourceRefName = MicrosoftClient.objToString(repo.opt("sourceRefName"));
            this.targetRefName = MicrosoftClient.objToString(repo.opt("targetRefName"));
            this.creationDate = MicrosoftClient.objToString(repo.opt("creationDate"));
            this.closedDate = MicrosoftClient.objToString(repo.opt("closedDate"));
            // A missing createdBy, or one that is not an object, sets all three author fields to
            // null.
            JSONObject authorJson = repo.optJSONObject("createdBy");
            if (authorJson == null) {
                this.authorDisplayName = null;
                this.authorAvatarUrl = null;
                this.authorUniqueName = null;
            } else {
                this.authorDisplayName = MicrosoftClient.objToString(authorJson.opt("displayName"));
                this.authorAvatarUrl = MicrosoftClient.objToString(authorJson.opt("imageUrl"));
                this.authorUniqueName = MicrosoftClient.objToString(authorJson.opt("uniqueName"));
            }

            // Reviewers are parsed in array order. An element that is not an object makes
            // getJSONObject throw, which aborts the whole pull request.
            JSONArray reviewersJson = repo.optJSONArray("reviewers");
            if (reviewersJson != null) {
                for(int i = 0; i < reviewersJson.length(); ++i) {
                    MicrosoftClient.MicrosoftPullRequestReviewer reviewer = new MicrosoftClient.MicrosoftPullRequestReviewer(reviewersJson.getJSONObject(i));
                    this.reviewers.add(reviewer);
                }
            }

        }
    }

    /**
     * Holds reviewer fields as text; any of them can be null, and vote keeps its JSON value in
     * string form.
     */
    public static class MicrosoftPullRequestReviewer {
        @Nullable
        public final String id;
        @Nullable
        public final String uniqueName;
        @Nullable
        public final String displayName;
        @Nullable
        public final String imageUrl;
        @Nullable
        public final String reviewerUrl;
        @Nullable
        public final String url;
        @Nullable
        public final String vote;

        /**
         * Reads each field through objToString, so absent keys and JSON nulls both become null.
         */
        public MicrosoftPullRequestReviewer(@Nonnull JSONObject json) {
            this(MicrosoftClient.objToString(json.opt("id")), MicrosoftClient.objToString(json.opt("uniqueName")), MicrosoftClient.objToString(json.opt("displayName")), MicrosoftClient.objToString(json.opt("imageUrl")), MicrosoftClient.objToString(json.opt("reviewerUrl")), MicrosoftClient.objToString(json.opt("url")), MicrosoftClient.objToString(json.opt("vote")));
        }

        public MicrosoftPullRequestReviewer(@Nullable String id, @Nullable String uniqueName, @Nullable String displayName, @Nullable String imageUrl, @Nullable String reviewerUrl, @Nullable String url, @Nullable String vote) {
            this.id = id;
            this.uniqueName = uniqueName;
            this.displayName = displayName;
            this.imageUrl = imageUrl;
            this.reviewerUrl = reviewerUrl;
            this.url = url;
            this.vote = vote;
        }
    }

    /**
     * Keeps only the commit id and message text; each is null when its key is absent or JSON null.
     */
    public static class MicrosoftGitCommit {
        public final String commitId;
        public final String comment;

        public MicrosoftGitCommit(@Nonnull JSONObject json) {
            this.commitId = MicrosoftClient.objToString(json.opt("commitId"));
            this.comment = MicrosoftClient.objToString(json.opt("comment"));
        }
    }

    /**
     * Flattens one build object. Fields read with optString hold an empty string rather than null
     * when their key is absent, because optString returns empty text and objToString keeps it. The
     * definition object and repository.id are required and throw JSONException when missing.
     */
    public static class MicrosoftBuild {
        public final Integer id;
        public final String buildNumber;
        public final Integer buildNumberRevision;
        public final String status;
        public final String result;
        public final String queueTime;
        public final String startTime;
        public final String finishTime;
        public final String url;
        public final MicrosoftClient.MicrosoftPipeline pipeline;
        public final String sourceBranch;
        public final String sourceVersion;
        public final String lastChangedDate;
        public final String repositoryUrl;
        public final String repositoryId;
        public final String commitId;
        public final String commitMessage;

        private MicrosoftBuild(@Nonnull JSONObject build) {
            // A missing or non-numeric id becomes -1.
            this.id = build.optInt("id", -1);
            this.buildNumber = MicrosoftClient.objToString(build.optString("buildNumber"));
            // Comes from getBuildNumber, which prefers the trailing number of the self link over
            // the buildNumber text.
            this.buildNumberRevision = this.getBuildNumber(build);
            this.status = MicrosoftClient.objToString(build.optString("status"));
            this.result = MicrosoftClient.objToString(build.optString("result"));
            this.queueTime = MicrosoftClient.objToString(build.optString("queueTime"));
            this.startTime = MicrosoftClient.objToString(build.optString("startTime"));
            this.finishTime = MicrosoftClient.objToString(build.optString("finishTime"));
            this.url = this.getBuildUrl(build);
            this.pipeline = new MicrosoftClient.MicrosoftPipeline(build.getJSONObject("definition"));
            this.sourceBranch = MicrosoftClient.objToString(build.optString("sourceBranch"));
            this.sourceVersion = MicrosoftClient.objToString(build.optString("sourceVersion"));
            // An absent lastChangedDate falls back to the fixed default text instead of an empty
            // string.
            this.lastChangedDate = MicrosoftClient.objToString(build.optString("lastChangedDate", "0000-01-01T00:00:00Z"));
            JSONObject repository = build.getJSONObject("repository");
            // Must be set before getRepositoryUrl runs, because that method reads
            // this.repositoryId to build its fallback URL.
            this.repositoryId = repository.getString("id");
            this.repositoryUrl = this.getRepositoryUrl(build, repository);
            JSONObject triggerInfo = build.optJSONObject("triggerInfo");
            // The commit id and message come from the triggerInfo keys ci.sourceSha and
            // ci.message; a missing or empty triggerInfo leaves both null.
            this.commitId = triggerInfo != null && !triggerInfo.isEmpty() ? triggerInfo.optString("ci.sourceSha", null) : null;
            this.commitMessage = triggerInfo != null && !triggerInfo.isEmpty() ? triggerInfo.optString("ci.message", null) : null;
        }

        /**
         * Uses repository.url when it is present. Otherwise it cuts the build's own url just
         * before _apis and appends _git/ plus the repository id: X/_apis/build/Builds/7 with id
         * abc gives X/_git/abc. A build url without _apis makes substring throw
         * StringIndexOutOfBoundsException, and a missing url throws JSONException.
         */
        private String getRepositoryUrl(@Nonnull JSONObject build, JSONObject repository) {
            String repoUrl;
            if (repository.isNull("url")) {
                repoUrl = build.getString("url");
                repoUrl = repoUrl.substring(0, repoUrl.indexOf("_apis")) + "_git/" + this.repositoryId;
            } else {
                repoUrl = repository.getString("url");
            }

            return repoUrl;
        }

        /**
         * Tries, in order: the last path segment of _links.self.href, a numeric buildNumber, the
         * buildNumberRevision field, a numeric id, the hash of id parsed as a UUID, and finally
         * -1. For example, an href ending in /builds/512 gives 512 even when buildNumber is text.
         * A self href whose last segment is not a number throws NumberFormatException out of the
         * constructor.
         */
        private int getBuildNumber(@Nonnull JSONObject build) {
            JSONObject links = build.optJSONObject("_links");
            String ref;
            if (links != null) {
                JSONObject self = links.optJSONObject("self");
                if (self != null) {
                    ref = self.optString("href", null);
                    if (ref != null) {
                        return Integer.parseInt(ref.substring(ref.lastIndexOf("/") + 1));
                    }
                }
            }

            ref = build.optString("buildNumber", null);
            if (StringUtils.isNumeric(ref)) {
                return Integer.parseInt(ref);
            } else if (build.has("buildNumberRevision")) {
                return build.getInt("buildNumberRevision");
            } else {
                String buildId = build.optString("id", null);
                if (StringUtils.isNumeric(buildId)) {
                    return Integer.parseInt(buildId);
                } else {
                    try {
                        return UUID.fromString(buildId).hashCode();
                    } catch (IllegalArgumentException e) {
                        return -1;
                    }
                }
            }
        }

        /**
         * Prefers the browser link at _links.web.href. Without it, returns the top-level url, or
         * an empty string when that is absent too.
         */
        private String getBuildUrl(@Nonnull JSONObject build) {
            JSONObject links = build.optJSONObject("_links");
            if (links != null) {
                JSONObject web = links.optJSONObject("web");
                if (web != null && web.has("href")) {
                    return web.getString("href");
                }
            }

            return MicrosoftClient.objToString(build.optString("url"));
        }

        @Override
        public String toString() {
            return "MicrosoftBuild{id=" + this.id + ", buildNumber='" + this.buildNumber + '\'' + ", buildNumberRevision=" + this.buildNumberRevision + ", status='" + this.status + '\'' + ", result='" + this.result + '\'' + ", queueTime='" + this.queueTime + '\'' + ", startTime='" + this.startTime + '\'' + ", finishTime='" + this.finishTime + '\'' + ", url='" + this.url + '\'' + ", pipeline=" + this.pipeline + ", sourceBranch='" + this.sourceBranch + '\'' + ", sourceVersion='" + this.sourceVersion + '\'' + ", lastChangedDate='" + this.lastChangedDate + '\'' + ", repositoryUrl='" + this.repositoryUrl + '\'' + ", repositoryId='" + this.repositoryId + '\'' + ", commitId='" + this.commitId + '\'' + ", commitMessage='" + this.commitMessage + '\'' + '}';
        }
    }

    /**
     * Identifies a build or release definition by id, name and url. The id keeps whatever JSON
     * value is present as text, so the number 12 becomes 12; name and url are empty strings when
     * absent.
     */
    public static class MicrosoftPipeline {
        public final String id;
        public final String name;
        public final String url;

        private MicrosoftPipeline(@Nonnull JSONObject definition) {
            this.id = definition.has("id") ? definition.get("id").toString() : null;
            this.name = MicrosoftClient.objToString(definition.optString("name"));
            this.url = MicrosoftClient.objToString(definition.optString("url"));
        }

        @Override
        public String toString() {
            return "MicrosoftPipeline{id='" + this.id + '\'' + ", name='" + this.name + '\'' + ", url='" + this.url + '\'' + '}';
        }
    }

    /**
     * Flattens one release deployment object. Release-level fields come from the nested release
     * object and its artifacts, and without that object they take undefined or null. Status, times
     * and environment are read from the outer object in both branches.
     */
    public static class MicrosoftRelease {
        public final Integer id;
        public final String name;
        public final String webUrl;
        public final String status;
        public final String queueTime;
        public final String startTime;
        public final String finishTime;
        public final String lastModifiedTime;
        public final String sha;
        public final String sourceBranch;
        public final String pipelineVersion;
        public final String pipelineUrl;
        public final MicrosoftClient.MicrosoftPipeline pipeline;
        public final MicrosoftClient.MicrosoftEnvironment environment;
        public final String repoId;

        private MicrosoftRelease(@Nonnull JSONObject object) {
            JSONObject release = object.optJSONObject("release");
            JSONArray artifacts;
            if (release != null) {
                // When the release object is present, id and name are required and throw
                // JSONException if missing.
                this.id = release.getInt("id");
                this.name = release.getString("name");
                // isNull is true for both a missing key and JSON null, so either case gives
                // undefined.
                this.webUrl = release.isNull("webAccessUri") ? "undefined" : release.getString("webAccessUri");
                // Each artifact helper scans this array for entries with a definitionReference.
                // artifacts may be null, in which case every helper returns null.
                artifacts = release.optJSONArray("artifacts");
                this.sha = this.getSha(artifacts);
                this.sourceBranch = this.getSourceBranch(artifacts);
                this.pipelineVersion = this.getVersion(artifacts);
                this.pipelineUrl = this.getSourceVersionUrl(artifacts);
                this.pipeline = this.getDefinition(artifacts);
                this.repoId = this.getRepoId(artifacts);
            } else {
                this.id = null;
                this.name = "undefined";
                this.webUrl = "undefined";
                this.sourceBranch = null;
                this.sha = null;
                this.pipelineVersion = "undefined";
                this.pipelineUrl = "undefined";
                this.pipeline = null;
                this.repoId = null;
            }

            // Missing deployment times stay null, except lastModifiedTime, which falls back to the
            // fixed default text.
            this.status = object.optString("deploymentStatus", "undefined");
            this.queueTime = object.optString("queuedOn", null);
            this.startTime = object.optString("startedOn", null);
            this.finishTime = object.optString("completedOn", null);
            this.lastModifiedTime = object.optString("lastModifiedOn", "0000-01-01T00:00:00Z");
            String environmentId = object.optString("definitionEnvironmentId", null);
            JSONObject environmentJson = object.optJSONObject("releaseEnvironment");
            String environmentName = environmentJson == null ? "undefined" : environmentJson.optString("name", "undefined");
            this.environment = new MicrosoftClient.MicrosoftEnvironment(environmentId, environmentName);
        }

        /**
         * Looks in the first artifact's definitionReference for an object under the literal key
         * repository.id. When that key is missing or null it looks under repository instead, and
         * returns the id inside.
         */
        private String getRepoId(@Nullable JSONArray artifacts) {
            return this.getValueByKeyFromAnyJsonObject(artifacts, "id", "repository.id", "repository");
        }

        @Nullable
        private String getSha(@Nullable JSONArray artifacts) {
            // Same lookup with sourceVersion tried first and version second, returning the id
            // inside.
            return this.getValueByKeyFromAnyJsonObject(artifacts, "id", "sourceVersion", "version");
        }

        /**
         * Stops at the first artifact that has any definitionReference and returns its result even
         * when that result is null; later artifacts are not consulted. getSourceBranch and the
         * other scans, by contrast, keep looking until they find a value. For example, a reference
         * holding repository with id r1 and no repository.id key gives r1 for getRepoId.
         */
        @Nullable
        private String getValueByKeyFromAnyJsonObject(@Nullable JSONArray artifacts, @Nonnull String key, @Nonnull String firstJsonObjectName, @Nonnull String secondJsonObjectName) {
            if (artifacts == null) {
                return null;
            } else {
                for(int i = 0; i < artifacts.length(); ++i) {
                    JSONObject artifact = artifacts.getJSONObject(i);
                    JSONObject definitionReferenceJson = artifact.optJSONObject("definitionReference");
                    if (definitionReferenceJson != null) {
                        return !definitionReferenceJson.isNull(firstJsonObjectName) ? this.getValueOfJsonObjectFromSourceJsonObject(key, firstJsonObjectName, definitionReferenceJson) : this.getValueOfJsonObjectFromSourceJsonObject(key, secondJsonObjectName, definitionReferenceJson);
                    }
                }

                return null;
            }
        }

        @Nullable
        private String getValueOfJsonObjectFromSourceJsonObject(@Nonnull String key, @Nonnull String jsonObjectName, @Nonnull JSONObject sourceJsonObject) {
            // A missing entry, one that is not an object, or a missing key inside it gives null.
            JSONObject jsonObject = sourceJsonObject.optJSONObject(jsonObjectName);
            return jsonObject != null ? jsonObject.optString(key, null) : null;
        }

        /**
         * Returns definitionReference.branch.name from the first artifact that has it, skipping
         * artifacts that lack any part of that path.
         */
        @Nullable
        private String getSourceBranch(@Nullable JSONArray artifacts) {
            if (artifacts == null) {
                return null;
            } else {
                for(int i = 0; i < artifacts.length(); ++i) {
                    JSONObject artifact = artifacts.getJSONObject(i);
                    JSONObject definitionReferenceJson = artifact.optJSONObject("definitionReference");
                    if (definitionReferenceJson != null) {
                        JSONObject branchJson = definitionReferenceJson.optJSONObject("branch");
                        if (branchJson != null) {
                            String branchName = branchJson.optString("name", null);
                            if (branchName != null) {
                                return branchName;
                            }
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Returns the id inside definitionReference.artifactSourceVersionUrl from the first
         * artifact that provides one, and null when none does.
         */
        @Nullable
        private String getSourceVersionUrl(@Nullable JSONArray artifacts) {
            if (artifacts == null) {
                return null;
            } else {
                for(int i = 0; i < artifacts.length(); ++i) {
                    JSONObject artifact = artifacts.getJSONObject(i);
                    JSONObject definitionReferenceJson = artifact.optJSONObject("definitionReference");
                    if (definitionReferenceJson != null) {
                        JSONObject artifactSourceVersionUrlJson = definitionReferenceJson.optJSONObject("artifactSourceVersionUrl");
                        if (artifactSourceVersionUrlJson != null) {
                            String url = artifactSourceVersionUrlJson.optString("id", null);
                            if (url != null) {
                                return url;
                            }
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Returns definitionReference.version.name from the first artifact that provides it.
         * getSha reads version.id from the same object when sourceVersion is absent.
         */
        @Nullable
        private String getVersion(@Nullable JSONArray artifacts) {
            if (artifacts == null) {
                return null;
            } else {
                for(int i = 0; i < artifacts.length(); ++i) {
                    JSONObject artifact = artifacts.getJSONObject(i);
                    JSONObject definitionReferenceJson = artifact.optJSONObject("definitionReference");
                    if (definitionReferenceJson != null) {
                        JSONObject versionJson = definitionReferenceJson.optJSONObject("version");
                        if (versionJson != null) {
                            String sourceVersionName = versionJson.optString("name", null);
                            if (sourceVersionName != null) {
                                return sourceVersionName;
                            }
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Builds a MicrosoftPipeline from the first artifact whose definitionReference has a
         * definition object. When none is found it returns null, so pipeline can be null even when
         * the release object exists.
         */
        @Nullable
        private MicrosoftClient.MicrosoftPipeline getDefinition(@Nullable JSONArray artifacts) {
            if (artifacts == null) {
                return null;
            } else {
                for(int i = 0; i < artifacts.length(); ++i) {
                    JSONObject artifact = artifacts.getJSONObject(i);
                    JSONObject definitionReferenceJson = artifact.optJSONObject("definitionReference");
                    if (definitionReferenceJson != null) {
                        JSONObject definitionJson = definitionReferenceJson.optJSONObject("definition");
                        if (definitionJson != null) {
                            return new MicrosoftClient.MicrosoftPipeline(definitionJson);
                        }
                    }
                }

                return null;
            }
        }

        @Override
        public String toString() {
            return "MicrosoftRelease{id=" + this.id + ", name='" + this.name + '\'' + ", webUrl='" + this.webUrl + '\'' + ", status='" + this.status + '\'' + ", queueTime='" + this.queueTime + '\'' + ", startTime='" + this.startTime + '\'' + ", finishTime='" + this.finishTime + '\'' + ", lastModifiedTime='" + this.lastModifiedTime + '\'' + ", sha='" + this.sha + '\'' + ", sourceBranch='" + this.sourceBranch + '\'' + ", pipelineVersion='" + this.pipelineVersion + '\'' + ", pipelineUrl='" + this.pipelineUrl + '\'' + ", pipeline=" + this.pipeline + ", environment=" + this.environment + ", repoId='" + this.repoId + '\'' + '}';
        }
    }

    /**
     * Pairs a deployment environment's id and name. MicrosoftRelease fills id from
     * definitionEnvironmentId, which may be null, and defaults name to undefined.
     */
    public static class MicrosoftEnvironment {
        public final String id;
        public final String name;

        public MicrosoftEnvironment(@Nullable String id, @Nullable String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return "MicrosoftEnvironment{id='" + this.id + '\'' + ", name='" + this.name + '\'' + '}';
        }
    }

    /**
     * accountName is required and throws JSONException when missing, which getAccountsInternal
     * logs and skips; accountId is optional.
     */
    public static class MicrosoftAccount {
        public final String name;
        @Nullable
        public final String id;

        public MicrosoftAccount(@Nonnull JSONObject accountJson) {
            this.name = accountJson.getString("accountName");
            this.id = accountJson.optString("accountId", null);
        }
    }

    /**
     * When built from JSON, name is required; getCollectionsInternal logs and skips entries where
     * it is missing. id may be null.
     */
    public static class MicrosoftCollection {
        public final String name;
        @Nullable
        public final String id;

        public MicrosoftCollection(@Nonnull String name, @Nullable String id) {
            this.name = name;
            this.id = id;
        }

        public MicrosoftCollection(@Nonnull JSONObject collectionJson) {
            this(collectionJson.getString("name"), collectionJson.optString("id", null));
        }
    }

    /**
     * Mutable rate-limit state shared by all requests of one instance. The fields are volatile, so
     * writes from one thread are visible to others, but each field is written separately.
     */
    private static class RateLimit {
        /**
         * Absolute time in epoch milliseconds before which no request should be sent; 0 until a
         * retry-after header arrives.
         */
        private volatile long retryAfterTimeMillis;
        /**
         * Reset time converted from the header's seconds to milliseconds, recorded only when the
         * remaining count reached 0.
         */
        private volatile long resetTimeMillis;
        /**
         * Last remaining-request count seen, or null when no response has carried that header or
         * the latest one lacked it.
         */
        private volatile Long remaining;
    }

    /**
     * Unchecked, so it can leave runRequest and the public methods without being declared. Because
     * the class is private, outside callers can only catch it as a RuntimeException.
     */
    private static class RateLimitExceededException extends RuntimeException {
        public RateLimitExceededException(String message) {
            super(message);
        }
    }

    /**
     * Turns an open response with the expected status into a result. It may return null, which
     * callSingleApi passes on unchanged.
     */
    private interface ResponseHandler<T> {
        @Nullable
        T handle(HttpResponse response) throws IOException, RequestException;
    }

    /**
     * Hook that receives each new HttpClientBuilder after the request config is set and before the
     * SSL override.
     */
    public interface HttpClientBuilderModifier {
        void modifyBuilder(@Nonnull HttpClientBuilder builder);
    }

    /**
     * Runs once per HTTP exchange, after any rate-limit wait, so a paged list call invokes it once
     * per page.
     */
    public interface HttpRequestModifier {
        void modifyRequest(@Nonnull HttpRequestBase request);
    }
}
