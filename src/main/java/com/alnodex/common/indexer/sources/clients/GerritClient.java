/*
 * Talks to a Gerrit server over HTTP to list projects and to create or delete branches. Every call
 * builds a fresh Apache HttpClient from the stored timeout, builder modifier and SSL setting, and
 * closes it when the call ends. Listing runs getRepositories, then callListApi, then runRequest:
 * each page is parsed as a JSON object keyed by project name, passed through an optional filter
 * and turned into GerritRepository items, and the Link header's next target drives the following
 * page. Branch calls send a single PUT or DELETE and accept one status code each; any other status
 * becomes a RequestException carrying that code.
 */
package com.alnodex.common.indexer.sources.clients;

import com.alnodex.common.util.IOFunction;
import com.alnodex.common.util.SslFixer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

public class GerritClient {
    private static final String GERRIT_REPOS_API_URL_SUFFIX = "a/projects/";
    private static final int GERRIT_BRANCH_CREATE_API_SUCCESS_RESPONSE_CODE = 201;
    private static final int GERRIT_BRANCH_DELETE_API_SUCCESS_RESPONSE_CODE = 204;
    /**
     * Prefix that may come before a JSON body; callListApi strips it before parsing when the body
     * starts with it.
     */
    private static final String MAGIC_JSON_PREFIX = ")]}'";

    /**
     * Both modifiers may be null; each place that uses them checks first.
     */
    private final HttpClientBuilderModifier clientBuilderModifier;
    private final HttpRequestModifier requestModifier;
    private final int timeoutSeconds;
    private final boolean disableSslVerification;
    private final Logger log;
    /**
     * @param clientBuilderModifier http client config modifier function
     * @param requestModifier modifies request before each execution. Typically used to set custom headers
     * @param timeoutSeconds http client connection timeout
     * @param disableSslVerification disables ssl certificate checking, allowing self-signed certificates
     * @param log logger for request and response debug output
     */
    public GerritClient(final HttpClientBuilderModifier clientBuilderModifier, final HttpRequestModifier requestModifier,
                       final int timeoutSeconds, final boolean disableSslVerification, final Logger log) {
        this.timeoutSeconds = timeoutSeconds;
        this.disableSslVerification = disableSslVerification;
        this.clientBuilderModifier = clientBuilderModifier;
        this.requestModifier = requestModifier;
        this.log = log;
    }

    /**
     * Projects are built with the original base url, not the projects URL, so their clone and HTML
     * URLs hang off the server root. No stop predicate is passed, so pages are read until no next
     * target remains.
     */
    public List<GerritRepository> getRepositories(@Nonnull final String url, @Nullable final IOFunction<String, String> responseFilter)
            throws IOException, RequestException {
        final String projectsUrl = StringUtils.appendIfMissing(url, "/") + GERRIT_REPOS_API_URL_SUFFIX;
        return callListApi(projectsUrl, null,
                repositoryJson -> new GerritRepository(url, repositoryJson),
                responseFilter);
    }
    /**
     * Expects the url to already point at the project's branches collection, since only a slash
     * and the branch name are appended. Only status 201 counts as success; any other status, 200
     * included, throws.
     */
    public void createBranch(final String url, final String creatingBranchName, final String baseSha) throws IOException, RequestException {
        final String branchUrl = StringUtils.appendIfMissing(url, "/") + creatingBranchName;
        // Unlike the list calls, these branch calls skip debug logging. Custom headers come
        // through requestModifier or clientBuilderModifier.
        try(CloseableHttpClient httpClient = createHttpClient()) {
            HttpPut httpPut = new HttpPut(branchUrl);
            // With a blank baseSha the PUT goes out with no body and no JSON headers.
            if (StringUtils.isNotBlank(baseSha)) {
                String json = String.format("{\"revision\":\"%s\"}", baseSha);
                StringEntity entity = new StringEntity(json);
                httpPut.setEntity(entity);
                httpPut.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
                httpPut.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

            }
            // Runs after the JSON headers are set, so the modifier can replace them.
            if (requestModifier != null) {
                requestModifier.modifyRequest(httpPut);
            }
            try(CloseableHttpResponse httpResponse = httpClient.execute(httpPut)) {
                // The body is consumed before the status check so the connection is released even
                // when the exception follows.
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                if (httpResponse.getStatusLine().getStatusCode() != GERRIT_BRANCH_CREATE_API_SUCCESS_RESPONSE_CODE) {
                    throw new RequestException("Can't create branch", httpResponse.getStatusLine().getStatusCode());
                }
            }
        }
    }

    /**
     * Same URL rule as createBranch; only status 204 counts as success.
     */
    public void deleteBranch(final String url, final String branchName) throws IOException, RequestException {
        final String branchUrl = StringUtils.appendIfMissing(url, "/") + branchName;
        try(CloseableHttpClient httpClient = createHttpClient()) {
            HttpDelete httpDelete = new HttpDelete(branchUrl);
            if (requestModifier != null) {
                requestModifier.modifyRequest(httpDelete);
            }
            try(CloseableHttpResponse httpResponse = httpClient.execute(httpDelete)) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                if (httpResponse.getStatusLine().getStatusCode() != GERRIT_BRANCH_DELETE_API_SUCCESS_RESPONSE_CODE) {
                    throw new RequestException("Can't delete branch", httpResponse.getStatusLine().getStatusCode());
                }
            }
        }
    }

    /**
     * Loops until the page handler returns null, which happens when no next target is found or
     * when shouldStopPred returns true for an item; in that case the stopping item is left out,
     * and the items already gathered from earlier pages and earlier in the page are returned.
     * Reassigning url is what advances the loop.
     */
    private <T> List<T> callListApi(String url, @Nullable final Function<T, Boolean> shouldStopPred,
                                    @Nonnull final Function<JSONObject, T> itemBuilder,
                                    @Nullable final IOFunction<String, String> responseFilter)
            throws IOException, RequestException {
        try(final CloseableHttpClient httpClient = createHttpClient()) {
            final List<T> result = new LinkedList<>();
            do {
                // A new request object is built per page because the URL changes each round.
                final HttpGet httpGet = new HttpGet(url);
                url = runRequest(httpClient, httpGet, HttpStatus.SC_OK, response -> {
                    String responseContent = EntityUtils.toString(response.getEntity());
                    if(responseContent.startsWith(MAGIC_JSON_PREFIX)) {
                        responseContent = responseContent.substring(MAGIC_JSON_PREFIX.length());
                    }
                    final JSONObject json = new JSONObject(responseContent);
                    // Each key is a project name and its value holds that project's details; the
                    // key is copied into "name", overwriting any name field already there.
                    for(final Object objectKey: json.keySet()) {
                        final JSONObject repositoryJson = json.getJSONObject(objectKey.toString());
                        repositoryJson.put("name", String.valueOf(objectKey));
                        if(!isAcceptable(responseFilter, repositoryJson)) {
                            continue;
                        }
                        T r = itemBuilder.apply(repositoryJson);
                        if (shouldStopPred != null && shouldStopPred.apply(r)) {
                            return null; // stop iteration if shouldStopPred returned true
                        }
                        result.add(r);
                    }
                    // The first target for relation next becomes the following page URL; a null
                    // result ends the do-while loop.
                    final LinkHeaderFieldParser linkParser = new LinkHeaderFieldParser(response.getHeaders("Link"));
                    return linkParser.getFirstTargetForRelation("next");
                });
            } while(url != null); //next page
            return result;
        }
    }

    /**
     * With no filter every project is accepted. Otherwise the project is wrapped as a one-element
     * JSON array string, and it is accepted only if the filter's output starts with "[" and is
     * longer than two characters, so "[]" or an empty string rejects it.
     */
    private boolean isAcceptable(final IOFunction<String, String> responseFilter, final JSONObject repositoryJson) throws IOException {
        if(responseFilter == null) {
            return true;
        }
        final String result = responseFilter.accept("[" + repositoryJson + "]");
        if (result.length() <= 2 || !result.startsWith("[")) {
            return false;
        }
        return true;
    }

    private CloseableHttpClient createHttpClient() {
        // Timeouts are set in milliseconds, so timeoutSeconds 30 gives socket, connect and
        // connection-request timeouts of 30000 ms each.
        final HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(1000 * timeoutSeconds)
                        .setConnectTimeout(1000 * timeoutSeconds)
                        .setConnectionRequestTimeout(1000 * timeoutSeconds)
                        .setCookieSpec(CookieSpecs.STANDARD)
                        .build());
        // The builder modifier runs before the SSL settings, so when disableSslVerification is
        // true any hostname verifier or SSL context it set is replaced with the ones from
        // SslFixer.
        if (clientBuilderModifier != null) {
            clientBuilderModifier.modifyBuilder(httpClientBuilder);
        }
        if (disableSslVerification) {
            httpClientBuilder.setSSLHostnameVerifier(SslFixer.getNullVerifier()).setSSLContext(SslFixer.getInsecureSslContext());
        }
        return httpClientBuilder.build();
    }

    /**
     * Applies the request modifier, logs request and response at debug level, and checks for the
     * exact successCode. On a mismatch the body is discarded and the RequestException names the
     * URI, reason phrase and status. The handler reads the body while the response is still open,
     * and the response is closed afterwards in every case.
     */
    private <T> T runRequest(@Nonnull final CloseableHttpClient httpClient, @Nonnull final HttpRequestBase request, final int successCode,
                             @Nullable final ResponseHandler<T> responseHandler) throws IOException, RequestException {
        if (requestModifier != null) {
            requestModifier.modifyRequest(request);
        }
        log.debug("{}", request);
        try(final CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            log.debug("{}", httpResponse);
            if (httpResponse.getStatusLine().getStatusCode() != successCode) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                throw new RequestException("Gerrit " +request.getURI().toString()+" "+ httpResponse.getStatusLine().getReasonPhrase(), //
                        httpResponse.getStatusLine().getStatusCode());
            } else {
                if (responseHandler != null) {
                    return responseHandler.handle(httpResponse);
                } else {
                    EntityUtils.consumeQuietly(httpResponse.getEntity());
                    return null;
                }
            }
        }
    }

    /**
     * Hook applied to the builder each time a client is created, before the SSL settings.
     */
    public interface HttpClientBuilderModifier {
        void modifyBuilder(@Nonnull final HttpClientBuilder builder);
    }

    /**
     * Called on every outgoing request just before execution, for both list and branch calls.
     */
    public interface HttpRequestModifier {
        void modifyRequest(@Nonnull final HttpRequestBase request);
    }

    /**
     * Turns a successful response into a value; it may return null, which callListApi uses to end
     * paging.
     */
    private interface ResponseHandler<T> {
        T handle(final HttpResponse httpResponse) throws IOException;
    }

    /**
     * Read-only view of one project entry; all fields are read from the JSON at construction and
     * may be null when absent or JSON null.
     */
    public static class GerritRepository {

        @Nullable
        public String getId() {
            return id;
        }

        @Nullable
        public String getName() {
            return name;
        }

        @Nullable
        public String getParent() {
            return parent;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        @Nullable
        public String getState() {
            return state;
        }

        @Nullable
        public String getHtmlUrl() {
            return StringUtils.appendIfMissing(url, "/") + "#";
        }

        @Nullable
        public String getCloneUrl() {
            return StringUtils.appendIfMissing(url, "/") + id;
        }

        private final String url;
        @Nullable
        private final String id;
        @Nullable
        private final String name;
        @Nullable
        private final String parent;
        @Nullable
        private final String description;
        @Nullable
        private final String state;


        GerritRepository(final String url, @Nonnull final JSONObject data) {
            this.url = url;
            // Only the id goes through sanitizeId, which decodes URL escapes; an id that is
            // missing or JSON null stays null.
            id = ClientUtils.sanitizeId(ClientUtils.jsonFieldToString(data, "id"));
            name = ClientUtils.jsonFieldToString(data, "name");
            parent = ClientUtils.jsonFieldToString(data, "parent");
            description = ClientUtils.jsonFieldToString(data, "description");
            state = ClientUtils.jsonFieldToString(data, "state");
        }
    }
}
